/*
 * Search form for jobs by location, company and industry, with an option to fill the location from
 * the device's position. On search, blank boxes become null and filled ones are lowercased, and
 * without a connection nothing else happens. With a connection, the values go to the activity, are
 * logged as a "job_search" analytics event, and the screen switches to the browse view. Ticking
 * the checkbox starts StringFromLocation, which reverse-geocodes the GPS position and adds
 * lowercase city, district and state names to a new listLocations list. If the task finds none, it
 * unticks the box. onAttach registers the fragment at slot 3 of the activity's m_callback so the
 * activity can push values back through sendJobSearchParameters.
 */
package in.syterio.TFI.jobs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.GPSTracker;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JobSearchFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, FragmentsCommunicator.ActivityToFragmentCommunicator {

	/**
	 * Cached root view; once it is set, onCreateView skips the lookups and listener setup and just
	 * returns it.
	 */
	View rootView;

	Button btSearchJob;
	Button btMyJobs;
	Button btBrowseJobs;
	AutoCompleteTextView etLocation;
	AutoCompleteTextView etCompany;
	AutoCompleteTextView etIndustry;
	CheckBox cbSearchByCurrentLocation;

	/**
	 * Current search values; null means the box was blank. sendJobSearchParameters can also
	 * overwrite them.
	 */
	String location = null;
	String company = null;
	String industry = null;
	/**
	 * Names found by reverse geocoding while the checkbox is ticked; null when it is unticked.
	 */
	List<String> listLocations;
	Location loc;
	LocationManager locationManager;

	// communicator to interact with the activity that holds the fragment
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setRetainInstance(true);
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_jobs_search,
					container, false);

			etLocation = (AutoCompleteTextView) rootView
					.findViewById(R.id.etLocation);
			etCompany = (AutoCompleteTextView) rootView
					.findViewById(R.id.etCompany);

			etIndustry = (AutoCompleteTextView) rootView
					.findViewById(R.id.etIndustry);
			cbSearchByCurrentLocation = (CheckBox) rootView
					.findViewById(R.id.cbCurrentLocation);
			cbSearchByCurrentLocation.setOnCheckedChangeListener(this);

			btMyJobs = (Button) rootView.findViewById(R.id.btJobTabMyJobs);
			btMyJobs.setOnClickListener(this);

			btSearchJob = (Button) rootView.findViewById(R.id.btSearchJob);
			btSearchJob.setOnClickListener(this);

			btBrowseJobs = (Button) rootView
					.findViewById(R.id.btJobTabBrowseJobs);
			btBrowseJobs.setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("Search Jobs");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSearchJob:

			// A blank box becomes null rather than an empty string; text is lowercased but not
			// trimmed, so " Pune" becomes " pune".
			if (etLocation.getText().length() != 0) {
				location = etLocation.getText().toString().toLowerCase();
			} else {
				location = null;
			}
			if (etCompany.getText().length() != 0) {
				company = etCompany.getText().toString().toLowerCase();
			} else {
				company = null;
			}

			if (etIndustry.getText().length() != 0) {
				industry = etIndustry.getText().toString().toLowerCase();
			} else {
				industry = null;
			}

			// Without a connection nothing is sent or tracked, and the screen stays as it is.
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			if (conDet.isConnectingToInternet()) {
				// listLocations is the same object the geocoding task fills, so a search started
				// before the task ends can carry a partly filled list.
				m_fragmentToActivitycallback.setJobSearchParameters(location,
						company, industry, listLocations);

				// HashMap accepts the null values that blank boxes produce.
				Map<String,String> params = new HashMap<String,String>();
				params.put("userEmail", ParseUser.getCurrentUser().getEmail());
				params.put("location",location);
				params.put("company",company);
				params.put("industry",industry);
				ParseAnalytics.trackEventInBackground("job_search", params);
				SearchJobs();

			} else
				Toast.makeText(getActivity(),
						"No Internet connection available", Toast.LENGTH_SHORT)
						.show();

			break;

		case R.id.btJobTabMyJobs:
			// Passes all nulls, the location list included, before switching, in place of any
			// values from an earlier search.
			m_fragmentToActivitycallback.setJobSearchParameters(null, null,
					null, null);
			((Home) getActivity()).displayView(Fragments.MY_JOBS.getValue());
			break;

		case R.id.btJobTabBrowseJobs:
			m_fragmentToActivitycallback.setJobSearchParameters(null, null,
					null, null);
			((Home) getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());
			break;
		default:
			break;
		}

	}

	/**
	 * Only switches to the browse view; onClick has already handed the search values to the
	 * activity before calling this.
	 */
	private void SearchJobs() {
		((Home) getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Reset on every toggle; only a task that found at least one name sets it to 1.
		currentLocation = 0;
		if (isChecked) {
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			if (!conDet.isConnectingToInternet())
				Toast.makeText(getActivity(),
						"No Internet connection available", Toast.LENGTH_SHORT)
						.show();
			else {
				// A fresh list is made on each tick, before the task is constructed, so the task
				// keeps this list's reference.
				listLocations = new ArrayList<String>();
				ParseUser user = ParseUser.getCurrentUser();
				// Saved in the background; the callback does nothing with the result.
				user.put("mapAccess",1+"");
				user.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
					}
				});
				
				// The box is cleared and disabled while detected names stand in for typed text.
				etLocation.setText("");
				etLocation.setEnabled(false);
				new StringFromLocation().execute();
				
			}
		} else {
			// Unticking drops the names, so a later search sends a null list and uses the typed
			// location.
			etLocation.setText("");
			etLocation.setEnabled(true);
			listLocations = null;

		}

	}

	// override the onAttach method of Fragment class. This basically assigns
	// the current object to the m_fragmentToActivitycallback. Since, currently
	// the Activity implements the communicator interface, current activity is
	// assigned to the m_fragmentToActivitycallback
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		// Stores this fragment at slot 3 of Home's m_callback; a host that is not Home fails this
		// cast with the second message.
		try {
			// Specify that the object pertaining to the current fragment in the
			// communicator array should point to the current communicator
			// object.
			// (Current Communicator object is pointing to the activity holding
			// this fragment, so if the fragment is satisfying the interface,
			// communicator object will point to the current fragment.
			((Home) getActivity()).m_callback[3] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}

	}

	/*
	 * ///////////////////////INTERFACE IMPLEMENTATIONS
	 */

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {
		// Only the fields change; the text boxes and the checkbox keep their state.
		this.location = location;
		this.industry = industry;
		this.company = company;
		this.listLocations = listLocations;
	}

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation, List<String> currentCity) {

	}

	@Override
	public void sendUserDetails(ParseUser userDetails) {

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
	 * 0 at start and after each toggle; 1 once a task has ended with at least one name.
	 */
	int currentLocation = 0;

	/**
	 * Always returns "" because display is never changed. The real output is the names added to
	 * the list that listLocations held when the task was made.
	 */
	private class StringFromLocation extends AsyncTask<String, String, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both of which run on the UI
		 * thread.
		 */
		ShowProgressDialog dialog = new ShowProgressDialog();
		String display = "";
		// Kept by the task, so a later change of the field does not reach the background thread.
		List<String> locations = listLocations;

		Double currentLat;
		Double currentLong;

		// class to get current GPS location
		GPSTracker gps = new GPSTracker(getActivity());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.showProgressBar(getActivity(), "");

		}

		// Functionality to get the list of locations to be searched
		@Override
		protected String doInBackground(String... LatLong) {
			// Coordinates come from the tracker that was created when the task was constructed.
			currentLat = gps.getLatitude();
			currentLong = gps.getLongitude();
			// Locale.ENGLISH makes %f use a dot, and %f gives six decimals, so 12.97 and 77.59
			// become "latlng=12.970000,77.590000". The language parameter gets the device's
			// country code, not its language code.
			String address = String
					.format(Locale.ENGLISH,
							getString(R.string.geocode_url) + "?latlng=%1$f,%2$f&sensor=true&language="
									+ Locale.getDefault().getCountry(),
							currentLat, currentLong);

			HttpGet httpGet = new HttpGet(address);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = null;
			StringBuilder stringBuilder = new StringBuilder();
			// Reverse geocode the current coordinates
			try {
				response = client.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed request returns with no names added, which onPostExecute reports as no
			// location.
			if (response == null) {
				return display;
			}
			HttpEntity entity = response.getEntity();
			InputStream stream = null;
			try {
				stream = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (stream == null) {
				return display;
			}
			int b;
			try {
				// The answer is UTF-8, read as characters so that non-ASCII place names stay whole.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				// Reads one character at a time until the end of the stream.
				while ((b = reader.read()) != -1) {
					stringBuilder.append((char) b);

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// If parsing fails the object stays empty, getString("status") below throws a
			// JSONException that is caught, and no names are added.
			JSONObject jobj = new JSONObject();
			try {
				jobj = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<ParseObject> list = new ArrayList<ParseObject>();

			try {
				// Any status other than OK, compared ignoring case, adds nothing.
				if (("OK").equalsIgnoreCase(jobj.getString("status"))) {

					JSONArray results = jobj.getJSONArray("results");
					// Only the first result is used; an empty results array throws here and is
					// caught.
					JSONObject firstResult = results.getJSONObject(0);
					JSONArray address_components = firstResult
							.getJSONArray("address_components");

					// keep the city, district and state names of the first result
					for (int i = 0; i < address_components.length(); i++) {
						JSONObject component = address_components.getJSONObject(i);
						JSONArray types = component.getJSONArray("types");
						// check marks a component that matches any of the three types, so a
						// component is added once even if several types match; for example
						// ["locality","political"] is kept and ["route"] is skipped.
						int check = 0;
						for (int j = 0; j < types.length(); j++) {
							if (types.getString(j).contentEquals("locality")
									|| types
											.getString(j)
											.contentEquals(
													"administrative_area_level_2")
									|| types.getString(j).contentEquals(
											"administrative_area_level_1")) {
								check = 1;
							}

						}
						if (check == 1) {
							// Lowercased to match the typed search values, which onClick also
							// lowercases.
							locations.add(component.getString("long_name")
									.toLowerCase());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return display;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismissProgressBar();

			// An empty list covers every failure path in doInBackground. setChecked(false) on a
			// ticked box fires onCheckedChanged, which again clears and enables the box and sets
			// listLocations to null.
			if (locations.size() == 0) {
				Toast.makeText(getActivity(),
						"Current Location not available! Check GPS connection.",
						Toast.LENGTH_SHORT).show();
				etLocation.setText("");
				etLocation.setEnabled(true);
				cbSearchByCurrentLocation.setChecked(false);

			} else
				currentLocation = 1;
		}
	}
}
