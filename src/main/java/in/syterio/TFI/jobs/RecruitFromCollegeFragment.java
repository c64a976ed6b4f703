/*
 * Lets the signed-in user post a job opening: the form is inflated once, checked on submit, and
 * saved as a RecruitFromCollege record in the background. onCreateView builds and caches the view,
 * logs an analytics event with the user's email, and wires the submit button to onClick. onClick
 * checks connectivity, requires organisation, contact person and at least one of email or phone,
 * and fills blank optional fields with "Not Mentioned". It then saves the record, thanks the user
 * and switches the host to the job list. onAttach needs the host to be a Home that also implements
 * the fragment-to-activity callback, and it registers this fragment in the host's callback array.
 */
package in.syterio.TFI.jobs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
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
public class RecruitFromCollegeFragment extends Fragment implements
		View.OnClickListener, FragmentsCommunicator.ActivityToFragmentCommunicator {

	/**
	 * Cached root view; once set, onCreateView returns it as is instead of inflating again, so the
	 * form keeps what was typed.
	 */
	View rootView;
	EditText etOrganisation;
	EditText etContactPerson;
	EditText etContactEmail;
	EditText etContactPhone;
	EditText etJobDetails;
	Button btSubmitJob;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		// Keeps this fragment instance across configuration changes, so rootView and the widget
		// fields survive a rotation and the null check below can reuse them.
		setRetainInstance(true);

		// Only the first call inflates, tracks analytics and binds widgets; later calls skip all
		// of it, so the analytics event fires once per fragment instance.
		if (rootView == null) {

			Map<String, String> params = new HashMap<String, String>();
			// The current user is dereferenced directly, so a signed-in user is a precondition for
			// showing this screen.
			params.put("userEmail", ParseUser.getCurrentUser().getEmail());
			ParseAnalytics.trackEventInBackground("recruit_from_college", params);
			
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			rootView = inflater.inflate(R.layout.fragment_recruit_from_college,
					container, false);

			etOrganisation = (EditText)rootView.findViewById(R.id.etOrganisation);
			etContactPerson = (EditText)rootView.findViewById(R.id.etContactPerson);
			
			etContactEmail = (EditText)rootView.findViewById(R.id.etContactEmail);
			etContactPhone = (EditText)rootView.findViewById(R.id.etContactPhone);
			etJobDetails = (EditText)rootView.findViewById(R.id.etJobDetails);
			btSubmitJob = (Button)rootView.findViewById(R.id.btSubmitJob);
			
			btSubmitJob.setOnClickListener(this);
			
		}
		return rootView;
	}
	
	
	@Override
	public void onResume() {

		super.onResume();
		
		// Set on every resume rather than once, so the title comes back whenever the user returns
		// to this screen.
		getActivity().getActionBar().setTitle("Recruit From School");
		
	}
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btSubmitJob:
				
				ConnectionDetector conDet;
				conDet = new ConnectionDetector(getActivity());
				// Without a connection nothing is validated or saved; the user only sees a short
				// toast.
				if (!conDet.isConnectingToInternet()) {
					Toast.makeText(getActivity(),
							"No Internet connection available", Toast.LENGTH_SHORT)
							.show();
					return;
				} else {

					// organisation and name must be filled in, or validation below returns early.
					// The three optional fields start as "Not Mentioned", so the saved record
					// never holds an empty value for them.
					String organisation = "";
					String name = "";
					String phone = "Not Mentioned";
					String email = "Not Mentioned";
					String jobdetails = "Not Mentioned";

					if (etOrganisation.getText().length() == 0) {

						Toast.makeText(getActivity(),
								"Please enter name of the organisation",
								Toast.LENGTH_LONG).show();
						return;
					} else {

						organisation = etOrganisation
								.getText().toString();
					}

					if (etContactPerson.getText().length() == 0) {

						Toast.makeText(getActivity(),
								"Please enter Contact Person Name",
								Toast.LENGTH_LONG).show();
						return;
					} else {

						name = etContactPerson.getText()
								.toString();
					}


					// Email and phone are each optional, but not both. For example, an empty email
					// with a filled phone passes, and email is saved as "Not Mentioned".
					if (etContactEmail.getText().length() == 0 && etContactPhone.getText().length()==0) {

						Toast.makeText(getActivity(), "Please enter either phone number or email!", Toast.LENGTH_LONG).show();
						return;
					} 
					
					if (etContactEmail.getText().length() != 0) {
						
						email = etContactEmail.getText().toString();
					}

					if (etContactPhone.getText().length() != 0) {
						
						phone = etContactPhone.getText().toString();
					}
					
					if (etJobDetails.getText().length() != 0) {
						
						jobdetails = etJobDetails.getText().toString();
					}

					// Each submit builds a new record, so pressing the button twice saves two
					// separate rows.
					ParseObject object = new ParseObject("RecruitFromCollege");
					object.put("name", name);
					object.put("organisation", organisation);
					object.put("jobdetails", jobdetails);
					object.put("phone", phone);
					object.put("email",email);
					
					// The save runs in the background. The thank-you toast and the navigation
					// below do not wait for it; the callback reports a failed save.
					final Context appContext = getActivity().getApplicationContext();
					object.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e != null) {
								// Uses the application context captured above, because the
								// fragment has already been swapped for the job list when this
								// runs and getActivity may then return null.
								Toast.makeText(appContext, "Your Job could not be submitted. Please try again.", Toast.LENGTH_LONG).show();
								return;
							}
							Log.e("Save Successful", "Saved");
						}
					});
					
					Toast toast = Toast.makeText(getActivity(), "Thanks! Your Job has been submitted to the institute admin. The institute will contact you soon", Toast.LENGTH_LONG);
					toast.show();
					
					((Home) getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());
				}
			
			break;
		default:
			break;
		}

	}


	/**
	 * These interface methods have empty bodies, so any data the host pushes to this fragment
	 * through them is ignored.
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
	
	/**
	 * Set in onAttach from the host activity cast to the fragment-to-activity interface.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Fails fast with a descriptive message when the host does not implement the
		// fragment-to-activity interface.
		try {
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}

		// Stores this fragment in slot 7 of the host's m_callback array so the host can call it; a
		// host that is not a Home fails the cast here.
		try {
			((Home) getActivity()).m_callback[7] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	};
	
	
}
