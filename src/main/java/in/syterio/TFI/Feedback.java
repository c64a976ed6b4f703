/*
 * Collects a title, a description and, in contact-admin mode, an email, and saves them as a Parse
 * object. The boolean extra "user_feedback" picks the mode: feedback hides the email field, while
 * contact-admin shows it, pre-filled with the signed-in user's email. On submit, onClick checks
 * the required fields and calls saveUserInputforAdmin, which checks connectivity, starts a
 * background save into the feedback or contactAdmin class and closes the screen.
 */
package in.syterio.TFI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class Feedback extends Activity implements View.OnClickListener {

	EditText mEtFeedbackDescription;
    EditText mEtFeedbackEmail;
    EditText mEtFeedbackTitle;
	Button mBtSubmitFeedback;

    /**
     * True for feedback mode, false for contact-admin mode. It sets the screen title in initialize
     * and onResume, the email rule in onClick and the target class on save.
     */
    boolean mIsFeedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.user_feedback);
		initialize();
	}

	private void initialize() {
        mEtFeedbackDescription = (EditText)findViewById(R.id.etFeedbackDescription);
        mEtFeedbackEmail = (EditText)findViewById(R.id.etFeedbackEmail);
        mEtFeedbackTitle = (EditText)findViewById(R.id.etFeedbackTitle);
		mBtSubmitFeedback = (Button) findViewById(R.id.btFeedbackSubmit);
        mBtSubmitFeedback.setOnClickListener(this);

        // The launching intent must carry extras, or getExtras returns null. A missing key reads
        // as false, which selects contact-admin mode.
        mIsFeedback = getIntent().getExtras().getBoolean("user_feedback");

        //To show and hide email edit text based on contact admin/feedback
        if(!mIsFeedback){
            mEtFeedbackEmail.setVisibility(View.VISIBLE);
            getActionBar().setTitle("Contact Admin");
            if (ParseUser.getCurrentUser() != null)
                mEtFeedbackEmail.setText(ParseUser.getCurrentUser().getEmail());
        }else{
            getActionBar().setTitle("Feedback");
        }
	}

	@Override
	public void onClick(View v) {
        switch(v.getId()){
		    case R.id.btFeedbackSubmit:
                String description = mEtFeedbackDescription.getText().toString();
                String title = mEtFeedbackTitle.getText().toString();
                String email = mEtFeedbackEmail.getText().toString();
                // A description is required in both modes and an email only in contact-admin mode;
                // the title may be empty.
                if(description != null && description.length() > 0) {
                    if (mIsFeedback) {
                        // Feedback uses the signed-in user's email, whatever was typed in the
                        // field; with no one signed in it goes with the hidden field's empty text.
                        if (ParseUser.getCurrentUser() != null)
                            email = ParseUser.getCurrentUser().getEmail();
                        saveUserInputforAdmin(mIsFeedback, email, title, description);
                    } else if (!mIsFeedback && email != null && email.length() > 0) {
                        // In contact-admin mode, the typed email is sent as entered; its format is
                        // not checked.
                        saveUserInputforAdmin(mIsFeedback, email, title, description);
                    } else
                        Toast.makeText(getApplicationContext(), "Email is necessary for us to respond back",
                                Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getApplicationContext(), "Write your feedback before sending.",
                            Toast.LENGTH_LONG).show();
                break;
	    }
    }

    private void saveUserInputforAdmin(boolean isFeedback, String email, String title, String description){
        ConnectionDetector conDet = new ConnectionDetector(this);
        // When offline, a toast is shown and the activity stays open, so the typed text can be
        // sent again.
        if(!conDet.isConnectingToInternet())
            Toast.makeText(this, "No Internet connection available", Toast.LENGTH_SHORT).show();
        else {
            ParseObject parseObject;
            if (isFeedback)
                parseObject = new ParseObject("feedback");
            else
                parseObject = new ParseObject("contactAdmin");
            // Both modes store the same three fields; only the class name differs.
            parseObject.put("email", email);
            parseObject.put("description", description);
            parseObject.put("title", title);
            // The thanks toast and finish() happen before the background save completes; a failed
            // save is reported afterwards with a toast.
            final Context context = getApplicationContext();
            if (isFeedback)
                Toast.makeText(this, "Thanks for your feedback.", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "We shall get in touch with you about the same soon.", Toast.LENGTH_SHORT).show();
            parseObject.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e != null)
                        Toast.makeText(context, "Sorry, it could not be sent. Please try again.",
                                Toast.LENGTH_LONG).show();
                }
            });
            // Closes the screen at once; the save continues in the background.
            finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Sets the title again on resume, matching initialize, so it is right when the activity
        // comes back to the foreground.
        if(!mIsFeedback){
            getActionBar().setTitle("Contact Admin");
        }else{
            getActionBar().setTitle("Feedback");
        }
    }
}
