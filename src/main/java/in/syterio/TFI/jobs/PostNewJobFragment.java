/*
 * Shows a form for posting a new job or editing one of the user's jobs, and saves it to Parse in
 * the background. onAttach registers the fragment in Home's slot 8. onCreateView then asks the
 * host for job details; jobDetails is set only through sendJobDetails, and a job flagged for edit
 * prefills the form and switches on edit mode. onClick checks connectivity and the three required
 * fields, then either updates the existing "jobs" object or creates a "temp_jobs" object. It moves
 * on to job browsing without waiting for the save to finish.
 */
package in.syterio.TFI.jobs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class PostNewJobFragment extends Fragment implements View.OnClickListener,FragmentsCommunicator.ActivityToFragmentCommunicator{
	
	View rootView;
	Button btPostJob;
	EditText etJobTitle,etHowToApply,etMinExpReq,etExpCtc,etOtherDetails;
	AutoCompleteTextView etCompany,etJobLocation;
	/**
	 * Set to true once the loaded details carry a true edit value; onClick reads it to choose
	 * between an update and a new post.
	 */
	Boolean edit = false;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback ;
	/**
	 * Job pushed by the host through sendJobDetails; when it is null, a new post is made.
	 */
	ParseObject jobDetails;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With the retained instance, rootView and the filled form survive view recreation, so the
		// details are requested and applied only once.
		setRetainInstance(true);
		if(rootView == null){
			Map<String, String> dimensions = new HashMap<String, String>(); 
			dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail()); 
			ParseAnalytics.trackEventInBackground("post_new_job", dimensions); 
			 
			rootView = inflater.inflate(R.layout.fragment_post_new_job, container, false);
			etCompany = (AutoCompleteTextView) rootView.findViewById(R.id.etCompany);
			etJobLocation = (AutoCompleteTextView) rootView.findViewById(R.id.etJobLocation);
			etJobTitle = (EditText) rootView.findViewById(R.id.etJobTitle);
			etHowToApply = (EditText) rootView.findViewById(R.id.etHowToApply);
			etMinExpReq = (EditText) rootView.findViewById(R.id.etMinExpReq);
			etExpCtc = (EditText) rootView.findViewById(R.id.etCtc);
			etOtherDetails = (EditText) rootView.findViewById(R.id.etOtherDetails);
			
			btPostJob = (Button) rootView.findViewById(R.id.btPostJob);
			btPostJob.setOnClickListener(this);
			// 8 is this fragment's slot in Home.m_callback (see onAttach)
			m_fragmentToActivitycallback.getJobDetails(8);
			// The form is prefilled only if sendJobDetails set jobDetails before this check and
			// its edit value is true; otherwise the fields stay empty.
			if(jobDetails != null &&  jobDetails.getBoolean("edit"))
			{
				edit = true;
				etJobTitle.setText(jobDetails.getString("title"));
				etCompany.setText(jobDetails.getString("company"));
				etJobLocation.setText(jobDetails.getString("location"));
				etHowToApply.setText(jobDetails.getString("howToApply"));
				etMinExpReq.setText(jobDetails.getString("minExpReq"));
				etExpCtc.setText(jobDetails.getString("ctc"));
				etOtherDetails.setText(jobDetails.getString("details"));
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the shared action bar title each time this screen is shown.
		getActivity().getActionBar().setTitle("Post New Job");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btPostJob:
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			// Offline, only a toast is shown; nothing is saved and the screen does not change.
			if(!conDet.isConnectingToInternet())
			{
				Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
				break;
			}
			// Only title, company and location must be non-empty; the other four fields may be
			// saved as empty strings.
			if(etJobTitle.getText().length()==0 ||etCompany.getText().length() ==0 ||etJobLocation.getText().length()==0 )
				Toast.makeText(getActivity(), "First three fields are mandatory!", Toast.LENGTH_LONG).show();
			else
			{
				// Copied into finals so that the background callbacks use the values entered at
				// tap time.
				final String title = etJobTitle.getText().toString();
				final String company = etCompany.getText().toString();
				final String location = etJobLocation.getText().toString();
				final String howToApply = etHowToApply.getText().toString();
				final String minExp = etMinExpReq.getText().toString();
				final String ctc = etExpCtc.getText().toString();
				final String otherDetails = etOtherDetails.getText().toString();
				// Still valid in the background callbacks after this screen has been left.
				final Context appContext = getActivity().getApplicationContext();
					if(edit){
						ParseQuery<ParseObject> query = ParseQuery.getQuery("jobs");
						// Edit re-fetches the server object by id and overwrites every field and
						// the owner fields. A fetch error is reported and returns without saving.
						query.getInBackground(jobDetails.getObjectId(), new GetCallback<ParseObject>() {
							
							@Override
							public void done(ParseObject jobObject,
									com.parse.ParseException e) {
								if (e != null) {
									Toast.makeText(appContext, "Your Job could not be updated. Please try again.", Toast.LENGTH_LONG).show();
									return;
								}
								jobObject.put("title", title);
								jobObject.put("company", company);
								jobObject.put("location", location);
								jobObject.put("howToApply", howToApply);
								jobObject.put("minExpReq", minExp);
								jobObject.put("ctc", ctc);
								jobObject.put("details", otherDetails);
								// Unlike a new post, an edit also stores a user pointer along with
								// the name and email.
								ParseUser user = ParseUser.getCurrentUser();
								jobObject.put("user", user);
								jobObject.put("username", user.getString("name"));
								jobObject.put("useremail", user.getEmail());
								jobObject.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if (e != null)
											Toast.makeText(appContext, "Your Job could not be updated. Please try again.", Toast.LENGTH_LONG).show();
									}
								});
							}
						});
						
					}else{
						// new jobs go to a review table first
						ParseObject object = new ParseObject("temp_jobs");
						object.put("title", title);
						object.put("company", company);
						object.put("location", location);
						object.put("howToApply", howToApply);
						object.put("minExpReq", minExp);
						object.put("ctc", ctc);
						object.put("details", otherDetails);
						// A new post stores only the name and email of the current user, with no
						// user pointer.
						ParseUser user = ParseUser.getCurrentUser();
						object.put("username", user.getString("name"));
						object.put("useremail", user.getEmail());
						object.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null)
									Toast.makeText(appContext, "Your Job could not be submitted. Please try again.", Toast.LENGTH_LONG).show();
							}
						});
					}
					
				
				
				// Shown without waiting for the background save; a failed save is reported later by
				// its callback.
				if(edit){Toast.makeText(getActivity(), "Your Job has been updated.", Toast.LENGTH_LONG).show();
				((Home)getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());}
				else{
					 
				// For a new post, the screen changes only when OK is pressed. Because the dialog
				// is cancelable, dismissing it with back leaves the form on screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Thank You");
				builder.setMessage("Your job will be reviewed and posted shortly");

				builder.setCancelable(true);
				builder.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int id) {
				    	dialog.cancel();
						((Home)getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());
				       
				    }
				});
				

				AlertDialog alert = builder.create();
				alert.show();
				
				}
			}
			break;
		}
	}
	/**
	 * Throws when the host lacks FragmentToActivityCommunicator or is not a Home; on success it
	 * registers this fragment in Home.m_callback slot 8, the same number passed to getJobDetails.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		                try {
						m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator)getActivity();
		                } catch (ClassCastException e) {
						throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
		                }
		                try {
						((Home)getActivity()).m_callback[8] = this;
		                } catch (ClassCastException e) {
						throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
        }   
      }
	/**
	 * Only job details are used on this screen; these pushes and the other empty overrides are
	 * ignored.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company,
			String higherEducation, List<String> currentCity) {
		
	}
	@Override
	public void sendUserDetails(ParseUser userDetails) {
		
	}
	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {
		
	}
	@Override
	public void sendJobDetails(ParseObject details) {
		// Read by the prefill check in onCreateView and by the edit path, which takes its object
		// id for the update.
		jobDetails =  details;
		
	}
	@Override
	public void sendNewsDetails(ParseObject details) {
		
	}
	@Override
	public void sendDiscussionDetails(ParseObject details) {
		
	}
	@Override
	public void sendAchievementDetails(ParseObject details) {
		
	}
	@Override
	public void sendEventDetails(ParseObject details) {
		
	}
	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {
		
	}
}
