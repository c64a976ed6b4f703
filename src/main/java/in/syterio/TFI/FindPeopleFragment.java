/*
 * Builds the people-search form, turns its fields into filters and hands them to the host activity
 * before switching to the user list screen. Country suggestions come from a string array, and city
 * and company suggestions come from AutoCompleteAdapter. Ticking the current-location box locks
 * the city and country fields and starts StringFromLocation, which reverse-geocodes the GPS
 * position into lowercased place names in listLocations; an empty result unticks the box again.
 * The six filter strings and listLocations are shared by the click handler, the lookup task and
 * sendSearchParameters, through which the host can push earlier filters back. onAttach sets the
 * host callback that onClick relies on and registers the fragment with Home.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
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
public class FindPeopleFragment extends Fragment implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, FragmentsCommunicator.ActivityToFragmentCommunicator
{

	CheckBox cbCurrentLocation;
	View rootView;
	Button search;
	/**
	 * Host activity, set in onAttach; it receives the filters on each search.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	Button btBrowse;
	AutoCompleteTextView etCity;
	AutoCompleteTextView etCompany;
	AutoCompleteTextView etIndustry;
	static AutoCompleteTextView etCountry;
	EditText etName, etBatch;
	ArrayAdapter<String> adapterCity;
	/**
	 * Place names from the current-location lookup: a new empty list when the box is ticked, null
	 * when it is unticked, and sent with each search as it stands.
	 */
	List<String> listLocations;
	Location loc;
	LocationManager        		 locationManager;

	/**
	 * Each filter stays null when its field is empty. Every non-null filter except batch and
	 * industry is lowercased before it is sent.
	 */
	String name = null,batch = null,company = null,city = null,country = null,industry = null;

	/**
	 * Becomes 1 only after a lookup finds at least one place; every change of the checkbox resets
	 * it to 0.
	 */
	int currentLocation = 0;
	int allowMapsAccess = 1; //by default can access current location

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_find_people, container, false);
		etName = (EditText) rootView.findViewById(R.id.etName);
		etBatch = (EditText) rootView.findViewById(R.id.etBatch);
		etCompany = (AutoCompleteTextView) rootView.findViewById(R.id.etCompany);
		etCity = (AutoCompleteTextView) rootView.findViewById(R.id.etLocationCity);
		etCountry = (AutoCompleteTextView) rootView.findViewById(R.id.etLocationCountry);
		etIndustry = (AutoCompleteTextView) rootView.findViewById(R.id.etIndustry);

		// A threshold of 1 shows suggestions from the first typed character.
		etCountry.setThreshold(1);
		String[] country_name = getResources().getStringArray(R.array.country_name);
		List<String> country_name_list = new ArrayList<String>(Arrays.asList(country_name));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_dropdown_item_1line, country_name_list);
		etCountry.setAdapter(adapter);

		// 1 = city suggestions, 2 = company suggestions
		etCity.setThreshold(1);
		// The city adapter is handed the country field, while the company adapter gets null in
		// that slot.
		etCity.setAdapter(new AutoCompleteAdapter(this.getActivity(),android.R.layout.simple_list_item_1,1,etCountry));

		etCompany.setThreshold(1);
		etCompany.setAdapter(new AutoCompleteAdapter(this.getActivity(),android.R.layout.simple_list_item_1,2,null));

		cbCurrentLocation = (CheckBox) rootView.findViewById(R.id.cbCurrentLocation);
		search = (Button) rootView.findViewById(R.id.btSearch);
		btBrowse = (Button)rootView.findViewById(R.id.btBrowseUsers);
		btBrowse.setOnClickListener(this);
		search.setOnClickListener(this);
		search.setText("Find " + getString(R.string.alumni_name));

		cbCurrentLocation.setOnCheckedChangeListener(this);
		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
	{
		currentLocation = 0;
		if(isChecked)
		{
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			if (!conDet.isConnectingToInternet())
			{
				Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A fresh list for this lookup; StringFromLocation adds to it from its background
				// thread, and onPostExecute checks its size.
				listLocations = new ArrayList<String>();
				ParseUser user = ParseUser.getCurrentUser();
				// Marks map access on the Parse user; the save runs in the background and its
				// result is ignored.
				user.put("mapAccess","1");
				user.saveInBackground(new SaveCallback()
				{
					@Override
					public void done(ParseException e)
					{
					}
				});

				// City and country are cleared and locked while the location lookup stands in for
				// them.
				etCity.setText("");
				etCity.setEnabled(false);
				etCountry.setText("");
				etCountry.setEnabled(false);
				new StringFromLocation().execute();
			}
		}
		else
		{
			etCity.setText("");
			etCity.setEnabled(true);
			etCountry.setText("");
			etCountry.setEnabled(true);
			// With the list dropped, the next search sends null for locations.
			listLocations = null;
		}
	}
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btBrowseUsers:
			((Home)getActivity()).displayView(Fragments.DISPLAY_USER_LIST.getValue());
			break;
		case R.id.btSearch:
			// an empty search is not blocked
			if(etBatch.getText().length() == 0 &&
			   etName.getText().length() == 0 &&
			   etCity.getText().length() == 0 &&
			   etCompany.getText().length() == 0 &&
			   etCountry.getText().length() == 0 &&
			   etIndustry.getText().length() == 0 &&
			   currentLocation == 0)
			{
			}
			// All six filters are reset first, so a field emptied since the last search, or a
			// value pushed in by sendSearchParameters, does not carry over.
			name = null;
			batch = null;
			company = null;
			city = null;
			country = null;
			industry = null;

			// Batch and industry are kept as typed (profiles store the industry as picked). The
			// other text filters are lowercased, like the location names gathered by
			// StringFromLocation.
			if(etName.getText().length() != 0 ) 	  name    = etName.getText().toString().toLowerCase();
			if(etBatch.getText().length() != 0)       batch   = etBatch.getText().toString();
			// For example, "Acme Corp" is sent as "acme corp".
			if(etCompany.getText().length() != 0 ) 	  company = etCompany.getText().toString().toLowerCase();
			if(etCity.getText().length() != 0) 		  city    = etCity.getText().toString().toLowerCase();
			if(etCountry.getText().length() != 0) 	  country = etCountry.getText().toString().toLowerCase();
			if(etIndustry.getText().length() != 0) 	  industry= etIndustry.getText().toString();

			// Without a connection nothing is sent and the form stays on screen.
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			if (!conDet.isConnectingToInternet())
			{
				Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The host gets the filters before displayView switches screens; the argument
				// order is name, batch, country, city, company, industry, then locations.
				m_fragmentToActivitycallback.setSearchParameters(name, batch, country, city, company, industry, listLocations);
				// Empty filters go into the analytics event as null values.
				Map<String, String> params = new HashMap<String, String>();
				params.put("userEmail", ParseUser.getCurrentUser().getEmail());
				params.put("name", name);
				params.put("batch", batch);
				params.put("country", country);
				params.put("city", city);
				params.put("company", company);
				params.put("industry", industry);
				ParseAnalytics.trackEventInBackground("user_search", params);
				SearchUsers();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the user list screen, the same call the Browse button makes.
	 */
	private void SearchUsers()
	{
		((Home)getActivity()).displayView(Fragments.DISPLAY_USER_LIST.getValue());
	}

	/**
	 * Only the fields change, not the text views, and onClick resets the six strings from the
	 * views before sending, so of these values only the location list reaches the next search.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,String country, String city, String company, String industry, List<String> currentCity)
	{
		this.name = name;
		this.batch = batch;
		this.country = country;
		this.city = city;
		this.company = company;
		this.industry = industry;
		this.listLocations = currentCity;
	}

	/**
	 * The host may call any send method here; all but sendSearchParameters ignore their argument.
	 */
	@Override
	public void sendUserDetails(ParseUser userDetails)
	{
		//do nothing
	}

	@Override
	public void sendJobDetails(ParseObject job)
	{
		//do nothing
	}

	@Override
	public void sendNewsDetails(ParseObject newspost)
	{
		//do nothing
	}

	@Override
	public void sendDiscussionDetails(ParseObject newspost)
	{
	}

	@Override
	public void sendAchievementDetails(ParseObject achievement)
	{

	}

	@Override
	public void sendEventDetails(ParseObject event)
	{

	}
	@Override
	public void sendJobSearchParameters(String location, String company, String industry, List<String> listLocations)
	{

	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// If the host does not implement FragmentToActivityCommunicator, attaching fails with a
		// ClassCastException naming the activity.
		try
		{
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator)getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
		}
		// Puts this fragment in slot 0 of Home's callback array so Home can push search parameters
		// to it; a host that is not Home fails with a ClassCastException.
		try
		{
			((Home)getActivity()).m_callback[0] = this;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Set on every resume, with the same text as the Search button.
		getActivity().getActionBar().setTitle("Find " + getString(R.string.alumni_name));
	}

	@Override
	public void sendEventSearchParameters(String name, String location, String date,List<String> listLocations)
	{

	}
	/**
	 * Runs the current-location lookup; its String result is always the empty display field, and
	 * the place names go into listLocations.
	 */
	private class StringFromLocation extends AsyncTask<String, String, String>
	{
		Double currentLat,currentLong;
		/**
		 * Created with the task on the UI thread in onCheckedChanged, so it uses the attached
		 * activity.
		 */
		GPSTracker gps = new GPSTracker(getActivity());
		String display = "";
		ShowProgressDialog dialog = new ShowProgressDialog();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shown before the request starts and dismissed in onPostExecute.
			dialog.showProgressBar(FindPeopleFragment.this.getActivity(), "");
		}

		@Override
		protected String doInBackground(String... LatLong)
		{
			currentLat = gps.getLatitude();
			currentLong = gps.getLongitude();
			// Formatting with Locale.ENGLISH keeps '.' as the decimal point, so a latitude of 12.5
			// becomes "12.500000" even on a device whose locale would print "12,500000", which
			// would break the latlng parameter.
			String address = String.format(Locale.ENGLISH, getString(R.string.geocode_url) + "?latlng=%1$f,%2$f&sensor=true&language=" + Locale.getDefault().getCountry(), currentLat, currentLong);
			HttpGet httpGet = new HttpGet(address);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = null;
			StringBuilder stringBuilder = new StringBuilder();
			try
			{
				response = client.execute(httpGet);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// A failed request finds no place: listLocations stays empty, as for an answer without one.
			if (response == null)
				return display;
			HttpEntity entity = response.getEntity();
			InputStream stream = null;
			try
			{
				stream = entity.getContent();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			int b;
			try
			{
				// The answer is UTF-8, read as characters so that non-ASCII place names stay whole.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				while ((b = reader.read()) != -1)
				{
					stringBuilder.append((char) b);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Starts empty, so a body that fails to parse leaves jobj without a status; getString
			// then throws a JSONException, caught below, and no place is added.
			JSONObject jobj = new JSONObject();
			try
			{
				jobj = new JSONObject(stringBuilder.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			List<String> locations = new ArrayList<String>();
			JSONObject child;
			JSONArray geoarray;
			try
			{
				// Any status other than OK adds nothing, and onPostExecute then reports the
				// location as unavailable.
				if ("OK".equalsIgnoreCase(jobj.getString("status")))
				{
					geoarray = jobj.getJSONArray("results");
					// Only the first result is read.
					child = geoarray.getJSONObject(0);
					JSONArray resultArray1 = child.getJSONArray("address_components");
					for (int i = 0; i < resultArray1.length(); i++)
					{
						JSONObject locationobj = resultArray1.getJSONObject(i);
						JSONArray typesarray = locationobj.getJSONArray("types");
						boolean check = false;
						for (int j = 0; j < typesarray.length(); j++)
						{
							// A component is kept when its first listed type is locality or one of
							// the two administrative levels; for example, components Pune
							// (locality), Pune (administrative_area_level_2), Maharashtra
							// (administrative_area_level_1) and India (country) give "pune",
							// "pune" and "maharashtra", keeping the duplicate and dropping the
							// country.
							if (typesarray.getString(0).contentEquals("locality") || typesarray.getString(0).contentEquals("administrative_area_level_2") || typesarray.getString(0).contentEquals("administrative_area_level_1"))
							{
								check = true;
							}
						}
						if (check == true)
						{
							// Lowercased like the typed city and country filters.
							listLocations.add(locationobj.getString("long_name").toLowerCase());
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return display;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Detached during the lookup: the activity, and the dialog's window with it, is gone.
			if (getActivity() == null)
				return;
			// Reached only while attached, so the dialog's window still exists.
			dialog.dismissProgressBar();
			//check if the list is empty - GPS locations not available
			if(listLocations.size() == 0)
			{
				Toast.makeText(getActivity(),"Current Location not available! Check GPS connection.", Toast.LENGTH_SHORT).show();
				etCity.setText("");
				etCity.setEnabled(true);
				etCountry.setText("");
				etCountry.setEnabled(true);
				// Unticking fires onCheckedChanged(false), which clears and unlocks the fields
				// again, sets listLocations to null and resets currentLocation to 0.
				cbCurrentLocation.setChecked(false);
			}
			else
			{
				// Marks that a location filter is in place.
				currentLocation = 1;
				//only showing current location in logcat
				for(int i = 0;i<listLocations.size();i++)
				{
					Log.e("Location",listLocations.get(i));
				}
			}
		}
	}
}
