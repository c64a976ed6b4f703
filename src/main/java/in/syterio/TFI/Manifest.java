/*
 * Declares the app's C2D_MESSAGE permission name as a constant for code references.
 */
package in.syterio.TFI;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="in.syterio.TFI.permission.C2D_MESSAGE";
    }
}
