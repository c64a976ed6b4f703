/*
 * Shows a pull-to-refresh list of events, rebuilt from the local Parse datastore after each load.
 * LoadEvents sends the cloud function returnEventData the paging cursors and any search filters.
 * It pins the returned events locally, then reruns the same filters as a local query and refills
 * the list that backs the adapter. When offline, or when the call fails, only the initial load
 * falls back to that local query. Cursors come from the shown rows while browsing, or from times
 * saved in the global_settings preferences once a filter is set. The fragment registers itself in
 * slot 18 of Home.m_callback during onAttach, and sendEventSearchParameters stores the filters
 * that the next LoadEvents reads.
 */
package in.syterio.TFI.events;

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
import android.widget.ArrayAdapter;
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

public class BrowseEvents extends Fragment implements
		FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener, View.OnClickListener{
	PullToRefreshListView lvBrowseEvents;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	ArrayAdapter<ParseObject> adapter;
	ConnectionDetector conn;
	TextView noItemFound;
	String location = null;
	String m_eventName = null;
	String m_eventLocation = null;
	String m_eventDate = null;
	List<String> m_eventLocationsList;
	/**
	 * 1 means cursors are read from the rows on screen. LoadEvents sets it to 0 as soon as any
	 * search field is non-null, and this class has no assignment that sets it back to 1.
	 */
	int browse = 1;
	Button btSubmitEvents, btMyEvents, btSearchEvents;
	View rootView;
	/**
	 * Rows on screen. onCreateView creates it before the first load, and every later load clears
	 * and refills this same object rather than replacing it.
	 */
	List<ParseObject> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Together with the rootView check, this means a repeated onCreateView returns the built
		// view and starts no second load.
		setRetainInstance(true);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_event_list,
					container, false);
			conn = new ConnectionDetector(getActivity());
			btSubmitEvents = (Button) rootView.findViewById(R.id.btSubmitEvent);
			btSubmitEvents.setOnClickListener(this);
			btMyEvents = (Button) rootView.findViewById(R.id.btMyEvents);
			btMyEvents.setOnClickListener(this);
			
			noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);
			lvBrowseEvents = (PullToRefreshListView) rootView
					.findViewById(R.id.lvBrowseEvents);
			lvBrowseEvents.setOnItemClickListener(this);
			btSearchEvents = (Button) rootView.findViewById(R.id.etSearchEvents);
			btSearchEvents.setOnClickListener(this);
			lvBrowseEvents.setMode(PullToRefreshBase.Mode.BOTH);
			lvBrowseEvents.setPullLabel("Loading");

			lvBrowseEvents
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
						@Override
						public void onPullDownToRefresh(PullToRefreshBase refreshView) {
							lvBrowseEvents
									.setRefreshingLabel("Fetching new events");
							// An empty list gives no cursor to page from, so the load starts with no date.
							if (list.size() != 0) {
								LoadEvents(list.get(0).getCreatedAt(), 1);
							} else {
								LoadEvents(null, 1);
							}
						}

						@Override
						public void onPullUpToRefresh(PullToRefreshBase refreshView) {
							if (list.size() != 0) {
								LoadEvents(list.get(list.size() - 1).getCreatedAt(), 2);
							} else {
								LoadEvents(null, 2);
							}
						}
					});
			// Called before the first LoadEvents, which reads m_eventName and the other search
			// fields. The 18 matches the slot this fragment fills in Home.m_callback during
			// onAttach.
			m_fragmentToActivitycallback.getEventSearchParameters(18);
			list = new ArrayList<ParseObject>();

			// Get the events
			LoadEvents(null, 0);
		}
		return rootView;
	}

	/**
	 * The flag selects the kind of request: 0 for the first load, 1 for a pull-down asking for
	 * newer events, 2 for a pull-up asking for older ones. The date argument is not read. Results
	 * never go straight to the screen; the list is always refilled from the local datastore.
	 */
	private void LoadEvents(final Date date, final int flag) {
		if (m_eventName != null || m_eventLocation != null || m_eventDate != null
				|| m_eventLocationsList != null) {
			browse = 0;
		}
		Date updatedAtDate = null;
		Date lastDate = null;
		java.util.Calendar cal = new GregorianCalendar(
				TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		final ParseUser currentUser = ParseUser.getCurrentUser();

		// While browsing, the newest cursor is the first row's updatedAt and the oldest is the
		// last row's. With an empty list both stay null.
		if (browse == 1) {
			if (list.size() > 0) {
				updatedAtDate = list.get(0).getUpdatedAt();
				lastDate = list.get(list.size() - 1).getUpdatedAt();
			}

		} else {
			SharedPreferences shPref = getActivity().getSharedPreferences(
					"global_settings", Context.MODE_PRIVATE);
			if (shPref.getLong("eventsLatestTime", 0) != 0)

			{
				// The saved newest time is moved two minutes earlier, so a stored 12:00:00 is sent
				// as 11:58:00. Events updated in that window are requested again.
				updatedAtDate = new Date(shPref.getLong("eventsLatestTime", 0));
				cal.setTime(updatedAtDate);
				cal.add(java.util.Calendar.MINUTE, -2);
				updatedAtDate = cal.getTime();

			}
			if (shPref.getLong("eventsLastTime", 0) != 0)

			{
				// Sent as stored: moved earlier, it would skip the events just older than the
				// oldest shown.
				lastDate = new Date(shPref.getLong("eventsLastTime", 0));
			}
			
		}

		params.put("type", "events");
		params.put("userEmail", currentUser.getEmail());

		// Server flag 1 asks for rows newer than updatedAt; server flag 0 is sent when no newest
		// time is known. Flag 0 maps the same way as flag 1 but also opens the progress dialog.
		if (flag == 1) {
			if (updatedAtDate != null) {
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			} else {
				params.put("flag", 0);
			}
		} else if (flag == 2) {
			// lastDate can be null here, for example on an empty list while browsing. It is still
			// put into the map.
			params.put("updatedAt", lastDate);
			params.put("flag", 2);

		} else if (flag == 0) {
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
			if (updatedAtDate != null) {
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);

			} else {
				params.put("flag", 0);
			}
		}

		params.put("eventName", m_eventName);
		params.put("eventLocation", m_eventLocation);
		params.put("eventDate", m_eventDate);
		params.put("eventLocationList", m_eventLocationsList);
		// Clears the parameters held by the activity once they are copied into params. This
		// fragment's own m_event fields keep their values for later pulls.
		m_fragmentToActivitycallback.setEventSearchParameters(null, null, null, null);

		/**
		 * CLOUD CALL
		 */

		if (!conn.isConnectingToInternet()) {
			lvBrowseEvents.onRefreshComplete();
			showDialog.dismissProgressBar();
			GenericFunctions.noInternetToast(getActivity());
			// Offline: show cached events only on the initial load
			if (flag != 1 && flag != 2) {

				// Rebuilds the list from pinned events only, using the same filters the cloud call
				// would get, newest updatedAt first and capped at 1000 rows.
				ParseQuery<ParseObject> query = ParseQuery.getQuery("events");
				query.addDescendingOrder("updatedAt");
				if (m_eventName != null) {
					query.whereContains("title_search", m_eventName);

				}
				if (m_eventLocation != null) {

					query.whereContains("location_search", m_eventLocation);
				}
				if (m_eventDate != null) {
					query.whereEqualTo("date", m_eventDate);
				}
				if (m_eventLocationsList != null) {
					Log.e("Mlocationlist", m_eventLocationsList.toString());
					query.whereContainedIn("location_search",
							m_eventLocationsList);
				}
				query.setLimit(1000);
				query.fromLocalDatastore();
				query.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> listEvents, ParseException e) {
						showDialog.dismissProgressBar();
						if (e == null) {
							list.clear();
							for (int i = 0; i < listEvents.size(); i++) {

								// Rows whose delete field is 1 are kept in the datastore but never
								// shown.
								if (listEvents.get(i).getInt("delete") != 1) {
									list.add(listEvents.get(i));
								}

							}

							if (list.size() != 0) {
								noItemFound.setVisibility(View.INVISIBLE);
							} else
							{
								noItemFound.setVisibility(View.VISIBLE);
							}
							// The adapter is built once over list. Later loads refill that same
							// object and only notify the adapter.
							if (adapter == null) {
								adapter = new EventsRowAdapter(getActivity(),
										list);
								lvBrowseEvents.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							lvBrowseEvents.onRefreshComplete();

						} else {

							// On a query error, the empty label is shown only when nothing came
							// back. The current rows otherwise stay as they were.
							if (listEvents == null || listEvents.size() == 0) {
								noItemFound.setVisibility(View.VISIBLE);

							}
						}

					}
				});

			}

		} else {
			ParseCloud.callFunctionInBackground("returnEventData", params,
					new FunctionCallback<List<ParseObject>>() {

						@Override
						public void done(final List<ParseObject> listEvents,
								ParseException e) {
							// The user may have left this screen while the call ran.
							if (getActivity() == null) {
								showDialog.dismissProgressBar();
								return;
							}
							if (e == null) {
								if (listEvents.size() != 0) {
									try {
										// pinAll runs synchronously inside the callback. A
										// ParseException here is only printed, and the local query
										// below still runs.
										ParseObject.pinAll("events",
												listEvents);
										if (browse == 1) {
											// The first result's updatedAt is saved as the newest
											// time, which assumes the server returns newest first.
											// These times are written only while browsing but read
											// only during a search.
											if (flag == 0 || flag == 1) {

												// get shared preferences
												SharedPreferences shPref = getActivity()
														.getSharedPreferences(
																"global_settings",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = shPref.edit();
												// write data
												editor.putLong(
														"eventsLatestTime",
														listEvents.get(0).getUpdatedAt().getTime());
												editor.commit();
											}
											// The last result's updatedAt becomes the oldest time,
											// used as the cursor for flag 2 during a search.
											if (flag == 0 || flag == 2) {

												// get shared preferences
												SharedPreferences shPref = getActivity()
														.getSharedPreferences(
																"global_settings",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = shPref.edit();
												// write data
												editor.putLong(
														"eventsLastTime",
														listEvents.get(
																listEvents
																		.size() - 1)
																.getUpdatedAt()
																.getTime());
												editor.commit();
											}
										}
									} catch (ParseException e1) {
										e1.printStackTrace();
									}
								}
								// Taken before list is refilled. With 20 rows shown, a pull-up
								// sets the selection to 19, so the previous last row stays in view
								// among the older events added below it.
								final int scrollPosition = (flag == 2) ? list
										.size() - 1 : 0;
								// All pinned events matching the filters are re-read, so the
								// screen shows the whole cache and not just the rows this call
								// returned.
								ParseQuery<ParseObject> query = ParseQuery
										.getQuery("events");
								query.addDescendingOrder("updatedAt");
								if (m_eventName != null) {
									query.whereContains("title_search",
											m_eventName);

								}
								if (m_eventLocation != null) {

									query.whereContains("location_search",
											m_eventLocation);
								}
								if (m_eventDate != null) {
									query.whereEqualTo("date", m_eventDate);
								}
								if (m_eventLocationsList != null) {
									Log.e("Mlocationlist",
											m_eventLocationsList.toString());
									query.whereContainedIn("location_search",
											m_eventLocationsList);
								}
								query.setLimit(1000);
								query.fromLocalDatastore();
								query.findInBackground(new FindCallback<ParseObject>() {

									@Override
									public void done(List<ParseObject> listEvents,
											ParseException e) {
										showDialog.dismissProgressBar();
										if (e == null) {
											list.clear();
											for (int i = 0; i < listEvents
													.size(); i++) {

												if (listEvents.get(i)
														.getInt("delete") != 1) {
													list.add(listEvents.get(i));
												}

											}

											if (list.size() != 0) {
												noItemFound
														.setVisibility(View.INVISIBLE);
											} else
											{
												noItemFound
														.setVisibility(View.VISIBLE);
											}
											Log.e("Lost size", String
													.valueOf(list.size()));

											if (adapter == null) {
												adapter = new EventsRowAdapter(
														getActivity(), list);
												lvBrowseEvents
														.setAdapter(adapter);
											} else {
												adapter.notifyDataSetChanged();
											}
											// Posted so the selection runs after the list has
											// handled the data change.
											if (flag == 2) {
												lvBrowseEvents
														.post(new Runnable() {

															@Override
															public void run() {
																lvBrowseEvents
																		.getRefreshableView()
																		.setSelection(scrollPosition);
															}
														});

											}
											lvBrowseEvents
													.onRefreshComplete();

										} else {

											if (listEvents == null || listEvents.size() == 0) {
												noItemFound
														.setVisibility(View.VISIBLE);

											}
										}

									}
								});

							} else
							{
								Toast.makeText(getActivity(),
										"Something went wrong",
										Toast.LENGTH_SHORT).show();
								lvBrowseEvents.onRefreshComplete();
								showDialog.dismissProgressBar();

								// Cloud call failed: show cached events only on the initial load
								if (flag != 1 && flag != 2)

								{

									ParseQuery<ParseObject> query = ParseQuery
											.getQuery("events");
									query.addDescendingOrder("updatedAt");
									if (m_eventName != null) {
										query.whereContains("title_search",
												m_eventName);

									}
									if (m_eventLocation != null) {

										query.whereContains("location_search",
												m_eventLocation);
									}

									if (m_eventDate != null) {
										query.whereEqualTo("date", m_eventDate);
									}

									if (m_eventLocationsList != null) {
										Log.e("Mlocationlist",
												m_eventLocationsList.toString());
										query.whereContainedIn(
												"location_search",
												m_eventLocationsList);
									}
									query.setLimit(1000);
									query.fromLocalDatastore();
									query.findInBackground(new FindCallback<ParseObject>() {

										@Override
										public void done(List<ParseObject> listEvents,
												ParseException e) {
											showDialog.dismissProgressBar();
											if (e == null) {
												list.clear();
												for (int i = 0; i < listEvents
														.size(); i++) {

													if (listEvents.get(i)
															.getInt("delete") != 1) {
														list.add(listEvents
																.get(i));
													}

												}

												if (list.size() != 0) {
													noItemFound
															.setVisibility(View.INVISIBLE);
												} else
												{
													noItemFound
															.setVisibility(View.VISIBLE);
												}

												if (adapter == null) {
													adapter = new EventsRowAdapter(
															getActivity(),
															list);
													lvBrowseEvents
															.setAdapter(adapter);
												} else {
													adapter.notifyDataSetChanged();
												}
												lvBrowseEvents
														.onRefreshComplete();

											} else {

												if (listEvents == null || listEvents.size() == 0) {
													noItemFound
															.setVisibility(View.VISIBLE);

												}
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
		switch (v.getId()) {
		case R.id.btSubmitEvent:
			// Event details are cleared before the submit screen opens, whereas onItemClick sets
			// them to the chosen row before the display screen.
			m_fragmentToActivitycallback.setEventDetails(null);
			((Home) getActivity())
					.displayView(Fragments.SUBMIT_EVENTS.getValue());

			break;
		case R.id.btMyEvents:
			((Home) getActivity()).displayView(Fragments.MY_EVENTS.getValue());

			break;

		case R.id.etSearchEvents:
			((Home) getActivity())
					.displayView(Fragments.SEARCH_EVENTS.getValue());

			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions reported by the pull-to-refresh list are one higher than indexes in list, so
		// position 1 shows list.get(0).
		m_fragmentToActivitycallback.setEventDetails(list.get(position - 1));
		((Home) getActivity()).displayView(Fragments.DISPLAY_EVENTS.getValue());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked against the activity, so a host without the communicator
			// interface fails at attach time instead of during a later call.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		try {
			((Home) getActivity()).m_callback[18] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation,
			List<String> currentCity) {

	}

	@Override
	public void sendUserDetails(ParseUser userDetails) {

	}

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {

	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {
		// Stored only; nothing reloads here. The next LoadEvents sends these values, and any
		// non-null value switches browse to 0.
		m_eventName = name;
		m_eventDate = date;
		m_eventLocation = location;
		m_eventLocationsList = listLocations;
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
		// Reset on every resume, so the title is restored after returning from the submit, search
		// or display screens.
		getActivity().getActionBar().setTitle("Events");
	}

}
