/*
 * Offers two buttons. One opens UserProfile with a "Skip" extra and the other opens Home; both
 * finish this activity, so Back does not return to it.
 */
package in.syterio.TFI.beforeHome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.parse.ParseUser;

import in.syterio.TFI.Home;
import in.syterio.TFI.R;

// welcome screen after the first sign-in: set up the profile or skip to Home
public class AfterFirstLogin extends Activity implements View.OnClickListener {

	/**
	 * Both buttons share this activity as their click listener, and onClick tells them apart by
	 * view id.
	 */
	Button btSetupProfile, btSkipProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.after_first_login);

		btSetupProfile = (Button) findViewById(R.id.btSetupProfile);
		btSkipProfile = (Button) findViewById(R.id.btSkipProfile);

		btSetupProfile.setOnClickListener(this);
		btSkipProfile.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSetupProfile:
			// Reads the current user without a null check, so a signed-in user is expected here;
			// "Skip" is "1" when no LinkedIn token is stored.
			Intent intent = new Intent(AfterFirstLogin.this, UserProfile.class);
			// "0" makes UserProfile fetch LinkedIn data, which needs a stored token.
			if (ParseUser.getCurrentUser().getString("linkedin_accesstoken") != null)
				intent.putExtra("Skip", "0");
			else
				intent.putExtra("Skip", "1");
			startActivity(intent);
			finish();
			break;

		case R.id.btSkipProfile:
			Intent home = new Intent(AfterFirstLogin.this, Home.class);
			startActivity(home);
			finish();
			break;

		default:
			break;
		}
	}
}
