/*
 * Shows a pull-to-refresh list of Parse "jobs" objects, optionally filtered by location, company,
 * industry or a list of locations supplied by the host activity. Each load first queries the
 * server, pins any results to the local datastore, then rebuilds the shown list from a
 * local-datastore query with the same filters, dropping objects whose "delete" field is 1. When
 * offline or on a server error, only the local datastore is read. In browse mode (no filters), the
 * newest and oldest updatedAt times are kept in shared preferences and bound later pulls. The
 * buttons clear the job search parameters and ask the Home activity to switch screens.
 */
package in.syterio.TFI.jobs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
import in.syterio.TFI.util.GenericFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class BrowseJobsFragment extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,AdapterView.OnItemClickListener,View.OnClickListener{
	
	/**
	 * Built once. Because the instance is retained, later onCreateView calls return this same view
	 * and skip all setup.
	 */
	View rootView;

	/**
	 * Backs the adapter. Every load clears and refills it in place, so the adapter's reference
	 * stays valid and notifyDataSetChanged is enough.
	 */
	List<ParseObject> list;
	ArrayAdapter<ParseObject> adapter;
	PullToRefreshListView jobsList;
	
	ConnectionDetector conn;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	
	Button btMyJobs,btPostNewJob,btRecruitFromCollege,btSearchParameters;
	
	/**
	 * Search filters set through sendJobSearchParameters; null means that filter is not applied.
	 */
	String location=null;
	String company=null;
	String industry=null;
	
	/**
	 * Switched to 0 inside LoadJobs as soon as any filter is present.
	 */
	int browse=1;	//0-search , 1-browse
	
	TextView noItemFound;
	
	/**
	 * Applied with whereContainedIn, but only when it is non-empty.
	 */
	List<String> locationList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the fragment instance, and with it rootView, list and adapter, across
		// configuration changes.
		setRetainInstance(true);
		if(rootView==null){
			conn=new ConnectionDetector(getActivity());
			Map<String, String> dimensions = new HashMap<String, String>();
	    	dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail());
	    	ParseAnalytics.trackEventInBackground("browse_jobs", dimensions);
	        rootView = inflater.inflate(R.layout.fragment_jobs_list, container, false);
	        
	        jobsList=(PullToRefreshListView) rootView.findViewById(R.id.lvJobsList);
	        noItemFound=(TextView)rootView.findViewById(R.id.noItemFound);
	        
	        // BOTH enables pulling from the top and the bottom, which reach onPullDownToRefresh
	        // and onPullUpToRefresh respectively.
	        jobsList.setMode(PullToRefreshBase.Mode.BOTH);
	    	
	    	jobsList.setPullLabel("Loading");
	    	jobsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					jobsList.setRefreshingLabel("Fetching new Jobs");
					// With items shown, flag 1 asks for jobs newer than the stored bound. With
					// none, parameters are requested again and a full first load (flag 0) runs.
					if(list.size()!=0){
						LoadJobs(list.get(0).getUpdatedAt(),1);
					}
					else
					{
						m_fragmentToActivitycallback.getJobSearchParameters(4);
						list.clear();
						LoadJobs(null,0);
					}
				}
				
				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					if(list.size()!=0){ 
						// Flag 2 asks for jobs older than the oldest known time.
						LoadJobs(list.get(list.size()-1).getUpdatedAt(),2);
					}
					else{
						m_fragmentToActivitycallback.getJobSearchParameters(4);
						list.clear();
						LoadJobs(null,0);
					}
					Log.e("Pull to refresh from bottom", "Bottom ");
				}	        	
	    	});
	    	
			// Row taps go to onItemClick, which opens the job's details.
			jobsList.setOnItemClickListener(this);
			
			btMyJobs=(Button) rootView.findViewById(R.id.btJobTabMyJobs);
			btMyJobs.setOnClickListener(this);
			
			btPostNewJob=(Button) rootView.findViewById(R.id.btPostNewJob);
			btPostNewJob.setOnClickListener(this);
			
			btRecruitFromCollege=(Button) rootView.findViewById(R.id.btRecruitFromCollege);
			btRecruitFromCollege.setOnClickListener(this);
			
			btSearchParameters=(Button) rootView.findViewById(R.id.btJobTabSearchJobs);
			btSearchParameters.setOnClickListener(this);
			
			// Slot 4 matches the m_callback[4] registration in onAttach. Parameters are requested
			// before the first load so the filter fields can be set.
			m_fragmentToActivitycallback.getJobSearchParameters(4);
			// Created before LoadJobs because every callback path clears and fills it.
			list=new ArrayList<ParseObject>();
				
			LoadJobs(null,0);
		}
		
		return rootView;
	}

	/**
	 * flag 0 is the first or full load and shows a progress dialog, flag 1 fetches newer jobs, and
	 * flag 2 fetches older ones. The time bounds come from the current list in search mode or from
	 * shared preferences in browse mode.
	 */
	private void LoadJobs(Date date,final int flag){
		ParseQuery<ParseObject> query=ParseQuery.getQuery("jobs");
		
		// Each non-null filter adds a substring match and moves the fragment into search mode.
		if(location!=null){
			browse=0;
			query.whereContains("location_search",location);
		}
		if(company!=null){
			browse=0;
			query.whereContains("company_search",company);
		}
		if(industry!=null){
			browse=0;
			query.whereContains("industry",industry);
		}
		if(locationList!=null)
			if(locationList.size()>0){
				browse=0;
				query.whereContainedIn("location_search", locationList);
			}
		
		// UTC calendar used only to shift the saved newest time back two minutes.
		Calendar cal=new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
		
		Date updatedAtDate = null;
		Date lastDate = null;
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		
		// Results are sorted newest first, so in search mode index 0 gives the newest bound and
		// the last index the oldest.
		if(browse==0){
			if(list.size()>0){
				updatedAtDate=list.get(0).getUpdatedAt();
				lastDate=list.get(list.size()-1).getUpdatedAt();
			}
		}
		else{
			// A stored value of 0 means no time has been saved yet. The newest saved time is moved
			// back two minutes, so a saved 12:00:00 queries from 11:58:00 and jobs updated near the
			// boundary are fetched again. The oldest saved time is used as it is.
			if(shPref.getLong("jobLatestTime", 0)!=0){
				updatedAtDate=new Date(shPref.getLong("jobLatestTime", 0));
				cal.setTime(updatedAtDate);
				cal.add(Calendar.MINUTE, -2);
				updatedAtDate=cal.getTime();
			}
			if(shPref.getLong("jobLastTime", 0)!=0){
				lastDate=new Date(shPref.getLong("jobLastTime", 0));
			}
		}
		
		// Pull down: only jobs updated strictly after the newest bound.
		if(flag==1)
		{
			if(updatedAtDate!=null){
				query.whereGreaterThan("updatedAt", updatedAtDate);
			}
			else{
				// With no lower time bound, only the newest 20 jobs by updatedAt are fetched.
				query.setLimit(20);
			}
		}
		else if(flag==2)
		{
			// Pull up: only jobs updated strictly before the oldest bound.
			query.whereLessThan("updatedAt", lastDate);
		}
		else if(flag == 0){
			// Only a first load shows the dialog. Pulls rely on the list's refresh indicator.
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
			if(updatedAtDate!=null){
				query.whereGreaterThan("updatedAt", updatedAtDate);
			}
			else{
				query.setLimit(20);
			}
		}
		
		// Descending order puts the newest job at index 0 and the oldest last, which the saved
		// times and the bounds depend on.
		query.addDescendingOrder("updatedAt");	
		
		// Offline, a pull just ends after the toast. A first load instead shows up to 1000 cached
		// jobs matching the same filters.
		if(!conn.isConnectingToInternet()){
			showDialog.dismissProgressBar();
			jobsList.onRefreshComplete();
			GenericFunctions.noInternetToast(getActivity());
			if(flag!=1 && flag!=2)
			{
				//local
				ParseQuery<ParseObject> query1=ParseQuery.getQuery("jobs");
				if(location!=null)
					query1.whereContains("location_search",location);
				if(company!=null)
					query1.whereContains("company_search",company);
				if(industry!=null)
					query1.whereContains("industry",industry);
				if(locationList!=null)
					if(locationList.size()>0)
						query1.whereContainedIn("location_search", locationList);
				query1.fromLocalDatastore();
				query1.addDescendingOrder("updatedAt");
				query1.setLimit(1000);
				query1.findInBackground(new FindCallback<ParseObject>() {
					
					@Override
					public void done(List<ParseObject> objects, ParseException e) {
						list.clear();
						for(int i=0;i<objects.size();i++)
						{
							// Jobs whose "delete" field is 1 are left out. A missing field reads
							// as 0 and is kept.
							if(objects.get(i).getInt("delete")!=1)
								list.add(objects.get(i));
					    }
						
						if(list.size()!=0)
							noItemFound.setVisibility(View.INVISIBLE);
						else
							noItemFound.setVisibility(View.VISIBLE);
				    	
				    	if(flag==0 && list!=null)
				    	showDialog.dismissProgressBar();
				    	if(list!=null){
							// The adapter is created once over list. Later loads only notify it
							// because list was changed in place.
							if(adapter==null){
								adapter=new JobListAdapter(getActivity(), list);
								jobsList.setAdapter(adapter);
							}
							else{
								adapter.notifyDataSetChanged();
							}
							
							jobsList.onRefreshComplete();
							if(list.size()==0){
								showDialog.dismissProgressBar();
								noItemFound.setVisibility(View.VISIBLE);
							}
				    	}
					}
				});
			}
		}
		else
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> listJobs, ParseException e) {
					// The screen may have been left while the query ran.
					if(getActivity()==null){
						showDialog.dismissProgressBar();
						return;
					}
					// On success, new jobs are cached first. The list is then rebuilt from the
					// whole local datastore, so it shows both earlier cached jobs and the new
					// ones.
					if(e==null){
						if(listJobs.size()!=0){
							try {
								//saving to local
								ParseObject.pinAll("jobs", listJobs);
								// Only browse mode saves times. Flags 0 and 1 save the newest
								// result, flags 0 and 2 the oldest. Example: a first load
								// returning jobs from 12:00 down to 09:00 saves 12:00 and 09:00,
								// and the next pull down queries from 11:58.
								if(browse==1)
								{
									if(flag==0 || flag==1)
									{
										SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor=shPref.edit();
										editor.putLong("jobLatestTime", listJobs.get(0).getUpdatedAt().getTime());
										editor.commit();
									}
									if(flag==0 || flag==2)
									{
										SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor=shPref.edit();
										editor.putLong("jobLastTime", listJobs.get(listJobs.size()-1).getUpdatedAt().getTime());
										editor.commit();
									}
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						
				    	// For a pull up, the old row count is remembered. After the rebuild the
				    	// list scrolls to that index, where the older jobs begin.
				    	int temp_position=0;
				    	if(flag == 2){
				    		temp_position=list.size();
				    	}
						final int position=temp_position;
						
					    // Rebuilds with the same filters as the server query so cached jobs
					    // outside the search stay hidden.
					    ParseQuery<ParseObject> query=ParseQuery.getQuery("jobs");
						
						if(location!=null)
							query.whereContains("location_search",location);
						if(company!=null)
							query.whereContains("company_search",company);
						if(industry!=null)
							query.whereContains("industry",industry);
						if(locationList!=null)
							if(locationList.size()>0)
								query.whereContainedIn("location_search", locationList);
					    
						query.fromLocalDatastore();
					    query.addDescendingOrder("updatedAt");
					    query.findInBackground(new FindCallback<ParseObject>() {
					    	public void done(List<ParseObject> objects, ParseException e){
					    		list.clear();
					    		for(int i=0;i<objects.size();i++)
					    		{
					    			if(objects.get(i).getInt("delete")!=1)
					    				list.add(objects.get(i));
					    	    }
					    		
					    		if(list.size()!=0)
									noItemFound.setVisibility(View.INVISIBLE);
								else
									noItemFound.setVisibility(View.VISIBLE);
					        	
					        	if(flag==0 && list!=null)
						    	showDialog.dismissProgressBar();
					        	if(list!=null){
									if(adapter==null){
										adapter=new JobListAdapter(getActivity(), list);
										jobsList.setAdapter(adapter);
									}
									else{
										adapter.notifyDataSetChanged();
									}
									if(flag==2)
										jobsList.post(new Runnable() {
										
										@Override
										public void run() {
											jobsList.getRefreshableView().setSelection(position);
										}
									});
									
									jobsList.onRefreshComplete();
									if(list.size()==0){
										showDialog.dismissProgressBar();
										noItemFound.setVisibility(View.VISIBLE);
									}
					        	}
					    	}
					    	});
					}
					else{
						//calling local
						ParseQuery<ParseObject> query=ParseQuery.getQuery("jobs");
						
						// On a server error, the list is shown from the local cache with the same
						// filters, without a row limit or time bounds.
						if(location!=null)
							query.whereContains("location_search",location);
						if(company!=null)
							query.whereContains("company_search",company);
						if(industry!=null)
							query.whereContains("industry",industry);
						if(locationList!=null)
							if(locationList.size()>0)
								query.whereContainedIn("location_search", locationList);
						
						query.fromLocalDatastore();
						query.addDescendingOrder("updatedAt");
						query.findInBackground(new FindCallback<ParseObject>() {
							
							@Override
							public void done(List<ParseObject> objects, ParseException e) {
								list.clear();
								for(int i=0;i<objects.size();i++)
								{
									if(objects.get(i).getInt("delete")!=1)
										list.add(objects.get(i));
							    }
								
								if(list.size()!=0)
									noItemFound.setVisibility(View.INVISIBLE);
								else
									noItemFound.setVisibility(View.VISIBLE);
						    	
						    	if(flag==0 && list!=null)
						    	showDialog.dismissProgressBar();
						    	if(list!=null){
									if(adapter==null){
										adapter=new JobListAdapter(getActivity(), list);
										jobsList.setAdapter(adapter);
									}
									else{
										adapter.notifyDataSetChanged();
									}
									
									jobsList.onRefreshComplete();
									if(list.size()==0){
										showDialog.dismissProgressBar();
										noItemFound.setVisibility(View.VISIBLE);
									}
						    	}
							}
						});
					}
				}
			});
	}

	/**
	 * Left empty; this fragment only uses job search parameters.
	 */
	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation, List<String> currentCity) {
		
	}

	/**
	 * Called by the host activity. Null values clear the matching filter, and the next LoadJobs
	 * call uses the new values.
	 */
	@Override
	public void sendJobSearchParameters(String location, String company, String industry, List<String> listLocations) {
		this.location=location;
		this.company=company;
		this.industry=industry;
		locationList=listLocations;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must implement FragmentToActivityCommunicator, or attaching fails with an
		// explanatory ClassCastException.
		try {
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
		}
		
		// Registers in Home's callback slot 4 so the activity can deliver job search parameters
		// here. A host that is not Home fails the cast.
		try{
			((Home)getActivity()).m_callback[4] = this;
		}catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The index is offset by one for the header row that the pull-to-refresh list places
		// before the data rows.
		m_fragmentToActivitycallback.setJobDetails(list.get(position-1));
		((Home) getActivity()).displayView(Fragments.DETAIL_JOB_PROFILE.getValue());
	}

	@Override
	public void onClick(View v) {
		// Every button clears the job search parameters before leaving, so the next screen starts
		// unfiltered. Posting a new job also clears the selected job details.
		switch (v.getId()) {
		
		case R.id.btJobTabMyJobs:
			m_fragmentToActivitycallback.setJobSearchParameters(null,null,null,null);
			((Home) getActivity()).displayView(Fragments.MY_JOBS.getValue());
			break;
			
		case R.id.btPostNewJob:
			m_fragmentToActivitycallback.setJobDetails(null);
			m_fragmentToActivitycallback.setJobSearchParameters(null,null,null,null);
			((Home) getActivity()).displayView(Fragments.POST_NEW_JOB.getValue());
			break;
			
		case R.id.btJobTabSearchJobs:
			m_fragmentToActivitycallback.setJobSearchParameters(null,null,null,null);
			((Home) getActivity()).displayView(Fragments.JOB_SEARCH.getValue());
			break;
			
		case R.id.btRecruitFromCollege:
			m_fragmentToActivitycallback.setJobSearchParameters(null,null,null,null);
			((Home) getActivity()).displayView(Fragments.RECRUIT_FROM_COLLEGE.getValue());
			break;	

		default:
			break;
		}		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so the title is restored after returning from another screen.
		getActivity().getActionBar().setTitle("Jobs");
	}

	/**
	 * The remaining communicator callbacks are not used by this fragment.
	 */
	@Override
	public void sendUserDetails(ParseUser userDetails) {}

	@Override
	public void sendNewsDetails(ParseObject details) {}

	@Override
	public void sendDiscussionDetails(ParseObject details) {}

	@Override
	public void sendAchievementDetails(ParseObject details) {}

	@Override
	public void sendEventDetails(ParseObject details) {}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {}

	@Override
	public void sendJobDetails(ParseObject details) {}
	
}
