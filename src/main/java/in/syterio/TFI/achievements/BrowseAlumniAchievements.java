/*
 * Shows alumni achievements in a pull-to-refresh list, fetching them through the returnEventData
 * cloud function and caching them in the Parse local datastore. Each load, whether the first one,
 * a pull down for newer rows or a pull up for older ones, pins what the server returns and then
 * rebuilds the shared list. It rebuilds by re-reading up to 1000 cached Alumni achievements newest
 * first and dropping those marked deleted. Two times kept in the global_settings preferences, the
 * newest and the oldest updatedAt seen, set the cut-off sent with each request. When offline or
 * when the call fails, the first load falls back to the cached rows alone. Tapping a row hands it
 * to the host activity and switches to the detail screen.
 */
package in.syterio.TFI.achievements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

/**
 * The host must implement the fragment-to-activity communicator and be a Home activity; otherwise
 * onAttach throws a ClassCastException.
 */
@SuppressLint("NewApi")
public class BrowseAlumniAchievements extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Rows currently shown. The adapter is built over this same instance, so every load clears and
	 * refills it in place rather than replacing it.
	 */
	List<ParseObject> list;
	PullToRefreshListView lvAchievements;
	ConnectionDetector conn;
	/**
	 * Created on the first successful local read and reused after that.
	 */
	AchievementsRowAdapter adapter;
	View rootView;
	Button btSubmitAchievement, btBrowseCollegeAchievements;
	TextView noItemFound;
	/**
	 * Set in onAttach; onItemClick uses it to pass the tapped achievement to the activity.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The instance is retained and rootView is cached, so a recreated view reuses the existing
		// widgets, list and adapter, and the initial load runs once per instance.
		setRetainInstance(true);

		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_alumni_achievement_list, container, false);

			conn = new ConnectionDetector(getActivity());
			lvAchievements = (PullToRefreshListView) rootView.findViewById(R.id.lvAchievements);
			btSubmitAchievement = (Button) rootView.findViewById(R.id.btSubmitAchievement);
			btSubmitAchievement.setOnClickListener(this);
			btBrowseCollegeAchievements = (Button) rootView.findViewById(R.id.btCollegeAchievements);
			noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);
			btBrowseCollegeAchievements.setOnClickListener(this);
			// BOTH enables pulling at the top for newer rows and at the bottom for older ones.
			lvAchievements.setMode(PullToRefreshBase.Mode.BOTH);
			lvAchievements.setPullLabel("Loading");
			lvAchievements.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshView) {
					lvAchievements.setRefreshingLabel("Fetching new Achievements");
					// On an empty list the load still runs, without a date, since no row 0 exists then.
					LoadAchievements(list.size() != 0 ? list.get(0).getCreatedAt() : null, 1);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					// Pull up asks for rows older than those shown.
					LoadAchievements(list.size() != 0 ? list.get(list.size() - 1).getCreatedAt() : null, 2);
				}
			});

			// The list must exist before the first load, because its callbacks and the pull
			// listeners read and fill it.
			list = new ArrayList<ParseObject>();
			LoadAchievements(null, 0);
			lvAchievements.setOnItemClickListener(this);
		}
		return rootView;
	}

	/**
	 * flag picks the request: 0 is the first load with a progress dialog, 1 asks for newer rows
	 * and 2 for older ones. A successful load replaces list with the local datastore contents, so
	 * rows cached earlier stay visible beside the new ones.
	 */
	private void LoadAchievements(final Date date, final int flag) {
		// The UTC calendar is used only to shift the cached newest time.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		final ParseUser currentUser = ParseUser.getCurrentUser();
		final SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
		final Date updatedAtDate;
		Date latestDate = null;

		// The newest cached time is moved back two minutes so that borderline updates are fetched again
		if(shPref.getLong("alumniachievementLatestTime", 0)!= 0){
			updatedAtDate = new Date(shPref.getLong("alumniachievementLatestTime", 0));
			cal.setTime(updatedAtDate);
			// For example, a stored newest time of 10:05:00 UTC gives latestDate 10:03:00.
			cal.add(Calendar.MINUTE, -2);
			latestDate = cal.getTime();
        }
        else
        	updatedAtDate = null;

        Date lastDate = null;
		// The oldest cached time is sent as it is, so the older page starts right below the oldest
		// row shown. If nothing is cached, lastDate stays null and flag 2 sends a null updatedAt.
		if(shPref.getLong("alumniachievementLastTime", 0)!= 0){
			lastDate = new Date(shPref.getLong("alumniachievementLastTime", 0));
		}

		// A signed-in user is required here, since getEmail is called on it directly.
		params.put("type", "achievements");
		params.put("userEmail", currentUser.getEmail());

		// A pull down with a cached newest time sends flag 1 plus the cut-off. With nothing cached
		// it sends flag 0 and no updatedAt, the same request as a first load.
		if(flag == 1){
			if(latestDate != null){
				params.put("updatedAt", latestDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		}
		else if(flag == 2){
			params.put("updatedAt", lastDate);
			params.put("flag", 2);
		}
		else if(flag == 0){
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
			if(latestDate != null){
				params.put("updatedAt", latestDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		}

		// Offline, a pull only ends its animation; only the first load shows the cached rows.
		if(!conn.isConnectingToInternet()){
			showDialog.dismissProgressBar();
			lvAchievements.onRefreshComplete();
			GenericFunctions.noInternetToast(getActivity());
			if((flag != 1) && (flag != 2)){
				ParseQuery<ParseObject> query = ParseQuery.getQuery("achievements");
				query.whereEqualTo("type", "Alumni");
				query.addDescendingOrder("updatedAt");
				query.setLimit(1000);
				query.fromLocalDatastore();
				query.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> listAchievements, ParseException e) {
						showDialog.dismissProgressBar();
						if(e == null){
							list.clear();
							for(int i=0; i<listAchievements.size(); i++){
								// Rows whose delete field is 1 stay cached but are hidden.
								if(listAchievements.get(i).getInt("delete") == 1)
									continue;
								else
									list.add(listAchievements.get(i));
							}

							if(list.size()!= 0)
								noItemFound.setVisibility(View.INVISIBLE);
							else
								noItemFound.setVisibility(View.VISIBLE);

							// The adapter wraps list itself, so later loads only need
							// notifyDataSetChanged.
							if(adapter == null){
								adapter = new AchievementsRowAdapter(getActivity(), list);
								lvAchievements.setAdapter(adapter);
							}
							else{
								adapter.notifyDataSetChanged();
							}
							lvAchievements.onRefreshComplete();
						}
						else{
							if(list.size() == 0)
								noItemFound.setVisibility(View.VISIBLE);
						}
					}

				});
			}

		}
		else{
			// Online, the server result is first pinned, and the screen is then rebuilt from the
			// local datastore rather than from the response.
			ParseCloud.callFunctionInBackground("returnEventData", params, new FunctionCallback<List<ParseObject>>() {

				@Override
				public void done(List<ParseObject> listAchievements, ParseException e) {
					// The fragment has left its activity: only the dialog and the pull are ended.
					if(getActivity() == null){
						showDialog.dismissProgressBar();
						lvAchievements.onRefreshComplete();
						return;
					}
					if(e == null){
						// An empty result pins nothing and leaves both stored times unchanged, but
						// the local reload below still runs.
						if(listAchievements.size() != 0){
							try{	
								// pinAll blocks and stores the rows under the achievements label.
								// If it throws, the stack trace is printed and neither stored time
								// is updated for this batch.
								ParseObject.pinAll("achievements", listAchievements);
								// After a first load or a pull down, the first returned row's
								// updatedAt becomes the stored newest time.
								if(flag == 0 || flag == 1){
									SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
						    		SharedPreferences.Editor editor = shPref.edit();
						    		editor.putLong("alumniachievementLatestTime", listAchievements.get(0).getUpdatedAt().getTime());
						    		editor.commit();
								}

								// After a first load or a pull up, the last returned row's
								// updatedAt becomes the stored oldest time, so a first load sets
								// both times.
								if(flag == 0 || flag == 2){
									SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
						    		SharedPreferences.Editor editor = shPref.edit();
						    		editor.putLong("alumniachievementLastTime", listAchievements.get(listAchievements.size() - 1).getUpdatedAt().getTime());
						    		editor.commit();
								}
							}
							catch(ParseException e2){
								e2.printStackTrace();
							}
						}

						// For a pull up, the index of the last row shown is taken now, before list
						// is refilled below. For example, with 20 rows shown, sp is 19.
						int scrollPosition = 0;
		            	if(flag == 2)
		            		scrollPosition = list.size()-1;
		            	final int sp = scrollPosition;

		            	ParseQuery<ParseObject> query = ParseQuery.getQuery("achievements");
						query.whereEqualTo("type", "Alumni");
						query.addDescendingOrder("updatedAt");
						query.setLimit(1000);
						query.fromLocalDatastore();
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> listAchievements, ParseException e) {
								showDialog.dismissProgressBar();
								if(e == null){
									list.clear();
									for(int i=0; i<listAchievements.size(); i++){
										if(listAchievements.get(i).getInt("delete") == 1)
											continue;
										else
											list.add(listAchievements.get(i));
									}
									
									if(list.size()!= 0)
										noItemFound.setVisibility(View.INVISIBLE);
									else
										noItemFound.setVisibility(View.VISIBLE);

									if(adapter == null){
										adapter = new AchievementsRowAdapter(getActivity(), list);
										lvAchievements.setAdapter(adapter);
									}
									else{
										adapter.notifyDataSetChanged();
									}
									if(flag == 2){
										// Posted so the selection is applied after the list view
										// has taken the new data.
										lvAchievements.post(new Runnable() {
								            @Override
								            public void run() {
								                // Select the last row so it will scroll into view...
								            	lvAchievements.getRefreshableView().setSelection(sp);
								            }
								        });
									}
									lvAchievements.onRefreshComplete();
								}
								else{
									// A failed local read keeps whatever rows were shown and shows
									// the empty note only if there are none.
									if(list.size() == 0)
										noItemFound.setVisibility(View.VISIBLE);
									lvAchievements.onRefreshComplete();
									Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					else{
						// On a server error every request ends its pull and shows a toast; only
						// the first load then falls back to the cached rows.
						Log.e("Stack Trace", e.getMessage());
						showDialog.dismissProgressBar();
						lvAchievements.onRefreshComplete();
						Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
						if((flag != 1) && (flag != 2)){
							ParseQuery<ParseObject> query = ParseQuery.getQuery("achievements");
							query.whereEqualTo("type", "Alumni");
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> listAchievements, ParseException e) {
									showDialog.dismissProgressBar();
									if(e == null){
										list.clear();
										for(int i=0; i<listAchievements.size(); i++){
											if(listAchievements.get(i).getInt("delete") == 1)
												continue;
											else
												list.add(listAchievements.get(i));
										}
										if(list.size()!= 0)
											noItemFound.setVisibility(View.INVISIBLE);
										else
											noItemFound.setVisibility(View.VISIBLE);

										if(adapter == null){
											adapter = new AchievementsRowAdapter(getActivity(), list);
											lvAchievements.setAdapter(adapter);
										}
										else{
											adapter.notifyDataSetChanged();
										}
										lvAchievements.onRefreshComplete();
									}
									else{
										if(list.size() == 0)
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
		// Both buttons switch screens through the Home activity.
		switch(v.getId()){
		case R.id.btSubmitAchievement : 
			((Home)getActivity()).displayView(Fragments.SUBMIT_ACHIEVEMENTS.getValue());
			break;
		case R.id.btCollegeAchievements : 
			((Home)getActivity()).displayView(Fragments.DISPLAY_COLLEGE_ACHIEVEMENTS.getValue());
			break;
		}
	}

	/**
	 * Hands the tapped achievement to the activity before switching to the detail screen; for
	 * example, position 3 maps to list index 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh header occupies position 0
		m_fragmentToActivitycallback.setAchievementDetails(list.get(position-1));
		((Home)getActivity()).displayView(Fragments.DETAIL_ACHIEVEMENTS.getValue());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume, so it is reapplied whenever this screen comes back to the front.
		getActivity().getActionBar().setTitle("Achievements");
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// The host is cast first to the communicator and then to Home, and this fragment is
			// registered in Home's callback array at index 16.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator)getActivity();
		}catch(ClassCastException exception){
			throw new ClassCastException(activity.toString()+" must implement Fragment to Activity Communicator");
		}
		try{
			((Home)getActivity()).m_callback[16] = this;
		}catch(ClassCastException exception){
			throw new ClassCastException(activity.toString()+" must implement Activity to fragment Communicator");
		}
	}

	/**
	 * This screen uses none of the activity-to-fragment messages, so each of these handlers is
	 * empty.
	 */
	@Override
	public void sendUserDetails(ParseUser userInfo) {

	}

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {

	}

	@Override
	public void sendJobDetails(ParseObject objJob) {

	}

	@Override
	public void sendNewsDetails(ParseObject objNews) {

	}

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation,
			List<String> location) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject objDiscussion) {

	}

	@Override
	public void sendAchievementDetails(ParseObject objAchievement) {

	}

	@Override
	public void sendEventDetails(ParseObject objEvent) {

	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {

	}
}
