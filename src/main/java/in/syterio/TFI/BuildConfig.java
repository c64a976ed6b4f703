package in.syterio.TFI;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
