/*
 * Runs a three-tab free-text search (people, events, jobs) against Parse and shows the results in
 * one list. A tab click stores searchType and clears the box; the keyboard's done action checks
 * connectivity and calls LoadData, which makes a fresh list and adapter and starts several
 * background queries at once, each matching the lowercased text against a different *_search
 * column. Each reply fills the list only if that list is still current and still empty, so the
 * first reply that adds rows wins. Tapping a row hands its object to the host activity through the
 * callback stored in onAttach, then asks Home to show the matching detail screen.
 */
package in.syterio.TFI.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.UserListAdapter;
import in.syterio.TFI.events.EventsRowAdapter;
import in.syterio.TFI.jobs.JobListAdapter;
import in.syterio.TFI.util.GenericFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class HomeSearch extends Fragment implements View.OnClickListener,
		FragmentsCommunicator.ActivityToFragmentCommunicator, TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener {

	/**
	 * Tab buttons; the active tab is disabled and underlined, and the other two stay enabled with
	 * a transparent background.
	 */
	Button btTabPeople,btTabEvent,btTabJobs;
	EditText etSearch;
	ListView lvSearch;
	/**
	 * Replaced by a new list on every people search; callbacks compare against this reference to
	 * drop replies from an earlier search.
	 */
	List<ParseUser> listPeople;
	
	ArrayAdapter<ParseUser> adapterPeople;
	View rootView;
	/**
	 * 0 = people, 1 = events, 2 = jobs. Chooses which queries LoadData starts and which list
	 * onItemClick indexes.
	 */
	int searchType=0;
	ArrayAdapter<ParseObject> adapterEvents,adapterJobs;
	/**
	 * Like listPeople, each is recreated per search and used as the identity token for stale
	 * replies.
	 */
	List<ParseObject> listEvents,listJobs;
	ConnectionDetector conn;
	TextView noItemFound;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retained instance keeps rootView and the lists across configuration changes, so the
		// null check below reuses the built view instead of inflating and wiring it again.
		setRetainInstance(true);

		if (rootView == null) {
			
			// Sits inside the first-creation branch, so the analytics event is sent once per
			// fragment instance, not on every view recreation.
			Map<String, String> params = new HashMap<String, String>();
			params.put("userEmail", ParseUser.getCurrentUser().getEmail());

			// Send the dimensions to Parse along with the 'search' event
			ParseAnalytics.trackEventInBackground("home_search", params);
			
			conn=new ConnectionDetector(getActivity());
			
			
			rootView = inflater.inflate(R.layout.fragment_home_search,
					container, false);

			btTabPeople = (Button) rootView.findViewById(R.id.btTabPeople);
			btTabPeople.setOnClickListener(this);
			btTabPeople.setText(getString(R.string.alumni_name));
			
			btTabEvent = (Button) rootView.findViewById(R.id.btTabEvents);
			btTabEvent.setOnClickListener(this);
			
			btTabJobs = (Button) rootView.findViewById(R.id.btTabJobs);
			btTabJobs.setOnClickListener(this);

			etSearch = (EditText) rootView.findViewById(R.id.etSearch);
			etSearch.setOnEditorActionListener(this);

			lvSearch = (ListView) rootView.findViewById(R.id.lvSearchList);
			lvSearch.setOnItemClickListener(this);
			
			noItemFound=(TextView) rootView.findViewById(R.id.noItemFound);
			
			etSearch.setHint("Search " + getString(R.string.alumni_name));
			

		}

		return rootView;

	}

	@Override
	public void onClick(View v) {
		// Dropping the old adapter first matters: onItemClick picks the list from searchType, so
		// rows from the previous tab left on screen would be looked up in the wrong list.
		lvSearch.setAdapter(null);
		switch (v.getId()) {
		

		case R.id.btTabPeople:

			btTabEvent.setEnabled(true);
			btTabJobs.setEnabled(true);
			// A disabled button does not fire clicks, so tapping the active tab again cannot clear
			// the typed text.
			btTabPeople.setEnabled(false); 
			btTabPeople.setBackgroundResource(R.drawable.border_bottom); 
					
			 etSearch.setText("");
			 etSearch.setHint("Search "+getString(R.string.alumni_name));
			 searchType=0;
			 noItemFound.setVisibility(View.INVISIBLE);
			 
			 // A fully transparent colour removes the underline drawable from the inactive tabs.
			 btTabEvent.setBackgroundColor(Color.parseColor("#00000000")); 
			 btTabJobs.setBackgroundColor(Color.parseColor("#00000000"));
			 
			 btTabPeople.setTextColor(Color.parseColor("#4aa2e2"));
				btTabJobs.setTextColor(Color.parseColor("#CCCCCC"));
				btTabEvent.setTextColor(Color.parseColor("#CCCCCC"));
			
			break;
		case R.id.btTabEvents:
			btTabEvent.setEnabled(false); 
			btTabJobs.setEnabled(true);
			
			btTabEvent.setBackgroundResource(R.drawable.border_bottom); 
			btTabPeople.setBackgroundColor(Color.parseColor("#00000000")); 
			 btTabJobs.setBackgroundColor(Color.parseColor("#00000000"));
			btTabPeople.setEnabled(true);
			
			 etSearch.setText("");
			 etSearch.setHint("Search Events");
			 
			 searchType=1;
			 
			 noItemFound.setVisibility(View.INVISIBLE);
			 
			 btTabEvent.setTextColor(Color.parseColor("#4aa2e2"));
				btTabJobs.setTextColor(Color.parseColor("#CCCCCC"));
				btTabPeople.setTextColor(Color.parseColor("#CCCCCC"));
			
			break;
			
			case R.id.btTabJobs:

				btTabEvent.setEnabled(true); 
				btTabJobs.setEnabled(false);
				btTabPeople.setEnabled(true);
						
				btTabJobs.setBackgroundResource(R.drawable.border_bottom); 
				btTabPeople.setBackgroundColor(Color.parseColor("#00000000")); 
				btTabEvent.setBackgroundColor(Color.parseColor("#00000000"));
					
				 
				 	etSearch.setText("");
				 	etSearch.setHint("Search Jobs");
				 
				 	searchType=2;
				 	
				 	noItemFound.setVisibility(View.INVISIBLE);
				 
				 	btTabJobs.setTextColor(Color.parseColor("#4aa2e2"));
					btTabPeople.setTextColor(Color.parseColor("#CCCCCC"));
					btTabEvent.setTextColor(Color.parseColor("#CCCCCC"));
			
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title is restored after returning from a detail screen.
		getActivity().getActionBar().setTitle("Home Search");
	}

	// ===========================FRAGMENT TO
	// ACTIVITY===================================================//

	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	/**
	 * These activity-to-fragment hooks are no-ops; this fragment only needs the registration made
	 * in onAttach, not any data pushed to it.
	 */
	@Override
	public void sendNewsDetails(ParseObject details) {

	}

	@Override
	public void sendEventDetails(ParseObject details) {

	}

	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company, String higherEducation,
			List<String> currentCity) {

	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject details) {

	}

	@Override
	public void sendAchievementDetails(ParseObject details) {

	}

	@Override
	public void sendJobDetails(ParseObject details) {

	}

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The first cast stores the activity as the callback used by onItemClick. The second block
		// puts this fragment into slot 24 of Home's m_callback array and fails with
		// ClassCastException if the host is not Home.
		try {
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}

		// ========================ACTIVITY TO
		// FRAGMENT==========================================//
		try {

			((Home) getActivity()).m_callback[24] = this; // set the
			// reference
			// in home
			// activity

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}

		// ==================================================================================================//

	}
	

	@Override
	public void sendUserDetails(ParseUser userDetails) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the done action triggers a search; returning true consumes it, while other actions
		// fall through to default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			
			if(conn.isConnectingToInternet())
			{
				LoadData();
			}
			else
			{
				GenericFunctions.noInternetToast(getActivity());
			}
			
			return true;
		}
		return false;
	}

	private void LoadData() {

		String searchString = etSearch.getText().toString();

		// An empty box shows a toast and starts no query, so the current list and adapter stay as
		// they are.
		if (searchString.length() == 0) {
			Toast.makeText(getActivity(), "No Search criteria found!",
					Toast.LENGTH_SHORT).show();
		} else {
			// whereContains is a case-sensitive substring match, so the text is lowercased before
			// it is compared with the *_search columns.
			searchString = searchString.toLowerCase();
			if (searchType == 0) {
				listPeople = new ArrayList<ParseUser>();

				adapterPeople = new UserListAdapter(getActivity(), listPeople);
				lvSearch.setAdapter(adapterPeople);
				
				 // Three independent queries by name, city and company. For "pune", whichever
				 // query first returns any users supplies the whole list; matches from the other
				 // two are not merged in.
				 LoadUsers(searchString,0);
				 LoadUsers(searchString,1);
				 LoadUsers(searchString,2);
				

			} else if (searchType == 1) {
				listEvents=new ArrayList<ParseObject>();
				
		    	adapterEvents=new EventsRowAdapter(getActivity(), listEvents);
				lvSearch.setAdapter(adapterEvents);
				
				// Events are searched by title and location only.
				LoadEvents(searchString,0);
				LoadEvents(searchString,1);
			}
			else if (searchType == 2) {
				listJobs=new ArrayList<ParseObject>();
				
		    	adapterJobs=new JobListAdapter(getActivity(), listJobs);
				lvSearch.setAdapter(adapterJobs);
				
				LoadJobs(searchString,0);
				LoadJobs(searchString,1);
				LoadJobs(searchString,2);
			}
			
		}

	}

	private void LoadJobs(String searchString, final int flag) {
		
		
		
		ParseQuery<ParseObject> query=ParseQuery.getQuery("jobs");
		// A dialog object is made per call, but only the flag-0 query shows and dismisses it, so
		// one spinner appears per search.
		final ShowProgressDialog showDialog=new ShowProgressDialog();
		// A later search replaces listJobs; this reply then belongs to no list on screen.
		final List<ParseObject> searchList=listJobs;
		if(flag==0)
		{
			query.whereContains("title_search", searchString.toLowerCase());
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
		}
		else if(flag==1)
			query.whereContains("location_search", searchString.toLowerCase());
		else if(flag==2)
			query.whereContains("company_search", searchString.toLowerCase());

		// Each job query returns at most 20 rows, newest first.
		query.setLimit(20);
		query.addDescendingOrder("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			
				@Override
				public void done(List<ParseObject> listAllPosts, ParseException error) {
				// The dialog is dismissed before the stale check, so it closes even when the reply
				// is discarded.
				if(flag==0)
					showDialog.dismissProgressBar();
				if(searchList!=listJobs)
					return;

				// only the first query that returns results fills the list
				if(listJobs.size()==0 && listAllPosts!=null)
					{
                        for(int j=0;j<listAllPosts.size();j++)
                        {
                                // Deleted jobs are filtered on the client after the limit: 20 rows
                                // with 3 marked delete=1 show 17.
                                if(listAllPosts.get(j).getInt("delete")!=1)
                                listJobs.add(listAllPosts.get(j));
                        }
                    
                       // noItemFound can flip from visible to hidden when an empty reply is
                       // followed by one with rows.
                       if(listJobs.size()!=0)
                        noItemFound.setVisibility(View.INVISIBLE);
                       else
                               noItemFound.setVisibility(View.VISIBLE);
                        adapterJobs.notifyDataSetChanged();
                    
                               
                                
					}
				}
			});

	
		
	}

	private void LoadEvents(String searchString, final int flag) {
		
		final ShowProgressDialog showDialog=new ShowProgressDialog();
		// A later search replaces listEvents; this reply then belongs to no list on screen.
		final List<ParseObject> searchList=listEvents;
		
		// Unlike jobs and users, no limit or sort order is set here.
		ParseQuery<ParseObject> querySearch=ParseQuery.getQuery("events");
		if(flag==0)
		{
			querySearch.whereContains("title_search", searchString.toLowerCase());
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
		}
		else if(flag==1)
			querySearch.whereContains("location_search", searchString.toLowerCase());

		
		
		querySearch.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> listAllPosts, ParseException error) {
				
				if(flag==0)
					showDialog.dismissProgressBar();
				if(searchList!=listEvents)
					return;
				
				if(listEvents.size()==0)
				{
					// On error the reply is only logged, and noItemFound keeps its previous state.
					if (error == null){
						
						for(int i=0;i<listAllPosts.size();i++)
						{
							if(listAllPosts.get(i).getInt("delete")!=1)
								listEvents.add(listAllPosts.get(i));
						}
						
						if(listEvents.size()!=0)
							noItemFound.setVisibility(View.INVISIBLE);
						else
							noItemFound.setVisibility(View.VISIBLE);
							adapterEvents.notifyDataSetChanged();
						
					}
			        else
			        {
			        	Log.e("error", "error"+error.getMessage());
			        }
				}
			}
		});

		
	}

	private void LoadUsers(String searchString,final int flag) {
		
		
		
		
		
		ParseQuery<ParseUser> queryUsers=ParseUser.getQuery();
		
		if(flag==0)
		{	
			queryUsers.whereContains("name_search", searchString.toLowerCase());
		}
		else if(flag==1)
			queryUsers.whereContains("city_search", searchString.toLowerCase());
		else if(flag==2)
			queryUsers.whereContains("company_search", searchString.toLowerCase());
		
		queryUsers.addDescendingOrder("createdAt");
		// Deleted users are excluded on the server, so all of the 30-row limit is usable results.
		queryUsers.whereNotEqualTo("delete", 1);
		queryUsers.setLimit(30);
		final ShowProgressDialog showDialog=new ShowProgressDialog();
		if(flag==0)
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
		// A later search replaces listPeople; this reply then belongs to no list on screen.
		final List<ParseUser> searchList=listPeople;
		
		queryUsers.findInBackground(new FindCallback<ParseUser>() {
			
			@Override
			public void done(List<ParseUser> list, ParseException e) {
				// Only the name query's failure closes the dialog and shows a toast; failures of
				// the city and company queries are dropped without notice.
				if(e==null)
				{
					if(flag==0)
						showDialog.dismissProgressBar();
					// The stale check comes after dismissing the dialog, so a spinner from an
					// older search still closes.
					if(searchList!=listPeople)
						return;
					
					if(listPeople.size()==0)
					{
						for(int i=0;i<list.size();i++)
							listPeople.add(list.get(i));
						
						if(listPeople.size()!=0)
							noItemFound.setVisibility(View.INVISIBLE);
						else
							noItemFound.setVisibility(View.VISIBLE);
						adapterPeople.notifyDataSetChanged();
					}
				}
				else if(flag==0)
				{
					showDialog.dismissProgressBar();
					Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		// position indexes the list for the current searchType. This holds because onClick
		// detaches the adapter on every tab change, so visible rows always come from the matching
		// list.
		if(searchType==0)
		{
			// The selected object goes to the activity first, so the detail fragment shown next
			// can read it.
			m_fragmentToActivitycallback.setUserDetails(listPeople.get(position));
			((Home) getActivity()).displayView(Fragments.DETAIL_USER_PROFILE.getValue());
		}
		else if(searchType==1)
		{
			m_fragmentToActivitycallback.setEventDetails(listEvents.get(position));
			((Home) getActivity()).displayView(Fragments.DISPLAY_EVENTS.getValue());
		}
		else if(searchType==2)
		{
			m_fragmentToActivitycallback.setJobDetails(listJobs.get(position));
			((Home) getActivity()).displayView(Fragments.DETAIL_JOB_PROFILE.getValue());
		}
		
		
	}

}
