/*
 * Lets the signed-in user choose a new password, checks that both entries match, and sends it with
 * the user's email to a Parse cloud function. On success the user object is marked and saved in
 * the background, and the screen moves on to AfterFirstLogin only after that save returns. If the
 * cloud call fails, the dialog closes and the user stays here.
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

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;

import java.util.HashMap;

// lets the current user set a new password
public class ResetPassword extends Activity implements View.OnClickListener 
{

	TextView tvResetPwdMsg;
	Button btResetPwd;
	EditText etPassword,etConfirmPassword;
	String password,confirmPassword;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		
		tvResetPwdMsg = (TextView) findViewById(R.id.tvResetPasswordMsg);
		btResetPwd = (Button) findViewById(R.id.btResetPassword);
		
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		
		btResetPwd.setOnClickListener(this);
	}
	
//	pause method
	protected void onPause() 
	{
		super.onPause();
	};
	
//	resume method
	protected void onResume() {
		super.onResume();
	};
	
//	onclick listener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btResetPassword:
			// If either field is empty, the click stops here before the texts are compared.
			if((etPassword.getText().length()==0) | (etConfirmPassword.getText().length()==0))
			{
				Toast.makeText(this, "Please enter complete data!", Toast.LENGTH_SHORT).show();
			}
			else
			{ 
				password = etPassword.getText().toString();
				confirmPassword = etConfirmPassword.getText().toString();
				// contentEquals compares exact characters, so any difference in case or whitespace
				// counts as a mismatch.
				if(password.contentEquals(confirmPassword))
				{
					ConnectionDetector conDet = new ConnectionDetector(this);
					if(conDet.isConnectingToInternet())
					{
						// Created only after validation and connectivity pass, and final so that
						// both nested callbacks can dismiss it.
						final ShowProgressDialog showDialog = new ShowProgressDialog();
						showDialog.showProgressBar(this,"Resetting password. Please wait!");
					
						// The email sent to the cloud function comes from the cached current user,
						// not from a form field.
						final ParseUser currentUser = ParseUser.getCurrentUser(); 
						
					//		cloud code call for password reset
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("email", currentUser.getEmail());
						params.put("password", password);
						
						ParseCloud.callFunctionInBackground("resetPassword", params, new FunctionCallback<String>() {
						
							@Override
							  public void done(String retVal, ParseException e) {
							    // The user is marked and moved on only when the cloud call
							    // succeeds; otherwise the dialog closes and the user is told.
							    if (e == null) {
							        // The next screen waits for this save, since the dialog
							        // dismissal and navigation live in its callback; that callback
							        // does not inspect its exception, so it moves on whether or
							        // not the save succeeded.
							        currentUser.put("boolean", "FirstLogin");
							        currentUser.saveInBackground(new SaveCallback() {
										
										@Override
										public void done(ParseException e) 
										{
											showDialog.dismissProgressBar();
											Toast.makeText(getApplicationContext(), "Password Updated successfully", Toast.LENGTH_SHORT).show();
											Intent intent = new Intent(ResetPassword.this, AfterFirstLogin.class);
											startActivity(intent);
											finish();
										}
									});
							    } else {
							        showDialog.dismissProgressBar();
							        Toast.makeText(getApplicationContext(), "Password could not be reset. Please try again.", Toast.LENGTH_SHORT).show();
							    }
							  }
							});
					}
					else
					{
						Toast.makeText(this, "No Internet connection available", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Password does not match", Toast.LENGTH_SHORT).show();
					// Only the confirmation is cleared; the first password stays for another
					// attempt.
					etConfirmPassword.setText("");
				}
				
			}
			
			break;
		
		}

	}
}
