/*
 * Shows a pull-to-refresh list of college achievements and keeps it in step between a cloud
 * function and the Parse local datastore. onCreateView builds the views once and starts an initial
 * load when no records are held. Pulling down asks for newer records and pulling up for older
 * ones, all through LoadAchievements with flag 0, 1 or 2. Each successful fetch pins the results,
 * saves the newest and oldest update times in the "global_settings" preferences, then rebuilds the
 * shown list from the local store. Taps open the detail, submit or alumni screens through the Home
 * activity, which this fragment registers with when attached.
 */
package in.syterio.TFI.achievements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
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
import java.util.TimeZone;

@SuppressLint("NewApi")
public class BrowseCollegeAchievements extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,AdapterView.OnItemClickListener,View.OnClickListener {

	/**
	 * Kept across view recreations; once set, onCreateView returns it without inflating or loading
	 * again.
	 */
	View rootView;
	PullToRefreshListView lvAchievements;
	AchievementsRowAdapter adapter;
	/**
	 * Rows currently shown; every reload clears and refills this same list in place before the
	 * adapter is notified, and item clicks index into it.
	 */
	List<ParseObject> list;
	/**
	 * Set in onAttach from the host activity; used to hand over the tapped achievement.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	ConnectionDetector conn;
	Button btSubmitAchievement,btAlumniAchievements;
	TextView noItemFound;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Retaining the instance keeps rootView and list through a configuration change, which the
		// null check below relies on.
		setRetainInstance(true);

		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.fragment_college_achievement_list, container,
					false);
			conn = new ConnectionDetector(getActivity());
			lvAchievements=(PullToRefreshListView) rootView.findViewById(R.id.lvAchievements);
			btSubmitAchievement=(Button) rootView.findViewById(R.id.btSubmitAchievement);
			noItemFound=(TextView)rootView.findViewById(R.id.noItemFound);
			btSubmitAchievement.setOnClickListener(this);
			btAlumniAchievements=(Button) rootView.findViewById(R.id.btAlumniAchievements);
			btAlumniAchievements.setOnClickListener(this);
			// BOTH enables pulling down for newer records and pulling up for older ones.
			lvAchievements.setMode(PullToRefreshBase.Mode.BOTH);
			lvAchievements.setPullLabel("Loading");
			lvAchievements.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2(){
				
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase refreshView) {
					
					lvAchievements.setRefreshingLabel("Fetching new Achievements");
					// On an empty list the load still runs, without a date.
					LoadAchievements(list.size()!=0 ? list.get(0).getCreatedAt() : null,1);
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase refreshView) {
					// LoadAchievements bounds this older page with the stored oldest update time.
					LoadAchievements(list.size()!=0 ? list.get(list.size()-1).getCreatedAt() : null,2);
				}
			});
			// A retained non-empty list is shown again without a network call; a missing or empty
			// one triggers the initial load with flag 0.
			if(list!=null)
			{
				if(list.size()!=0)
				{
					adapter=new AchievementsRowAdapter(getActivity(), list);
					lvAchievements.setAdapter(adapter);
				}
				else
				{
					list=new ArrayList<ParseObject>();
					LoadAchievements(null, 0);
				}
			}
			else
			{
				list=new ArrayList<ParseObject>();
				LoadAchievements(null, 0);
			}
			lvAchievements.setOnItemClickListener(this);

		}

		return rootView;
	}
	
	/**
	 * Flag 0 is the first load with a progress dialog, 1 fetches newer records and 2 older ones.
	 * The cloud request carries type, achievementType, userEmail and flag, plus an updatedAt bound
	 * when one applies. When offline or on a cloud error, only flag 0 falls back to the local
	 * store, while pulls just end.
	 */
	private void LoadAchievements(final Date date, final int flag) {
		
		// The UTC calendar is used only to subtract the two-minute margin from the newest bound.
		Calendar cal=new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog=new ShowProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		ParseUser currentUser=ParseUser.getCurrentUser();
		// A stored value of 0 in either key means no bound has been saved yet.
		SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);

		Date updatedAtDate=null;
		// The stored newest bound is moved back two minutes before use. For example, a stored
		// 10:05:00 becomes 10:03:00, so records updated close to the bound are requested again.
		// Pinning replaces them locally instead of adding duplicates. The oldest bound is sent as
		// stored, so the older page starts right below the oldest record shown.
		if(shPref.getLong("collegeachievementLatestTime",  0)!=0)
		{
			updatedAtDate=new Date(shPref.getLong("collegeachievementLatestTime",  0));
			cal.setTime(updatedAtDate);
			cal.add(Calendar.MINUTE,-2);
			updatedAtDate=cal.getTime();
		}
		Date lastDate=null;
		if(shPref.getLong("collegeachievementLastTime",  0)!=0)
		{
			lastDate=new Date(shPref.getLong("collegeachievementLastTime",  0));
		}
		params.put("type", "achievements");
		params.put("achievementType", "College");
		// A signed-in user is a precondition, since its email is read directly.
		params.put("userEmail", currentUser.getEmail());
		// Flag 1 with no stored newest time is sent to the cloud as flag 0, for example on a fresh
		// install, so a full first page is asked for instead.
		if(flag==1)
		{
			if(updatedAtDate!=null)
			{				
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		}
		else if(flag==2)
		{
			// The oldest bound is sent even when none is stored, in which case updatedAt is null.
			params.put("updatedAt", lastDate);
			params.put("flag", 2);
		}
		else if(flag==0)
		{
			// Only the initial load shows the blocking dialog; pulls rely on the list's own
			// refresh indicator.
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
			if(updatedAtDate!=null)
			{				
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		}
		if(!conn.isConnectingToInternet())
		{
			lvAchievements.onRefreshComplete();
			showDialog.dismissProgressBar();
			GenericFunctions.noInternetToast(getActivity());
			// Only the initial load falls back to records pinned earlier; a pull made offline just
			// ends with the toast.
			if(flag!=1 && flag!=2)
			{
				ParseQuery<ParseObject> query=ParseQuery.getQuery("achievements");
				query.whereEqualTo("type", "College");
				query.addDescendingOrder("updatedAt");
				query.setLimit(1000);
				query.fromLocalDatastore();
				query.findInBackground(new FindCallback<ParseObject>() {
					
					@Override
					public void done(List<ParseObject> listAchievements, ParseException e) {
						showDialog.dismissProgressBar();
						if(e==null)
						{
							list.clear();
							for(int i=0;i<listAchievements.size();i++)
							{
								// Records whose delete field equals 1 stay in the store but are
								// hidden from the list.
								if(listAchievements.get(i).getInt("delete")!=1)
									list.add(listAchievements.get(i));
							}
							if(list.size()!=0)
								noItemFound.setVisibility(View.INVISIBLE);
							else
								noItemFound.setVisibility(View.VISIBLE);
							if(adapter==null)
							{
								adapter=new AchievementsRowAdapter(getActivity(), list);
								lvAchievements.setAdapter(adapter);						
							}
							else
								adapter.notifyDataSetChanged();
							lvAchievements.onRefreshComplete();
						}
						else
						{
							// On a local query error the shown list is left unchanged; the empty
							// label appears only when nothing came back.
							if(listAchievements==null || listAchievements.size()==0)
								noItemFound.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
		else
		{
			// returnEventData receives the parameters built above, and its result is handled in
			// the callback below.
			ParseCloud.callFunctionInBackground("returnEventData", params, new FunctionCallback<List<ParseObject>>() {

				@Override
				public void done(List<ParseObject> listAchievements, ParseException e) {
					showDialog.dismissProgressBar();
					// The fragment has left its activity: only the pull is ended.
					if(getActivity()==null)
					{
						lvAchievements.onRefreshComplete();
						return;
					}
					if(e==null)
					{
						// An empty result pins nothing and keeps both stored bounds, but the list
						// is still rebuilt from the local store below.
						if(listAchievements.size()!=0)
						{
							try {
								// Pinning runs synchronously inside the callback; if it throws,
								// the stored bounds are not advanced and the rebuild still
								// follows.
								ParseObject.pinAll("achievements",listAchievements);		
								if(flag==0 || flag==1)
								{
									SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor=shPref.edit();
									// The first result's update time becomes the newest bound; for
									// example, if it is 10:05:00, the next pull-down asks from
									// 10:03:00.
									editor.putLong("collegeachievementLatestTime", listAchievements.get(0).getUpdatedAt().getTime());
									editor.commit();
								}
								if(flag==0 || flag==2)
								{
									SharedPreferences shPref=getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor=shPref.edit();
									// The last result's update time becomes the oldest bound for
									// the next pull-up; a pull-down never moves it.
									editor.putLong("collegeachievementLastTime", listAchievements.get(listAchievements.size()-1).getUpdatedAt().getTime());
									editor.commit();
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						// For a pull-up, the index of the last row shown before loading is kept.
						// With 20 rows shown it is 19, so after older rows are added below, the
						// view lands where the user was.
						int position=0;
						if(flag==2)
							position=list.size()-1;
						final int scrollPosition=position;
						// The list is rebuilt from the local store rather than from the cloud
						// result, giving up to 1000 pinned College records, most recently updated
						// first, old and new together.
						ParseQuery<ParseObject> query=ParseQuery.getQuery("achievements");
						query.whereEqualTo("type", "College");
						query.addDescendingOrder("updatedAt");
						query.setLimit(1000);
						query.fromLocalDatastore();
						query.findInBackground(new FindCallback<ParseObject>() {
							
							@Override
							public void done(List<ParseObject> listAchievements, ParseException e) {
								showDialog.dismissProgressBar();
								if(e==null)
								{
									list.clear();
									for(int i=0;i<listAchievements.size();i++)
									{
										if(listAchievements.get(i).getInt("delete")!=1)
											list.add(listAchievements.get(i));
									}								
									if(list.size()!=0)
										noItemFound.setVisibility(View.INVISIBLE);
									else
										noItemFound.setVisibility(View.VISIBLE);
									if(adapter==null)
									{
										adapter=new AchievementsRowAdapter(getActivity(), list);
										lvAchievements.setAdapter(adapter);						
									}
									else
										adapter.notifyDataSetChanged();
									if(flag==2)
									{
										// Posting delays setSelection until the list has taken the
										// changed data.
										lvAchievements.post(new Runnable() {
											
											@Override
											public void run() {
												lvAchievements.getRefreshableView().setSelection(scrollPosition);
											}
										});
									}
									lvAchievements.onRefreshComplete();
								}
								else
								{
									if(listAchievements==null || listAchievements.size()==0)
										noItemFound.setVisibility(View.VISIBLE);
									lvAchievements.onRefreshComplete();
									Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					
					else
					{
						lvAchievements.onRefreshComplete();
						showDialog.dismissProgressBar();
						Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
						// After a cloud error the initial load still shows pinned records; pulls
						// only end with the toast.
						if(flag!=1 && flag!=2)
						{
							ParseQuery<ParseObject> query=ParseQuery.getQuery("achievements");
							query.whereEqualTo("type", "College");
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>() {
								
								@Override
								public void done(List<ParseObject> listAchievements, ParseException e) {
									showDialog.dismissProgressBar();
									if(e==null)
									{
										list.clear();
										for(int i=0;i<listAchievements.size();i++)
										{
											if(listAchievements.get(i).getInt("delete")!=1)
												list.add(listAchievements.get(i));
										}
										if(list.size()!=0)
											noItemFound.setVisibility(View.INVISIBLE);
										else
											noItemFound.setVisibility(View.VISIBLE);
										if(adapter==null)
										{
											adapter=new AchievementsRowAdapter(getActivity(), list);
											lvAchievements.setAdapter(adapter);						
										}
										else
											adapter.notifyDataSetChanged();
										lvAchievements.onRefreshComplete();
									}
									else
									{
										if(listAchievements==null || listAchievements.size()==0)
											noItemFound.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons switch screens through Home, so the host activity must be a Home.
		switch (v.getId()) {
		case R.id.btSubmitAchievement:
			((Home)getActivity()).displayView(Fragments.SUBMIT_ACHIEVEMENTS
					.getValue());
			break;
		case R.id.btAlumniAchievements:
			((Home)getActivity()).displayView(Fragments.DISPLAY_ALUMNI_ACHIEVEMENTS
					.getValue());
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh list counts one row ahead of the first achievement, so position 1
		// maps to list.get(0).
		m_fragmentToActivitycallback.setAchievementDetails(list.get(position-1));
		((Home)getActivity()).displayView(Fragments.DETAIL_ACHIEVEMENTS
				.getValue());
		
	}

	/**
	 * Each activity-to-fragment callback here has an empty body, so anything the activity sends
	 * through them is ignored.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company, String industry,
			List<String> listLocations) {
		
	}

	@Override
	public void sendUserDetails(ParseUser details) {
		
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
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {
		
	}

	@Override
	public void sendAchievementDetails(ParseObject details) {
		
	}

	@Override
	public void sendEventSearchParameters(String name,
			String location, String date, List<String> listLocations) {
		
		
	}

	@Override
	public void sendEventDetails(ParseObject details) {
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored whenever this screen comes back.
		getActivity().getActionBar().setTitle("Achievements");
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must implement FragmentToActivityCommunicator and be a Home; either failing
		// cast is rethrown with a message naming the activity.
		super.onAttach(activity);

		try {
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}

		// Slot 15 of Home's m_callback array is where this fragment registers to receive
		// activity-to-fragment calls.
		try {
			((Home)getActivity()).m_callback[15] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

}
