/*
 * A cached session skips the form and routes at once. Otherwise onClick checks both fields and the
 * connection, then signs in in the background behind a progress dialog and routes on success.
 * route picks the next screen and finishes this one.
 */
package in.syterio.TFI.beforeHome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.util.GenericFunctions;

/**
 * Launcher screen: signs in with email and password, then routes by the user's "boolean" field.
 */
public class Login extends Activity implements View.OnClickListener {

	EditText etEmail;
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView, so no form is shown and the field references stay null.
		if (ParseUser.getCurrentUser() != null) {
			route(ParseUser.getCurrentUser());
			return;
		}
		setContentView(R.layout.login);
		etEmail = (EditText) findViewById(R.id.etLoginEmail);
		etPassword = (EditText) findViewById(R.id.etLoginPassword);
		((Button) findViewById(R.id.btLogin)).setOnClickListener(this);
		((TextView) findViewById(R.id.tvRegister)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the register link is treated as the sign-in button.
		if (v.getId() == R.id.tvRegister) {
			startActivity(new Intent(this, Register.class));
			return;
		}
		// Register stores the email lowercased.
		String email = etEmail.getText().toString().trim().toLowerCase();
		// The password is taken exactly as typed, without trimming.
		String password = etPassword.getText().toString();
		if (email.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, "Enter your email and password", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!new ConnectionDetector(this).isConnectingToInternet()) {
			GenericFunctions.noInternetToast(this);
			return;
		}
		final ShowProgressDialog dialog = new ShowProgressDialog();
		dialog.showProgressBar(this, "Signing in. Please wait!");
		ParseUser.logInInBackground(email, password, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				// Dismissed first, whatever the outcome.
				dialog.dismissProgressBar();
				// A null user means the sign-in failed; every such failure gets this one message,
				// whatever e holds.
				if (user == null) {
					Toast.makeText(Login.this, "Wrong email or password", Toast.LENGTH_LONG).show();
					return;
				}
				route(user);
			}
		});
	}

	private void route(ParseUser user) {
		// "SignUpByAdmin" goes to ResetPassword and "FirstLogin" to AfterFirstLogin; any other
		// value, or no value at all, goes to Home.
		String state = user.getString("boolean");
		Class<?> next = Home.class;
		if ("SignUpByAdmin".equals(state))
			next = ResetPassword.class;
		else if ("FirstLogin".equals(state))
			next = AfterFirstLogin.class;
		startActivity(new Intent(this, next));
		// Finishing keeps Back from returning to the login screen.
		finish();
	}
}
