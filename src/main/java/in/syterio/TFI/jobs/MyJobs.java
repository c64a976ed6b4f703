/*
 * Shows the signed-in user's own job posts from the Parse "jobs" class in a pull-to-refresh list,
 * and sends button taps and row taps to other screens of Home. LoadJobs is the single data path.
 * It queries the server for a window of rows chosen by flag and by two times kept in the
 * "global_settings" preferences. It then pins the results to the local datastore, saves new window
 * boundaries, and rebuilds list from up to 1000 pinned rows of this user. Pulling down asks for
 * newer rows, pulling up asks for older ones, and the first view creation loads once; without a
 * connection only that first load reads the pinned rows.
 */
package in.syterio.TFI.jobs;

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

public class MyJobs extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,AdapterView.OnItemClickListener,View.OnClickListener {

	/**
	 * Works with setRetainInstance so that the hierarchy, adapter and loaded rows are built only
	 * on the first onCreateView and reused when the view is recreated.
	 */
	View rootView;
	/**
	 * Created by the first finished load over list; later loads only mutate list and call
	 * notifyDataSetChanged, so the adapter must keep showing the same list object.
	 */
	ArrayAdapter<ParseObject> adapter;
	PullToRefreshListView jobsList;
	/**
	 * Backing rows for the adapter, filled only by the local-datastore callbacks, which clear it
	 * and re-add each pinned row whose delete value is not 1; it is assigned once in onCreateView
	 * and never replaced.
	 */
	List<ParseObject> list;
	TextView noItemFound;
	Button btBrowseJobs,btPostNewJob,btSearchJobs,btRecruitFromCollege;
	/**
	 * Host activity cast in onAttach; used to hand job details and search parameters to the next
	 * screen before switching to it.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback ;
	ConnectionDetector conn;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retaining the instance keeps rootView non-null across recreation, so the block below,
		// including the first load, runs once per fragment instance.
		setRetainInstance(true);
		if (rootView == null) {
			
			// Created before any LoadJobs call, which reads it to choose the online or offline
			// path.
			conn = new ConnectionDetector(getActivity());
			Map<String, String> dimensions = new HashMap<String, String>(); 
			// Assumes a signed-in user; the same email filters every server and local query in
			// LoadJobs.
			dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail()); 
			ParseAnalytics.trackEventInBackground("my_jobs", dimensions); 
			
			
			rootView = inflater.inflate(R.layout.fragment_myjobs_list,
					container, false);
				jobsList = (PullToRefreshListView) rootView.findViewById(R.id.lvJobsList);
				
				jobsList.setOnItemClickListener(this);
				
				noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);
				btBrowseJobs = (Button) rootView.findViewById(R.id.btJobTabBrowseJobs);
				btBrowseJobs.setOnClickListener(this);
				btPostNewJob = (Button) rootView.findViewById(R.id.btPostNewJob);
				btPostNewJob.setOnClickListener(this);
				btRecruitFromCollege = (Button) rootView.findViewById(R.id.btRecruitFromCollege);
				btRecruitFromCollege.setOnClickListener(this);
				btSearchJobs = (Button) rootView.findViewById(R.id.btJobTabSearchJobs);
				btSearchJobs.setOnClickListener(this);
				
				
				// BOTH enables pulling from the top for newer rows and from the bottom for older
				// rows.
				jobsList.setMode(PullToRefreshBase.Mode.BOTH);
				jobsList.setPullLabel("Loading");
				jobsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					
					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						// A non-empty list asks for rows newer than the stored newest time (flag
						// 1); an empty list repeats the first load (flag 0), which also shows the
						// progress dialog.
						jobsList.setRefreshingLabel("Fetching new Jobs");
						/*
						 * if not empty, load the latest jobs
						 */
						if (list.size() != 0){
							LoadJobs(list.get(0).getUpdatedAt(), 1);
						}
						else{
							list.clear();
							LoadJobs(null, 0);
						}
					}
					
					
					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						// A non-empty list asks for rows older than the stored oldest time (flag
						// 2); an empty list repeats the first load.
						if (list.size() != 0){
							LoadJobs(list.get(list.size() - 1).getUpdatedAt(), 2);
						}
						else{
							list.clear();
							LoadJobs(null, 0);
						}
						Log.e("Pull to refresh from bottom","Bottom ");
					}
				});
				
				// Created after the listener is registered but before the first load; the listener
				// reads list only when a pull happens, and by then list exists.
				list= new ArrayList<ParseObject>();
				LoadJobs(null, 0);
				
			}
			
			
		return rootView;

	}
	/*
	 * flag 0: first load, 1: newer jobs, 2: older jobs
	 */
	@SuppressWarnings("deprecation")
	private void LoadJobs(Date lastUpdatedTime, final int flag) {
		// Builds the server query for this user; its rows are only pinned, while the rows shown
		// always come from a second query on the local datastore.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("jobs");
		query.whereEqualTo("useremail", ParseUser.getCurrentUser().getEmail());
		SharedPreferences shPref = getActivity().getSharedPreferences(
				"global_settings", getActivity().MODE_PRIVATE);
		Date latestTime = null;
		Date earliestTime = null;
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		// A stored value of 0 means "never stored". The newest boundary is moved back two minutes,
		// so the window overlaps rows near the edge. For example, a stored 10:05:00 queries
		// updatedAt > 10:03:00. Re-fetched rows are pinned again, and they do not show twice
		// because the list is rebuilt from the datastore. The oldest boundary is used as it is.
		if (shPref.getLong("myjobLatestTime", 0) != 0) {
			latestTime = new Date(shPref.getLong("myjobLatestTime", 0));
			cal.setTime(latestTime);
			cal.add(Calendar.MINUTE, -2);
			latestTime = cal.getTime();
		}
		if (shPref.getLong("myjobLastTime", 0) != 0) {
			earliestTime = new Date(shPref.getLong("myjobLastTime", 0));
		}
		// With no stored newest time, flags 1 and 0 both fall back to the 20 most recent rows;
		// otherwise they take every row updated after the shifted boundary, with no explicit
		// limit.
		if (flag == 1) {
			if (latestTime != null) {
				query.whereGreaterThan("updatedAt", latestTime);
			} else {
				query.setLimit(20);
			}
		} else if (flag == 2) {
			// Older rows are those updated before the stored oldest time, at most 1000 per pull.
			query.whereLessThan("updatedAt", earliestTime);
			query.setLimit(1000);
		} else if (flag == 0) {
			// Only the first load shows the progress dialog; pulls rely on the list's own
			// refreshing indicator.
			showDialog.showProgressBar(getActivity(),
					"Getting results. Please wait!");
			if (latestTime != null) {
				query.whereGreaterThan("updatedAt", latestTime);
			} else {
				query.setLimit(20);
			}
		}
		// The boundaries saved below come from the first and last rows in this updatedAt order.
		query.addDescendingOrder("updatedAt");
			
			// Offline, every flag stops the spinner and shows the no-internet toast, but only flag
			// 0 goes on to show pinned rows, so a pull leaves the list as it was.
			if (!conn.isConnectingToInternet()) {
				showDialog.dismissProgressBar();
				jobsList.onRefreshComplete();
				GenericFunctions.noInternetToast(getActivity());
				if (flag != 1 && flag != 2){
					
				// offline: show what is pinned locally
				ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("jobs");
				localQuery.fromLocalDatastore();
				localQuery.whereEqualTo("useremail", ParseUser.getCurrentUser()
						.getEmail());
				localQuery.addDescendingOrder("updatedAt");
				localQuery.setLimit(1000);
				localQuery.findInBackground(new FindCallback<ParseObject>() {
					ParseObject job;

					@Override
					public void done(List<ParseObject> listJobs,
							com.parse.ParseException e) {
						// Clearing first makes the list mirror the datastore result; a row whose
						// delete value is 1 stays pinned but is left out.
						list.clear();
						for (int i = 0; i < listJobs.size(); i++) {
							job = listJobs.get(i);
							if (job.getInt("delete") == 1) {
								
							} else {
								list.add(job);
							}
						}
						if (list.size() != 0) {// Dismisses NODATA FOUND text
							noItemFound.setVisibility(View.INVISIBLE);
						} else {// Shows NO DATA FOUND text
							noItemFound.setVisibility(View.VISIBLE);
						}
						if (flag == 0 && list != null)
						 {
							showDialog.dismissProgressBar();
						}

						if (list != null) {
							// The first finished load creates the adapter over list; every later
							// load only tells it that the contents changed.
							if (adapter == null) {
								adapter = new JobListAdapter(
										getActivity(), list);
								jobsList.setAdapter(adapter);
							} else
								
								{
									adapter.notifyDataSetChanged();
								}

							jobsList.onRefreshComplete();
							if (list.size() == 0) {
								showDialog.dismissProgressBar();
								noItemFound.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			
			}
			} else {
			// Online, the server result is pinned and the boundaries are updated before the list
			// is rebuilt from the datastore.
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(final List<ParseObject> listJobs, ParseException e) {
						// The screen may have been left while the query ran.
						if (getActivity() == null) {
							showDialog.dismissProgressBar();
							return;
						}
						// Only a successful query touches pins and stored boundaries. An empty
						// result leaves both unchanged, so the next pull uses the same window.
						if (e == null) {
							if (listJobs.size() != 0) {
								try {
									// pinAll blocks and throws on failure, which skips both
									// boundary writes below, so a failed pin never moves the
									// window; the list is still rebuilt afterwards.
									ParseObject.pinAll("jobs", listJobs);
									// The rows are in descending updatedAt order, so index 0 is
									// the newest, and its time becomes the newest boundary for
									// flags 0 and 1.
									if (flag == 0 || flag == 1) {
										SharedPreferences shPref = getActivity()
												.getSharedPreferences(
														"global_settings",
														getActivity().MODE_PRIVATE);
										android.content.SharedPreferences.Editor edit = shPref
												.edit();
										edit.putLong("myjobLatestTime",
												listJobs.get(0).getUpdatedAt()
														.getTime());
										edit.commit();
									}
									// The last row is the oldest. For example, a first load that
									// returns rows at 10:05, 10:01 and 09:50 stores 10:05 as
									// newest and 09:50 as oldest.
									if (flag == 0 || flag == 2) {
										SharedPreferences shPref = getActivity()
												.getSharedPreferences(
														"global_settings",
														getActivity().MODE_PRIVATE);
										android.content.SharedPreferences.Editor edit = shPref
												.edit();
										edit.putLong("myjobLastTime",
												listJobs.get(
														listJobs.size() - 1)
														.getUpdatedAt()
														.getTime());
										edit.commit();
									}

								} catch (ParseException e1) {
									e1.printStackTrace();
								}
							}

							// For an older-rows pull, this records how many rows were shown before
							// the rebuild. For example, with 20 rows shown and 15 older ones
							// pinned, list grows to 35 and the selection moves to position 20.
							int temp_position = 0;
							if (flag == 2)
								temp_position = list.size();
							final int position = temp_position;
							ParseQuery<ParseObject> query = ParseQuery
									.getQuery("jobs");
							query.fromLocalDatastore();
							query.whereEqualTo("useremail", ParseUser
									.getCurrentUser().getEmail());
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.findInBackground(new FindCallback<ParseObject>() {
								ParseObject job;

								@Override
								public void done(
										final List<ParseObject> listJobs,
										com.parse.ParseException e) {
									list.clear();
									for (int i = 0; i < listJobs.size(); i++) {
										job = listJobs.get(i);
										if (job.getInt("delete") == 1) {
											
										} else {
											list.add(job);
										}
									}
									if (list.size() != 0) {// Dismisses NODATA
															// FOUND text
										noItemFound
												.setVisibility(View.INVISIBLE);
									} else {// Shows NO DATA FOUND text
										noItemFound
												.setVisibility(View.VISIBLE);
									}
									if (flag == 0 && list != null) {
										showDialog.dismissProgressBar();
									}

									if (list != null) {
										if (adapter == null) {
											adapter = new JobListAdapter(
													getActivity(), list);
											jobsList.setAdapter(adapter);
										} else
											adapter.notifyDataSetChanged();

										// Posted so that the selection is applied after the list
										// has taken the adapter change.
										if (flag == 2)
											jobsList.post(new Runnable() {

												@Override
												public void run() {
													jobsList.getRefreshableView()
															.setSelection(
																	position);
												}
											});
										jobsList.onRefreshComplete();
										if (list.size() == 0) {
											showDialog.dismissProgressBar();
											noItemFound
													.setVisibility(View.VISIBLE);
										}
									}
								}
							});
						} else {

							// A server error still rebuilds the list from the pinned rows, with
							// pins and boundaries left as they were; the error itself is not
							// reported.
							ParseQuery<ParseObject> query = ParseQuery
									.getQuery("jobs");
							query.fromLocalDatastore();
							query.whereEqualTo("useremail", ParseUser
									.getCurrentUser().getEmail());
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.findInBackground(new FindCallback<ParseObject>() {
								ParseObject job;

								@Override
								public void done(
										final List<ParseObject> listJobs,
										com.parse.ParseException e) {
									list.clear();
									for (int i = 0; i < listJobs.size(); i++) {
										job = listJobs.get(i);
										if (job.getInt("delete") == 1) {
											
										} else {
											list.add(job);
										}
									}
									if (list.size() != 0) {// Dismisses NODATA
															// FOUND text
										noItemFound
												.setVisibility(View.INVISIBLE);
									} else {// Shows NO DATA FOUND text
										noItemFound
												.setVisibility(View.VISIBLE);
									}
									if (flag == 0 && list != null) {
										showDialog.dismissProgressBar();
									}

									if (list != null) {
										if (adapter == null) {
											adapter = new JobListAdapter(
													getActivity(), list);
											jobsList.setAdapter(adapter);
										} else
											adapter.notifyDataSetChanged();

										jobsList.onRefreshComplete();
										if (list.size() == 0) {
											showDialog.dismissProgressBar();
											noItemFound
													.setVisibility(View.VISIBLE);
										}
									}
								}
							});
						}

					}
				});

			}
		
	}
	
	
	/**
	 * This list uses none of the pushed search, user or detail values; these overrides and the
	 * ones below are left empty.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company,
			String higherEducation, List<String> currentCity) {

	}
	/**
	 * Fails attachment when the host does not implement FragmentToActivityCommunicator or is not a
	 * Home; on success it registers this fragment in Home.m_callback slot 23.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		                try {
						m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator)getActivity();
		                } catch (ClassCastException e) {
						throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
		                }
		                try {
						((Home)getActivity()).m_callback[23]=this;
		                } catch (ClassCastException e) {
						throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
         }
      }
	@Override
	public void sendUserDetails(ParseUser userDetails) {
		
	}
	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracting one maps the tapped row's position to its index in list; the chosen job is
		// handed to the host before the detail screen opens.
		m_fragmentToActivitycallback.setJobDetails(list.get(position-1));
		((Home)getActivity()).displayView(Fragments.DETAIL_JOB_PROFILE.getValue());
	}
	@Override
	public void sendJobDetails(ParseObject details) {
		
	}
	@Override
	public void onClick(View v) {
		// Every button first passes nulls for all job search parameters, so the next screen gets
		// no earlier filters. Posting a new job also sets the job details to null, so the post
		// form, which fills itself only from non-null details flagged for edit, opens empty.
		switch(v.getId())
		{
		case R.id.btJobTabBrowseJobs:
			m_fragmentToActivitycallback.setJobSearchParameters(null, null, null, null);
			((Home)getActivity()).displayView(Fragments.BROWSE_JOBS.getValue());
			break;
		case R.id.btPostNewJob:
			m_fragmentToActivitycallback.setJobDetails(null);
			m_fragmentToActivitycallback.setJobSearchParameters(null, null, null, null);
			((Home)getActivity()).displayView(Fragments.POST_NEW_JOB.getValue());
			break;
		case R.id.btRecruitFromCollege:
			m_fragmentToActivitycallback.setJobSearchParameters(null, null, null, null);
			((Home)getActivity()).displayView(Fragments.RECRUIT_FROM_COLLEGE.getValue());
			break;
		case R.id.btJobTabSearchJobs:
			m_fragmentToActivitycallback.setJobSearchParameters(null, null, null, null);
			((Home)getActivity()).displayView(Fragments.JOB_SEARCH.getValue());
			break;
		}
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
	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume because other screens, such as the post form, set their own titles
		// on the shared action bar.
		getActivity().getActionBar().setTitle("Jobs");
	}
}
