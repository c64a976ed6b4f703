/*
 * Shows "discussion" objects in a pull-to-refresh list and keeps copies in the Parse local
 * datastore. onCreateView builds the view once and starts LoadDiscussion(null,0). LoadDiscussion
 * calls the cloud function "returnEventData" with a flag and a date taken from two times stored in
 * the "global_settings" preferences. On success it pins the results, updates those times and
 * re-reads the list from the local datastore, newest updatedAt first, skipping rows whose "delete"
 * is 1. When offline or on a cloud error, only the initial load falls back to the local datastore;
 * row clicks pass the tapped object to the activity through the callback set in onAttach.
 */
package in.syterio.TFI.discussion;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseAnalytics;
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
import java.util.Map;
import java.util.TimeZone;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class BrowseDiscussion extends Fragment implements
		FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener, View.OnClickListener {

	// Set in onAttach; onItemClick uses it to hand the tapped discussion to the activity before
	// switching views.
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	private PullToRefreshListView mLvDiscussion;
	// The same list object is given to the adapter, so loads clear and refill it in place and then
	// call notifyDataSetChanged rather than replacing it.
	private List<ParseObject> mDiscussionList;
	private Button mBtSubmitDiscussion;
	TextView noItemFound;
	View rootView;
	// Created on the first successful local read and reused afterwards; until then the list view
	// has no adapter.
	DiscussionRowAdapter adapter;
	ConnectionDetector conn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The retained instance keeps rootView, so on re-creation the setup and initial load below
		// are skipped and the existing view is returned.
		setRetainInstance(true);
		if (rootView == null) {
			
			Map<String, String> dimensions = new HashMap<String, String>();
			// Needs a logged-in user here, since the email is read from the current user straight
			// away.
			dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail()); 
			ParseAnalytics.trackEventInBackground("browse_discussion", dimensions);
			
			conn = new ConnectionDetector(getActivity());
			rootView = inflater.inflate(R.layout.fragment_discussion_list,
					container, false);
			mLvDiscussion = (PullToRefreshListView) rootView
					.findViewById(R.id.lvDiscussion);
			mLvDiscussion.setOnItemClickListener(this);
			mBtSubmitDiscussion = (Button) rootView
					.findViewById(R.id.btSubmitDiscussion);
			noItemFound=(TextView) rootView.findViewById(R.id.noItemFound);
			mBtSubmitDiscussion.setOnClickListener(this);
			
			// pull to refresh in both directions
						mLvDiscussion.setMode(PullToRefreshBase.Mode.BOTH);
						
						mLvDiscussion.setPullLabel("Loading");
						
						// pull down fetches newer discussions, pull up fetches older ones
						mLvDiscussion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

							@Override
							public void onPullDownToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								mLvDiscussion.setRefreshingLabel("Fetching new discussions");
					
								// With an empty list the load starts without a date; index 0 is
								// only read when a row exists.
								final Date latestUpdatedAt = mDiscussionList.size()!=0 ? mDiscussionList.get(0).getUpdatedAt() : null;
								LoadDiscussion(latestUpdatedAt,1);

								
							}

							@Override
							public void onPullUpToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								
								// Pull-up takes the date of the last row, the oldest shown, since
								// the list is sorted newest first.
								final Date updatedDate = mDiscussionList.size()!=0 ? mDiscussionList.get(mDiscussionList.size()-1).getUpdatedAt() : null;
								LoadDiscussion(updatedDate,2);
								
							}
							
						});
						// Must exist before the first LoadDiscussion, whose callbacks clear and
						// fill it, and before any pull handler reads its size.
						mDiscussionList = new ArrayList<ParseObject>();
						LoadDiscussion(null,0);
		}
		return rootView;
	}

	// Flag 0 also shows a blocking progress dialog. Each path that ends ends the pull animation,
	// and callbacks touch the views.
	private void LoadDiscussion(final Date selectedDate, final int flag) {			//flag - 0 initial
																					//1 pull down 
																					//2	pull up
		final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		final ParseUser currentUser = ParseUser.getCurrentUser();
		
		SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);
		long longDate = shPref.getLong("discussionLatestTime", 0);
		Date updatedAtDate  =null;
		
		// A stored 0 means no latest time yet. Otherwise the time is moved back two minutes, so a
		// stored 10:05:00 is sent as 10:03:00, giving the pull-down an overlap with rows already
		// held.
		if(longDate!=0){
			updatedAtDate = new Date(shPref.getLong("discussionLatestTime",0));
			cal.setTime(updatedAtDate);
	        cal.add(Calendar.MINUTE, -2);
	        updatedAtDate = cal.getTime();
		}
		
		// discussionLastTime holds the oldest updatedAt from the last initial or pull-up fetch. It is
		// sent as stored, so the older page starts right below the oldest row shown.
		longDate = shPref.getLong("discussionLastTime", 0);
		Date lastDate = null;
		if(longDate!=0){
			lastDate = new Date(shPref.getLong("discussionLastTime",0));
		}
		params.put("type","discussion");
		params.put("userEmail", currentUser.getEmail());
		
		// Initial load and pull-down send the same request: flag 1 with the shifted latest time
		// when one is stored, else flag 0 with no date. Pull-up always sends flag 2 with the last
		// time, which is null when none is stored.
		if(flag == 1){
			if(updatedAtDate!=null){
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else{
				params.put("flag", 0);
			}
			
		}
		else if(flag==2){
			params.put("updatedAt", lastDate);
			params.put("flag", 2);
		}
		else if(flag==0){
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
			if(updatedAtDate!=null){
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else{
				params.put("flag", 0);
			}
		}
		
		
		// Offline, the dialog and the pull end at once; only the initial load then shows what the
		// local datastore holds.
		if(!conn.isConnectingToInternet()){
			showDialog.dismissProgressBar();
			mLvDiscussion.onRefreshComplete();
			GenericFunctions.noInternetToast(getActivity());
			if(flag !=1 && flag!=2){
				// Local read: up to 1000 pinned discussions, newest updatedAt first.
				ParseQuery<ParseObject> query = ParseQuery.getQuery("discussion");
				query.addDescendingOrder("updatedAt");
					query.setLimit(1000);
				query.fromLocalDatastore();
				query.findInBackground(new FindCallback<ParseObject>() {
					
					@Override
					public void done(List<ParseObject> listDiscussion, ParseException e) {
						showDialog.dismissProgressBar();
						if(e==null){
							mDiscussionList.clear();
							
							for(int i=0; i<listDiscussion.size(); i++){
								// getInt gives 0 when "delete" is missing, so only rows explicitly
								// marked 1 are hidden.
								if(listDiscussion.get(i).getInt("delete") != 1)
									mDiscussionList.add(listDiscussion.get(i));
							}
							
							// The empty-list label is shown only when no row is left after
							// filtering.
							if(mDiscussionList.size()!=0)
								noItemFound.setVisibility(View.INVISIBLE);
							else
								noItemFound.setVisibility(View.VISIBLE);
							
							if (adapter == null) {
								adapter = new DiscussionRowAdapter(
										getActivity(), mDiscussionList);
								mLvDiscussion.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							mLvDiscussion.onRefreshComplete();
						}
						else{
							// On a failed local read the rows already shown stay, and the label
							// appears only if there are none.
							if(mDiscussionList.size()==0)
								noItemFound.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			
		}
		else{
			ParseCloud.callFunctionInBackground("returnEventData", params, new FunctionCallback<List<ParseObject>>() {
				
				@Override
				public void done(List<ParseObject> listDiscussion, ParseException e) {
					// The fragment has left its activity: only the dialog and the pull are ended.
					if(getActivity()==null){
						showDialog.dismissProgressBar();
						mLvDiscussion.onRefreshComplete();
						return;
					}
					if(e==null){
						// With an empty result nothing is pinned and neither stored time moves,
						// but the list is still re-read locally below.
						if(listDiscussion.size()!=0){
							try {
								// pinAll runs synchronously inside the callback; if it fails, the
								// trace is printed and the local re-read still happens.
								ParseObject.pinAll("discussion", listDiscussion);
								if(flag==0 || flag ==1 ){
									SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);
									SharedPreferences.Editor editor = shPref.edit();
									// The first returned object's updatedAt becomes the latest
									// time used by the next initial load or pull-down.
									editor.putLong("discussionLatestTime", listDiscussion.get(0).getUpdatedAt().getTime());
									editor.commit();
								}
								if(flag == 0 || flag==2){
									SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);
									SharedPreferences.Editor editor = shPref.edit();
									// The last returned object's updatedAt becomes the time sent
									// by the next pull-up.
									editor.putLong("discussionLastTime", listDiscussion.get(listDiscussion.size()-1).getUpdatedAt().getTime());
									editor.commit();
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							
						}
						
						// For pull-up the target is the last index before the refill: with 20 rows
						// shown it is 19, the row that was at the bottom.
						int scrollPosition = 0;
						if (flag ==2){
							 scrollPosition =mDiscussionList.size() -1;
						} 
						final int scrollMe = scrollPosition;
						
							ParseQuery<ParseObject> query = ParseQuery.getQuery("discussion");
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>() {
								
								@Override
								public void done(List<ParseObject> listDiscussion, ParseException e) {
									showDialog.dismissProgressBar();
									if(e==null){
										mDiscussionList.clear();
										
										for(int i=0; i<listDiscussion.size(); i++){
											if(listDiscussion.get(i).getInt("delete") != 1)
												mDiscussionList.add(listDiscussion.get(i));
										}	
										
										if(mDiscussionList.size()!=0)
											noItemFound.setVisibility(View.INVISIBLE);
										else
											noItemFound.setVisibility(View.VISIBLE);
										
										if (adapter == null) {
											adapter = new DiscussionRowAdapter(
													getActivity(), mDiscussionList);
											mLvDiscussion.setAdapter(adapter);
										} else {
											adapter.notifyDataSetChanged();
										}
										
										if (flag ==2){
											// Posted so the selection runs after the list view has
											// handled the data change.
											mLvDiscussion.post(new Runnable() {
												@Override
						                        public void run() {
						                                // Select the previously last row so it will scroll into view...
						                                mLvDiscussion.getRefreshableView().setSelection(scrollMe);
						                        }
												
										});
										} 
										mLvDiscussion.onRefreshComplete();
									}
									else{
										// Unlike the offline path, this failure also ends the pull
										// and shows a message.
										if(mDiscussionList.size()==0)
											noItemFound.setVisibility(View.VISIBLE);
										mLvDiscussion.onRefreshComplete();
										Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
									}
								}
							});
						
					}
					else{
						// A cloud error ends the dialog and pull; only the initial load goes on to
						// show the local datastore.
						showDialog.dismissProgressBar();
						Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
						mLvDiscussion.onRefreshComplete();
						
						if(flag !=1 && flag!=2){
							ParseQuery<ParseObject> query = ParseQuery.getQuery("discussion");
							query.addDescendingOrder("updatedAt");
								query.setLimit(1000);
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>() {
								
								@Override
								public void done(List<ParseObject> listDiscussion, ParseException e) {
									showDialog.dismissProgressBar();
									if(e==null){
										mDiscussionList.clear();
										
										for(int i=0; i<listDiscussion.size(); i++){
											if(listDiscussion.get(i).getInt("delete") != 1)
												mDiscussionList.add(listDiscussion.get(i));
										}
										
										if(mDiscussionList.size()!=0)
											noItemFound.setVisibility(View.INVISIBLE);
										else
											noItemFound.setVisibility(View.VISIBLE);
										
										if (adapter == null) {
											adapter = new DiscussionRowAdapter(
													getActivity(), mDiscussionList);
											mLvDiscussion.setAdapter(adapter);
										} else {
											adapter.notifyDataSetChanged();
										}
										mLvDiscussion.onRefreshComplete();
									}
									else{
										if(mDiscussionList.size()==0)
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

	// The activity-to-fragment callbacks here and below are accepted but not used by this
	// fragment.
	@Override
	public void sendUserDetails(ParseUser userDetails) {
	}

	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company, String higherEducation,
			List<String> currentCity) {
	}
	
	@Override
	public void onClick(View view) {
		// Only the submit button is handled; it switches the activity to the submit-discussion
		// view.
		switch (view.getId()) {
		case R.id.btSubmitDiscussion:
			((Home) getActivity()).displayView(Fragments.SUBMIT_DISCUSSION
					.getValue());
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View arg1, int position,
			long id) {
		// Positions from the wrapped list are one ahead of mDiscussionList, since position 0 is
		// taken by the pull-to-refresh header; a click at position 1 opens index 0.
		m_fragmentToActivitycallback.setDiscussionDetails(mDiscussionList
				.get(position - 1));
		((Home) getActivity()).displayView(Fragments.DETAIL_DISCUSSION
				.getValue());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The activity must implement the fragment-to-activity interface, otherwise attaching
			// fails with this message.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		// Registers this fragment in slot 10 of Home's m_callback array so the activity can call
		// into it; a non-Home activity fails the cast.
		try {
			((Home) getActivity()).m_callback[10] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {
		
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
	public void onResume() {
		super.onResume();
		// Set on each resume because a retained fragment can return without onCreateView running
		// its setup again.
		getActivity().getActionBar().setTitle("Discussions");
	}
}
