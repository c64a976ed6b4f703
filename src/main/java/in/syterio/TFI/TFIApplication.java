package in.syterio.TFI;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse for the whole app: local datastore on, and the app id, client key and server URL
 * from res/values/settings.xml.
 */
public class TFIApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.enableLocalDataStore()
				.build());
	}
}
