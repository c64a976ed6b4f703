/*
 * Collects a new user's name, email, password and cohort year, checks them locally, and hands them
 * to a Parse cloud function that creates the account. onCreate wires up the form, fills the cohort
 * spinner and registers this activity as the click and item-selection listener. onItemSelected
 * stores the chosen year in m_YearOfPassing, which onClick checks before any other field. When the
 * form passes, onClick copies the fields into the m_ strings and registerUser sends them, then
 * routes the user to Login or leaves them on the form depending on the cloud result.
 */
package in.syterio.TFI.beforeHome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Feedback;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.util.NothingSelectedSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// class for user registration
public class Register extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Snapshots of the form, taken only when signup passes validation; registerUser reads these
	 * rather than the EditTexts.
	 */
	String m_FirstName, m_LastName, m_Email, m_Password, m_YearOfPassing;
	EditText m_etEmail, m_etPassword, m_etFirstName, m_etLastName;
	Spinner spClassOf;

	ArrayAdapter<String> adapterClass;

	/**
	 * Cohort years shown in the spinner, in the same order as adapterClass, which onItemSelected
	 * indexes into.
	 */
	ArrayList<String> listClass;
	Button btSignup;
	ConnectionDetector conDet;
	private Animation m_anim;
	TextView mTvContactAdmin, tvSignupDisplayMessage, tvAlreadyRegistered;

	static final int DATE_DIALOG_ID = 999;
	String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "June", "July",
			"Aug", "Sep", "Oct", "Nov", "Dec" };
	private int year;
	private int month;
	private int day;

	// register form view
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_user);

		m_etEmail = (EditText) findViewById(R.id.etSignupEmail);
		m_etPassword = (EditText) findViewById(R.id.etSignupPassword);
		m_etFirstName = (EditText) findViewById(R.id.etSignupFullName);
		m_etLastName = (EditText) findViewById(R.id.etSignupLastName);

		spClassOf = (Spinner) findViewById(R.id.spClass);

		listClass = new ArrayList<String>();

		// The inclusive bounds give eleven entries, with 2005 at index 0 and 2015 at index 10.
		for (int i = 2005; i <= 2015; i++)

		{
			String year = String.valueOf(i);
			listClass.add(year);
		}

		adapterClass = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listClass);

		// The year adapter is wrapped rather than set directly, so the spinner starts on a
		// placeholder row ahead of the years.
		spClassOf.setAdapter(new NothingSelectedSpinnerAdapter(adapterClass,
				android.R.layout.simple_spinner_item, 
				this, "Select Cohort", "Cohort"));
		
		// Starts empty so the length check in onClick blocks signup until a real cohort is picked.
		m_YearOfPassing = "";

		spClassOf.setOnItemSelectedListener(this);

		tvSignupDisplayMessage = ((TextView) findViewById(R.id.tvSignupDisplayMessage));

		mTvContactAdmin = ((TextView) findViewById(R.id.tvContactAdmin));
		mTvContactAdmin.setOnClickListener(this);

		conDet = new ConnectionDetector(this);

		btSignup = ((Button) findViewById(R.id.btSignup));

		btSignup.setOnClickListener(this);

		tvAlreadyRegistered = ((TextView) findViewById(R.id.tvAlreadyRegister));
		tvAlreadyRegistered.setOnClickListener(this);
		setAnimationValue();

	}
	

	// onclick methods
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvContactAdmin:
			Intent intent = new Intent(getApplicationContext(), Feedback.class);
			intent.putExtra("user_feedback", false);
			finish();
			startActivity(intent);

			break;

		case R.id.btSignup:
			// The cohort is checked first, so an empty form with no cohort reports the cohort
			// message, not the missing-fields one.
			if (m_YearOfPassing.length() == 0)
				Toast.makeText(getApplicationContext(),
						"Please select Cohort!", Toast.LENGTH_SHORT).show();
			else if (m_etFirstName.getText().length() == 0
					|| m_etPassword.getText().length() == 0
					|| m_etEmail.getText().length() == 0
					|| m_etLastName.getText().length() == 0)
				Toast.makeText(getApplicationContext(),
						"All values in signup form required",
						Toast.LENGTH_SHORT).show();
			else {

				m_FirstName = m_etFirstName.getText().toString();
				m_LastName = m_etLastName.getText().toString();
				m_Email = m_etEmail.getText().toString();

				m_Password = m_etPassword.getText().toString();
				// Connectivity is checked only after validation, so offline users still see form
				// errors first.
				if (conDet.isConnectingToInternet()) {
					registerUser();
				} else {
					Toast.makeText(this, "No Internet connection available",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case R.id.tvAlreadyRegister:
			Intent login = new Intent(getApplicationContext(), Login.class);
			startActivity(login);
			finish();
			break;

		default:
			break;
		}

	}

	
//method to register user.
	private void registerUser() {

		// The dialog is final so the asynchronous callback can dismiss it once the cloud call
		// returns.
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		showDialog.showProgressBar(this, "Registering User. Please Wait!");

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("first_name", m_FirstName.toString());
		params.put("last_name", m_LastName.toString());
		params.put("yearOfPassing", m_YearOfPassing.toString());
		params.put("password", m_Password);
		// Email is lower-cased before sending, so differently cased input maps to one value on the
		// server; the other fields go as typed.
		params.put("email", m_Email.toString().toLowerCase());
		// The cloud function reports outcomes through the exception message: a null exception
		// means success, the names AlreadyRegistered and WaitForVerification select dialogs, and
		// any other message is shown as a toast.
		ParseCloud.callFunctionInBackground("registerUser", params,
				new FunctionCallback<String>() {

					@Override
					public void done(String retMessage, ParseException e) {
						// Dismissed first on every outcome, so no branch below leaves the progress
						// dialog open.
						showDialog.dismissProgressBar();
						if (e == null) {

							Toast.makeText(
									Register.this,
									getString(R.string.register_success),
									Toast.LENGTH_LONG).show();

							Intent i = new Intent(getApplicationContext(),
									Login.class);
							startActivity(i);
							finish();
						} else {
							String message = e.getMessage().toString();
							// Both named outcomes show a dialog whose OK button closes it and
							// opens Login; only the fallback toast leaves the user on the form to
							// retry.
							if (message.contentEquals("AlreadyRegistered")) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										Register.this);
								builder.setTitle("Signup Message!");
								// The format string receives the school name and the admin email
								// as its two arguments.
								builder.setMessage(getString(
										R.string.register_alreadyregistered,
										getString(R.string.school_name),
										getString(R.string.admin_email)));
								builder.setCancelable(true);
								builder.setNeutralButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												Intent i = new Intent(
														getApplicationContext(),
														Login.class);
												startActivity(i);
												finish();
											}
										});

								AlertDialog alert = builder.create();
								alert.show();
							} else if (message
									.contentEquals("WaitForVerification")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										Register.this);
								builder.setTitle("Thank You");
								builder.setMessage(getString(
										R.string.register_waitforverification,
										getString(R.string.app_name)));
								builder.setCancelable(true);
								builder.setNeutralButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												Intent i = new Intent(
														getApplicationContext(),
														Login.class);
												startActivity(i);
												finish();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								Toast.makeText(getApplicationContext(),
										e.getMessage().toString(),
										Toast.LENGTH_LONG).show();
							}

						}
					}
				});

	}

	/**
	 * Fades from fully transparent to opaque over 100 ms after a 20 ms delay; the reverse mode
	 * only takes effect if a repeat count is also set.
	 */
	private void setAnimationValue() {
		m_anim = new AlphaAnimation(0.0f, 1.0f);
		m_anim.setDuration(100);
		m_anim.setStartOffset(20);
		m_anim.setRepeatMode(Animation.REVERSE);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the "Select Cohort" placeholder
		if (position == 0)
			return;

		switch (parent.getId()) {
		case R.id.spClass:
			// The id the spinner reports for this position is used as an index into adapterClass,
			// so the selection resolves to the year string at that index.
			m_YearOfPassing = adapterClass.getItem((int) parent
					.getItemIdAtPosition(position));
			break;

		default:
			break;
		}

	}

	/**
	 * Leaves m_YearOfPassing unchanged, so a previously chosen year stays in effect.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

}
