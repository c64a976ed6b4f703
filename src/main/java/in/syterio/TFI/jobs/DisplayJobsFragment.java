/*
 * Shows one job's details, obtained from the hosting activity, and lets the viewer open the
 * poster's profile or, if they posted the job, edit it. onAttach stores the activity as the
 * outgoing callback and registers this fragment in the activity's m_callback array at index 5.
 * onCreateView then calls getJobDetails(5), and jobDetails must already hold the job when the
 * poster check and LoadJob run, since only sendJobDetails assigns it. The view is built once per
 * instance and then reused, and setRetainInstance keeps the instance when the activity is
 * re-created. Clicks on the edit icon and on the poster name both go to onClick.
 */
package in.syterio.TFI.jobs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;

import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.util.GenericFunctions;

import java.util.List;

/**
 * Acts as a click listener and as an ActivityToFragmentCommunicator; of the interface methods,
 * only sendJobDetails does anything here.
 */
@SuppressLint("NewApi")
public class DisplayJobsFragment extends Fragment implements
		FragmentsCommunicator.ActivityToFragmentCommunicator, View.OnClickListener {

	/**
	 * Cached root view; once it is set, onCreateView skips inflation, data loading and listener
	 * setup and just returns it.
	 */
	View rootView;
	
	TextView tvPostedBy;
	TextView tvTitle;
	TextView tvCompany;
	TextView tvCTC;
	TextView tvExperienceReqd;
	TextView tvHth;
	TextView tvLocation;
	TextView tvOtherDetails;
	ImageView ivEditJobs;
	/**
	 * The job on show; assigned only in sendJobDetails and read by the poster check, LoadJob and
	 * onClick, none of which tests it for null.
	 */
	ParseObject jobDetails;
	
	// communicator to interact with the activity that holds the fragment
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setRetainInstance(true);
		// The block below runs only on the first onCreateView of this instance, so the job shown
		// is whichever one is held at that moment.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_jobs_display,
					container, false);
			// jobDetails is read a few lines down, so this call must have led to sendJobDetails
			// being run before it returns.
			m_fragmentToActivitycallback
					.getJobDetails(5);
			layoutInitialization(rootView);
			tvPostedBy.setOnClickListener(this);
			// The current user and its email are used without null checks, so a signed-in user
			// with an email is required here; the edit icon is made INVISIBLE, not GONE, so it
			// keeps its space in the layout.
			ParseUser user = ParseUser.getCurrentUser();
			// only the poster of the job may edit it
			if(!(user.getEmail().contentEquals(jobDetails.getString("useremail"))))
				ivEditJobs.setVisibility(View.INVISIBLE);
			// Must come after layoutInitialization, which assigns the TextViews that LoadJob
			// writes to.
			LoadJob();
		}
		return rootView;
	}

	/**
	 * Looks up every view of the inflated layout into the fields; the edit icon's listener is set
	 * here and the poster name's in onCreateView, and both lead to onClick.
	 */
	private void layoutInitialization(View rootView) {
		tvPostedBy = (TextView)rootView.findViewById(R.id.tvPostedBy);
		tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);
		tvCompany = (TextView)rootView.findViewById(R.id.tvCompany);
		tvCTC = (TextView)rootView.findViewById(R.id.tvCTC);
		tvExperienceReqd = (TextView)rootView.findViewById(R.id.tvExperienceReqd);
		tvHth = (TextView)rootView.findViewById(R.id.tvHth);
		tvLocation = (TextView)rootView.findViewById(R.id.tvLocation);
		tvOtherDetails = (TextView)rootView.findViewById(R.id.tvOtherDetails);
		ivEditJobs = (ImageView) rootView.findViewById(R.id.ivEditJobs);
		ivEditJobs.setOnClickListener(this);

	}

	private void LoadJob() {
		tvTitle.setText(jobDetails.getString("title"));
		tvCompany.setText(jobDetails.getString("company") );
		tvLocation.setText(jobDetails.getString("location"));
		tvCTC.setText(jobDetails.getString("ctc"));
		tvHth.setText(jobDetails.getString("howToApply"));
		tvExperienceReqd.setText(jobDetails.getString("minExpReq"));
		Log.e("Hello",jobDetails.getString("details") );
		// details is parsed as HTML, so tags in it format the text instead of appearing literally.
		tvOtherDetails.setText(Html.fromHtml(jobDetails.getString("details")));
		// For example, username "admin" shows "Posted By: admin", and a click on it then gives the
		// admin toast in onClick.
		tvPostedBy.setText("Posted By: "+jobDetails.getString("username"));
		
	}

	/*
	 * ///////////////////////INTERFACE IMPLEMENTATIONS
	 */

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation, List<String> currentCity) {
		
	}

	@Override
	public void sendUserDetails(ParseUser userDetails) {
		
	}

	@Override
	public void sendNewsDetails(ParseObject details) {
		
	}

	@Override
	public void sendJobDetails(ParseObject details) {
		// The only place jobDetails is assigned.
		jobDetails = details;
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
	
	// override the onAttach method of Fragment class. This basically assigns
	// the current object to the m_fragmentToActivitycallback. Since, currently
	// the Activity implements the communicator interface, current activity is
	// assigned to the m_fragmentToActivitycallback
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casts getActivity() rather than the parameter; an activity without the interface
			// fails here with the rewritten message.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		// Stores this fragment at slot 5 of Home's m_callback, the same number passed to
		// getJobDetails; a host that is not Home fails this cast with the second message.
		try {
			// Specify that the object pertaining to the current fragment in the
			// communicator array should point to the current communicator
			// object.
			// (Current Communicator object is pointing to the activity holding
			// this fragment, so if the fragment is satisfying the interface,
			// communicator object will point to the current fragment.
			((Home) getActivity()).m_callback[5] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}

	}

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivEditJobs:
			// Sets edit=true on the in-memory object only, with no save here, before handing it to
			// the activity and switching to the POST_NEW_JOB screen.
			jobDetails.put("edit", true);
			m_fragmentToActivitycallback.setJobDetails(jobDetails);
			((Home) getActivity()).displayView(Fragments.POST_NEW_JOB.getValue());
			break;
		case R.id.tvPostedBy:
			// The comparison is case-insensitive, so "Admin" or "ADMIN" also gives the toast
			// instead of a profile lookup by the poster's email.
			if(jobDetails.getString("username").toLowerCase().contentEquals("admin"))
			{
				Toast.makeText(getActivity(), "Added by admin", Toast.LENGTH_SHORT).show();
			}
			else
			GenericFunctions.getUserDataFromEmail(
					getActivity(),
					jobDetails.getString("useremail"),
					m_fragmentToActivitycallback);
			break;
		default:
			break;
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, not just on first creation, so the title comes back whenever this
		// fragment returns to the front.
		getActivity().getActionBar().setTitle("Job");

	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {
		
	}

}
