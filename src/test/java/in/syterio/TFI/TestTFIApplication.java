package in.syterio.TFI;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Robolectric's application for the tests: grants the manifest's permissions, then starts the app. */
public class TestTFIApplication extends TFIApplication {
	@Override
	public void onCreate() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(this).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
