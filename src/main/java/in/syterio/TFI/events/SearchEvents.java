/*
 * Runs an event search form with name, location and date fields, plus a checkbox that searches by
 * the device's current place instead of a typed location. When the view is first built, the
 * fragment asks the host activity for saved parameters under key 22 and then shows the name,
 * location, date and place list that sendEventSearchParameters stored. Checking the box sets a
 * flag on the Parse user, disables the location field and starts a background task. That task
 * reverse-geocodes the GPS position over HTTP and fills listLocations with lowercased place names.
 * The search button hands all four values to the activity and switches Home to the events list.
 * onAttach must run first, because it sets the callback that onCreateView uses.
 */
package in.syterio.TFI.events;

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

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.AutoCompleteAdapter;
import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.DateDialogFragment;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.GPSTracker;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.util.GenericFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchEvents extends Fragment implements View.OnClickListener ,CompoundButton.OnCheckedChangeListener,FragmentsCommunicator.ActivityToFragmentCommunicator
{
	/**
	 * Built once and reused; because the instance is retained, later onCreateView calls return
	 * this view with its listeners intact instead of inflating again.
	 */
	View rootView;
	AutoCompleteTextView etEventName;
	AutoCompleteTextView etEventLocation;
	AutoCompleteTextView etEventDate;
	CheckBox cbSearchByCurrentLocation;
	Button  btSearchEvents,btBrowseEvents,btMyEvents;
	Location loc;
	LocationManager locationManager; 
	/**
	 * Null means the search is not by current location; otherwise it holds lowercased place names
	 * from the geocoding answer and can be empty while the task runs.
	 */
	List<String> listLocations;
	/**
	 * Reset to 0 on every checkbox change and set to 1 only after geocoding yields at least one
	 * place name.
	 */
	int currentLocation=0;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	/**
	 * Last search values; null stands for an empty field.
	 */
	String name=null,location=null,date=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{   
		setRetainInstance(true);
		if (rootView == null) 
		{

			rootView = inflater.inflate(R.layout.fragment_events_search, container, false);
			etEventName=(AutoCompleteTextView) rootView.findViewById(R.id.etEventName);

			etEventLocation=(AutoCompleteTextView) rootView.findViewById(R.id.etEventLocation);
			// Suggestions appear after the first typed character.
			etEventLocation.setThreshold(1);
			etEventLocation.setAdapter(new AutoCompleteAdapter(getActivity(), android.R.layout.simple_list_item_1,1,null));
			etEventDate=(AutoCompleteTextView) rootView.findViewById(R.id.etEventDate);
			cbSearchByCurrentLocation=(CheckBox) rootView.findViewById(R.id.cbCurrentLocation);
			cbSearchByCurrentLocation.setOnCheckedChangeListener(this);
			btSearchEvents=(Button) rootView.findViewById(R.id.btSearchEvent);
			btSearchEvents.setOnClickListener(this);
			btBrowseEvents=(Button) rootView.findViewById(R.id.btBrowseEvents);
			btBrowseEvents.setOnClickListener(this);
			btMyEvents=(Button) rootView.findViewById(R.id.btMyEvents);
			btMyEvents.setOnClickListener(this);

			etEventDate.setOnClickListener(this);

			// 22 is the same slot index that onAttach registers this fragment under in Home's
			// m_callback, so the two must change together.
			m_fragmentToActivitycallback.getEventSearchParameters(22);
			if(name!=null)
			{
				etEventName.setText(name);
			}
			if(location!=null)
			{
				etEventLocation.setText(location);	
			}
			if(date!=null)
			{
				etEventDate.setText(date);
			}
			// A restored list means the last search used the current location; checking the box
			// fires onCheckedChanged(true), which replaces the list and geocodes again.
			if(listLocations!=null)
			{
				cbSearchByCurrentLocation.setChecked(true);
			}
			
			// Repeats the date-picker path of the etEventDate case in onClick for when the field
			// gains focus; both write the same format, so keep them in step.
			etEventDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					if (hasFocus)
					{
						DateDialogFragment ddf=DateDialogFragment.newInstance(getActivity());
						ddf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() 
						{

							@Override
							public void dateDialogFragmentDateSet(Calendar date) {
								// Day as two digits, month as a short name in the default locale,
								// and a four-digit year; this text is sent unchanged as the date
								// parameter.
								SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
								String formattedDate = df.format(date.getTime());
								etEventDate.setText(formattedDate);
							}
						});
						ddf.show(getFragmentManager(), "date picker dialog fragment");
					}
				}
			});
		}
		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
	{
		currentLocation=0;

		if(isChecked)
		{   
			ConnectionDetector conDet=new ConnectionDetector(getActivity());
			if(!conDet.isConnectingToInternet())
			{
				Toast.makeText(getActivity(), "No Internet connection available",Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A fresh empty list is needed before the task starts, because the task appends to
				// it and onPostExecute treats an empty list as failure.
				listLocations=new ArrayList<String>();
				ParseUser user = ParseUser.getCurrentUser();
				// The flag is saved in the background, and the callback does nothing with the
				// result.
				user.put("mapAccess", "1");
				user.saveInBackground(new SaveCallback()
				{

					@Override
					public void done(ParseException e) 
					{
					}});
				etEventLocation.setText("");
				// Clearing and disabling the field makes the next search send a null location
				// together with the place list.
				etEventLocation.setEnabled(false);
				new StringFromLocation().execute();
			}
		}
		else
		{
			etEventLocation.setText("");
			etEventLocation.setEnabled(true);
			// A null list tells the activity not to filter by current location.
			listLocations=null;
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btBrowseEvents:
			((Home) getActivity()).displayView(Fragments.EVENTS.getValue());
			break;
		case R.id.btMyEvents:
			((Home) getActivity()).displayView(Fragments.MY_EVENTS.getValue());
			break;
		case R.id.etEventDate:

			DateDialogFragment ddf=DateDialogFragment.newInstance(getActivity());
			ddf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() 
			{

				@Override
				public void dateDialogFragmentDateSet(Calendar date) {
					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
					String formattedDate = df.format(date.getTime());
					etEventDate.setText(formattedDate);
				}
			});
			ddf.show(getFragmentManager(), "date picker dialog fragment");
			break;

		case R.id.btSearchEvent:

			ConnectionDetector conn = new ConnectionDetector(getActivity());
			if (conn.isConnectingToInternet()) 
			{

				// Empty fields become null; name and location are lowercased so they match the
				// lowercased place names, while the date is kept exactly as shown.
				if (etEventName.getText().length() == 0)
				{
					name=null;
				} 
				else 
					name=etEventName.getText().toString().toLowerCase();


				if (etEventLocation.getText().length() == 0)
				{
					location=null;
				}
				else
					location=etEventLocation.getText().toString().toLowerCase();

				if(etEventDate.getText().length()==0)
				{
					date=null;	

				}
				else
					date=etEventDate.getText().toString();

				ConnectionDetector conDet=new ConnectionDetector(getActivity());
				if(conDet.isConnectingToInternet())
				{

					// The parameters are stored in the activity before the view switches, and the
					// activity hands them back through sendEventSearchParameters when this
					// fragment's view is next built.
					m_fragmentToActivitycallback.setEventSearchParameters(name,location, date, listLocations);
					ShowEventsList();
				}
				else
				{
					Toast.makeText(getActivity(), "No Internet connection available",Toast.LENGTH_SHORT).show();
				}

			}
			else
			{
				GenericFunctions.noInternetToast(getActivity());
			}

			break;
		}
	}

	private void ShowEventsList() 
	{
		((Home) getActivity()).displayView(Fragments.EVENTS.getValue());

	}

	/**
	 * Its String result is always the empty display value; the real output is the side effect on
	 * listLocations and the checkbox state.
	 */
	private class StringFromLocation extends AsyncTask<String, String, String> {

		Double currentLat;
		Double currentLong;
		GPSTracker gps;
		String display;
		ShowProgressDialog dialog;
		public StringFromLocation(){

			gps = new GPSTracker(getActivity());
			display = "";
			dialog=new ShowProgressDialog();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown on the UI thread before the network work starts and dismissed in
			// onPostExecute.
			dialog.showProgressBar(getActivity(), "");
		}

		@Override
		protected String doInBackground(String...LatLong) {

			currentLat = gps.getLatitude();
			currentLong = gps.getLongitude();
			// Locale.ENGLISH keeps a dot as the decimal separator and %f gives six decimals; for
			// example, 12.5 and 77.25 with country IN produce
			// "?latlng=12.500000,77.250000&sensor=true&language=IN" after the base URL.
			String address = String.format(Locale.ENGLISH,getString(R.string.geocode_url) + "?latlng=%1$f,%2$f&sensor=true&language="+Locale.getDefault().getCountry(),currentLat,currentLong);

			HttpGet httpGet = new HttpGet(address);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = null;
			StringBuilder stringBuilder = new StringBuilder();
			try {
				response = client.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}   
			// A failed request takes the no-place path, as an answer without a place does.
			if (response == null)
				return display;
			HttpEntity entity = response.getEntity();
			InputStream stream = null;
			try {
				stream = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			if (stream == null)
				return display;
			int b;
			try {
				// The answer is UTF-8, read as characters so that non-ASCII place names stay whole.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				while ((b = reader.read()) != -1) 
				{
					// Each char read from the UTF-8 reader is appended in turn until read returns
					// -1 at end of stream.
					stringBuilder.append((char) b);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// If parsing fails, jobj stays empty, getString("status") throws a JSONException that
			// is caught below, and the list stays empty.
			JSONObject jobj = new JSONObject();
			try {
				jobj = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}


			String locality = "";
			List<String> list=new ArrayList<String>();

			try {

				String status = jobj.getString("status");

				if ("OK".equalsIgnoreCase(status)) {

					JSONArray results = jobj.getJSONArray("results");
					int i = 0;
					// Only the first result is used; an empty results array throws a
					// JSONException, which is caught below.
					JSONObject r = results.getJSONObject(i);
					JSONArray typesArray = r.getJSONArray("address_components");

					// collect city and administrative area names of the first result
					for (i = 0; i < typesArray.length(); i++) 
					{
						JSONObject j = typesArray.getJSONObject(i);
						JSONArray jarr = j.getJSONArray("types");
						int check=0;

						// Each pass tests the first entry of types, so only a component's first
						// listed type decides whether its name is collected.
						for (int k = 0; k < jarr.length(); k++)
						{   

							if (jarr.getString(0).contentEquals("locality"))  
								check=1; 

							else if(jarr.getString(0).contentEquals("administrative_area_level_2"))
								check=1;
							else if(jarr.getString(0).contentEquals("administrative_area_level_1"))
								check=1;	                        	
						}
						if (check==1) {
							locality = j.getString("long_name"); 
							// Duplicates are kept; for example, components locality "Pune",
							// administrative_area_level_2 "Pune" and administrative_area_level_1
							// "Maharashtra" give ["pune", "pune", "maharashtra"].
							listLocations.add(locality.toLowerCase());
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
			// An empty list covers every failure above; unchecking the box fires
			// onCheckedChanged(false), which sets listLocations back to null.
			if(listLocations.size()==0) {
				Toast.makeText(getActivity(), "Current Location not available! Check GPS connection.",Toast.LENGTH_SHORT).show();
				etEventLocation.setText("");
				etEventLocation.setEnabled(true);
				cbSearchByCurrentLocation.setChecked(false);
			}
			else
				currentLocation=1;


		}

	}



	/**
	 * These ActivityToFragmentCommunicator callbacks carry data this fragment does not use, so
	 * they are left empty.
	 */
	@Override
	public void sendUserDetails(ParseUser userDetails) 
	{

	}
	@Override
	public void sendJobDetails(ParseObject details) {

	}

	@Override
	public void sendNewsDetails(ParseObject details) {

	}

	@Override
	public void sendEventDetails(ParseObject details) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject details) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// After super.onAttach, getActivity() returns the activity passed in, so the cast
			// checks the host.
			m_fragmentToActivitycallback=(FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+ " must implement Fragment to Activity Communicator");
		}

		// Registers this fragment in slot 22 of Home's m_callback; a host that is not Home fails
		// the cast with the ClassCastException below.
		try
		{
			((Home)getActivity()).m_callback[22]=this;
		}

		catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+ " must implement Activity to fragment Communicator");
		}
	}


	@Override
	public void onResume() 
	{
		super.onResume();
		// Set on each resume so the title is restored when the user comes back to this fragment.
		getActivity().getActionBar().setTitle("Search Events");

	}

	@Override
	public void sendSearchParameters(String name, String batch,String country, String city, String company,String higherEducation, List<String> currentCity) {

	}
	@Override
	public void sendJobSearchParameters(String location, String company,String industry, List<String> listLocations) {

	}

	/**
	 * Only the fields are stored; the views read them in onCreateView, and only while rootView is
	 * still null.
	 */
	@Override
	public void sendEventSearchParameters(String name,String location ,String date, List<String> listLocations) {
		this.name=name;
		this.location=location;
		this.date=date;
		this.listLocations=listLocations;
	}
	@Override
	public void sendAchievementDetails(ParseObject details) {

	}
}
