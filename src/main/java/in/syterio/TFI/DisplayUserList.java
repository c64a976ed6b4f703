/*
 * Shows a pull-to-refresh list of Parse users, narrowed by search fields that the host activity
 * hands in through sendSearchParameters. onCreateView builds the view once and starts an initial
 * load; pulling down or up calls LoadUsers with flag 1 or 2. LoadUsers asks the server for one
 * page of users above or below a date boundary and pins the page into the local datastore. While
 * no search filter is set, it also saves sync times in shared preferences. It then re-reads all
 * matching users from the local datastore into the shared list and builds a new adapter. With no
 * connection, or after a server error, an initial load shows the local datastore alone.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.syterio.TFI.FragmentsCommunicator.ActivityToFragmentCommunicator;
import in.syterio.TFI.FragmentsCommunicator.FragmentToActivityCommunicator;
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
public class DisplayUserList extends Fragment implements OnItemClickListener,
		ActivityToFragmentCommunicator, OnClickListener {

	/**
	 * The host activity, cast in onAttach; used to get and clear search parameters and to pass on
	 * the user that was tapped.
	 */
	private FragmentToActivityCommunicator m_fragmentToActivitycallback;
	PullToRefreshListView userList;
	/**
	 * Users on screen, ordered by updatedAt with the newest first. The pull handlers read
	 * boundaries from its ends, and every adapter is built over this same list object.
	 */
	List<ParseUser> list;
	/**
	 * When non-null and non-empty, this list replaces the city and country filters with a match of
	 * city_search against any of its entries.
	 */
	List<String> m_listLocations;
	ArrayAdapter<ParseUser> adapter;
	Button btSearchUsers;
	TextView noItemFound;
	ProgressDialog pDialog;
	List<ParseObject> listAlumni;
	View rootView;
	String m_name = null;
	String m_batch = null;
	String m_company = null;
	String m_city = null;
	String m_country = null;
	String m_industry = null;
	ConnectionDetector conn;
	/**
	 * 1 means plain browsing with saved sync times. Any non-null search field sets it to 0 while a
	 * query is built. Nothing in this class sets it back to 1.
	 */
	int browse = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The retained instance keeps rootView and list across configuration changes, so the null
		// check below reuses the view instead of loading again.
		this.setRetainInstance(true);

		if (null == rootView) {

			// Parse Analytics
			Map<String, String> params = new HashMap<String, String>();
			String email = ParseUser.getCurrentUser().getEmail();
			params.put("userEmail", email);
			ParseAnalytics.trackEventInBackground("user_list", params);

			// Connectivity Check
			conn = new ConnectionDetector(getActivity());

			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_user_list, container,
					false);
			userList = (PullToRefreshListView) rootView.findViewById(R.id.userList);
			// BOTH enables pull down (flag 1, newer users) and pull up (flag 2, older users).
			userList.setMode(Mode.BOTH);
			userList.setPullLabel("Loading");
			userList.setOnRefreshListener(new OnRefreshListener2() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshView) {
					userList.setRefreshingLabel("Fetching new Users");
					// Index 0 holds the newest user because the list is sorted newest first. An
					// empty list falls back to an initial load (flag 0), which also shows the
					// progress dialog.
					if (list.size() != 0) {
						LoadUsers(list.get(0).getUpdatedAt(), 1);
					}
					else {
						list = new ArrayList<ParseUser>();
						LoadUsers(null, 0);
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					if (list.size() != 0) {
						// The last element is the oldest loaded user, the natural boundary for
						// fetching older ones.
						LoadUsers(list.get(list.size() - 1).getUpdatedAt(), 2);
					}
					else {
						list = new ArrayList<ParseUser>();
						LoadUsers(null, 0);
					}
				}
			});
			btSearchUsers = (Button) rootView.findViewById(R.id.etSearchUsers);
			btSearchUsers.setOnClickListener(this);
			noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);

			list = new ArrayList<ParseUser>();
			// Runs before the first load so that any pending search can be applied to it.
			m_fragmentToActivitycallback.getSearchParameters(1);
			LoadUsers(null, 0);
			userList.setOnItemClickListener(this);
		}
		return rootView;
	}

	/**
	 * flag 0 is the initial load and shows a progress dialog, 1 is pull down and 2 is pull up.
	 * Each flag sets the boundary and page limit of the server query; any other value adds
	 * neither. The date boundaries are worked out here from the list or from preferences.
	 */
	private void LoadUsers(final Date date, final int flag) {

		final ShowProgressDialog showDialog = new ShowProgressDialog();

		ParseQuery<ParseUser> query = ParseUser.getQuery();
		if (m_name != null) {
			browse = 0;
			// The input is lowercased and matched as a substring of name_search; the other text
			// filters below work the same way.
			query.whereContains("name_search", m_name.toLowerCase());
		}

		if (m_batch != null) {
			browse = 0;
			query.whereEqualTo("yearOfPassing", m_batch);
		}

		if (m_company != null) {
			browse = 0;
			query.whereContains("company_search", m_company.toLowerCase());
		}

		if (m_industry != null) {
			browse = 0;
			query.whereContains("industry", m_industry);
		}

		// A non-null location list turns browsing off even when it is empty. Only a non-empty list
		// replaces the city and country substring filters.
		if (m_listLocations != null) {
			browse = 0;
			if (m_listLocations.size() > 0)
				query.whereContainedIn("city_search", m_listLocations);
			else {
				if (m_city != null) {
					query.whereContains("city_search", m_city.toLowerCase());
				}

				if (m_country != null) {
					query.whereContains("country_search", m_country.toLowerCase());
				}
			}
		} else {
			if (m_city != null) {
				browse = 0;
				query.whereContains("city_search", m_city.toLowerCase());
			}

			if (m_country != null) {
				browse = 0;
				query.whereContains("country_search", m_country.toLowerCase());
			}
		}

		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
		Date updatedAtDate = null;
		Date lastDate = null;
		// While searching, boundaries come from the loaded list: the newest updatedAt for pull
		// down and the oldest for pull up. While browsing, they come from the times saved by
		// earlier loads.
		if(browse == 0) {
			if(list.size() > 0) {
				updatedAtDate = list.get(0).getUpdatedAt();
				lastDate = list.get(list.size() - 1).getUpdatedAt();
			}
		}
		else {
			// A stored 0 means no time has been saved yet, so no lower boundary is set.
			if (shPref.getLong("userLatestTime", 0) != 0) {
				updatedAtDate = new Date(shPref.getLong("userLatestTime", 0));
				cal.setTime(updatedAtDate);
				// Moves the boundary back two minutes. For example, a saved 10:00:00 UTC queries
				// updatedAt > 09:58:00, so users updated in that window are fetched again.
				cal.add(GregorianCalendar.MINUTE, -2);
				updatedAtDate = cal.getTime();
			}

			if (shPref.getLong("userLastTime", 0) != 0) {
				// Unshifted: the next pull up fetches users updated before the oldest loaded one.
				lastDate = new Date(shPref.getLong("userLastTime", 0));
			}

		}

		// Passes null for all seven search parameters to the activity once the filters have been
		// copied into the query.
		m_fragmentToActivitycallback.setSearchParameters(null, null, null, null, null, null, null);
		if (flag == 1) // pull down to refresh
		{
			// With no boundary, only the newest 20 users are fetched.
			if (updatedAtDate != null) {
				query.whereGreaterThan("updatedAt", updatedAtDate);
			} else
				query.setLimit(20);
		} else if (flag == 2) // pull up to refresh
		{
			query.whereLessThan("updatedAt", lastDate);
			query.setLimit(20);
		} else { // initial loading
			if (flag == 0) {
				showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
				if (updatedAtDate != null) {
					query.whereGreaterThan("updatedAt", updatedAtDate);
				} else
					query.setLimit(20);
			}

		}
		// Newest first, so a limit of 20 keeps the newest page for flags 0 and 1. For flag 2 it
		// keeps the 20 users just older than the boundary.
		query.addDescendingOrder("updatedAt");
		// Offline, a pull refresh only stops its animation. An initial load instead shows whatever
		// matching users are pinned locally.
		if (!conn.isConnectingToInternet()) {
			GenericFunctions.noInternetToast(getActivity());
			userList.onRefreshComplete();
			showDialog.dismissProgressBar();
			if (flag != 1 && flag != 2) {
				// Rebuilds the same filter chain on a new query, because this one reads from the
				// local datastore and has no date boundary or page limit.
				ParseQuery<ParseUser> query1 = ParseUser.getQuery();
				if (m_name != null) {
					browse = 0;
					query1.whereContains("name_search", m_name.toLowerCase());
				}

				if (m_batch != null) {
					browse = 0;
					query1.whereEqualTo("yearOfPassing", m_batch);
				}

				if (m_company != null) {
					browse = 0;
					query1.whereContains("company_search", m_company.toLowerCase());
				}

				if (m_industry != null) {
					browse = 0;
					query1.whereContains("industry", m_industry);
				}

				if (m_listLocations != null) {
					browse = 0;
					if (m_listLocations.size() > 0)
						query1.whereContainedIn("city_search", m_listLocations);
					else {
						if (m_city != null) {
							query1.whereContains("city_search", m_city.toLowerCase());
						}

						if (m_country != null) {
							query1.whereContains("country_search",
									m_country.toLowerCase());
						}
					}
				} else {
					if (m_city != null) {
						browse = 0;
						query1.whereContains("city_search", m_city.toLowerCase());
					}

					if (m_country != null) {
						browse = 0;
						query1.whereContains("country_search",
								m_country.toLowerCase());
					}
				}

				// Rows with delete equal to 1 are excluded both here and again in the callback
				// loop.
				query1.whereNotEqualTo("delete", 1);
				query1.fromLocalDatastore();
				query1.setLimit(1000);

				query1.addDescendingOrder("updatedAt");
				// The list is emptied before the local query starts and refilled in its callback.
				list.clear();

				query1.findInBackground(new FindCallback<ParseUser>() {

					@Override
					public void done(List<ParseUser> objects, ParseException e) {
						// The fragment may be detached by the time the query returns; without an
						// activity there is no context for the adapter.
						if (getActivity() == null)
							return;
						if (e == null) {
							showDialog.dismissProgressBar();
							for (int i = 0; i < objects.size(); i++) {
								if (objects.get(i).getInt("delete") == 1)
									continue;
								list.add(objects.get(i));
							}

							// A new adapter is built over the refilled list, which also resets the
							// scroll position to the top.
							adapter = new UserListAdapter(getActivity(), list);

							userList.setAdapter(adapter);
							if (list.size() != 0)
								noItemFound.setVisibility(View.INVISIBLE);
							else
								noItemFound.setVisibility(View.VISIBLE);
							userList.onRefreshComplete();
						}
					}
				});
			}

		} else {

			query.findInBackground(new FindCallback<ParseUser>() {

				@Override
				public void done(final List<ParseUser> objects, ParseException e) {
					// Detached while the query ran: the activity, and the dialog's window with it, is gone.
					if (getActivity() == null)
						return;

					if (e == null) {
						if (objects.size() != 0) {
							try {
								// The synchronous pin stores the page locally so the local query
								// below includes it. If pinning fails, the trace is printed, the
								// sync times are skipped, and the local reload still runs.
								ParseUser.pinAll(objects);
								if (browse == 1) {
									// Saving sync times in sharedPreferences
									if ((flag == 0) || (flag == 1)) {
										SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
										Editor editor = shPref.edit();
										// Element 0 comes first in the newest-updated-first order.
										// Its updatedAt becomes the lower bound for the next pull
										// down.
										editor.putLong("userLatestTime", objects.get(0).getUpdatedAt().getTime());
										editor.commit();
									}

									if ((flag == 0) || (flag == 2)) {
										SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Context.MODE_PRIVATE);
										Editor editor = shPref.edit();
										// The last element is the oldest in the page; its
										// updatedAt becomes the upper bound for the next pull up.
										editor.putLong("userLastTime", objects.get(objects.size() - 1).getUpdatedAt().getTime());
										editor.commit();
									}
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}

						// Read before the list is refilled. For example, with 20 users loaded, a
						// pull up keeps index 19, so the view returns to the last row that was
						// visible.
						final int scrollPosition;
						if (flag == 2) {
							scrollPosition = list.size() - 1;
						} else
							scrollPosition = 0;
						// Reads every matching pinned user, up to 1000, not just the fetched page.
						// The list therefore shows the whole local set, including pages from
						// earlier loads.
						ParseQuery<ParseUser> query = ParseUser.getQuery();
						if (m_name != null) {
							browse = 0;
							query.whereContains("name_search", m_name.toLowerCase());
						}

						if (m_batch != null) {
							browse = 0;
							query.whereEqualTo("yearOfPassing", m_batch);
						}

						if (m_company != null) {
							browse = 0;
							query.whereContains("company_search", m_company.toLowerCase());
						}

						if (m_industry != null) {
							browse = 0;
							query.whereContains("industry", m_industry);
						}

						if (m_listLocations != null) {
							browse = 0;
							if (m_listLocations.size() > 0)
								query.whereContainedIn("city_search", m_listLocations);
							else {
								if (m_city != null) {
									query.whereContains("city_search", m_city.toLowerCase());
								}

								if (m_country != null) {
									query.whereContains("country_search", m_country.toLowerCase());
								}
							}
						} else {
							if (m_city != null) {
								browse = 0;
								query.whereContains("city_search", m_city.toLowerCase());
							}

							if (m_country != null) {
								browse = 0;
								query.whereContains("country_search", m_country.toLowerCase());
							}
						}

						query.whereNotEqualTo("delete", 1);
						query.fromLocalDatastore();
						query.setLimit(1000);

						query.addDescendingOrder("updatedAt");

						query.findInBackground(new FindCallback<ParseUser>() {

							@Override
							public void done(List<ParseUser> objects,
									ParseException e) {
								if (getActivity() == null)
									return;
								if (e == null) {
									showDialog.dismissProgressBar();
									// Emptied here, not before the query: the shown adapter reads this list.
									list.clear();
									for (int i = 0; i < objects.size(); i++) {
										if (objects.get(i).getInt("delete") == 1)
											continue;
										list.add(objects.get(i));
									}

									adapter = new UserListAdapter(getActivity(), list);

									userList.setAdapter(adapter);
									// Posted so the selection is applied after the list view has
									// taken in the new adapter.
									if (flag == 2)
										userList.post(new Runnable()
										{
											@Override
											public void run()
											{
												userList.getRefreshableView().setSelection(scrollPosition);
											}
										});
									if (list.size() != 0)
										noItemFound.setVisibility(View.INVISIBLE);
									else
										noItemFound.setVisibility(View.VISIBLE);
									userList.onRefreshComplete();
								}
							}
						});

					} else {
						// On a server error, pull refreshes just stop. An initial load falls back
						// to the local datastore, as in the offline branch.
						Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
						userList.onRefreshComplete();
						showDialog.dismissProgressBar();
						if (flag != 1 && flag != 2) {
							ParseQuery<ParseUser> query1 = ParseUser.getQuery();
							if (m_name != null) {
								browse = 0;
								query1.whereContains("name_search", m_name.toLowerCase());
							}

							if (m_batch != null) {
								browse = 0;
								query1.whereEqualTo("yearOfPassing", m_batch);
							}

							if (m_company != null) {
								browse = 0;
								query1.whereContains("company_search", m_company.toLowerCase());
							}

							if (m_industry != null) {
								browse = 0;
								query1.whereContains("industry", m_industry);
							}

							if (m_listLocations != null) {
								browse = 0;
								if (m_listLocations.size() > 0)
									query1.whereContainedIn("city_search", m_listLocations);
								else {
									if (m_city != null) {
										query1.whereContains("city_search", m_city.toLowerCase());
									}

									if (m_country != null) {
										query1.whereContains("country_search", m_country.toLowerCase());
									}
								}
							} else {
								if (m_city != null) {
									browse = 0;
									query1.whereContains("city_search", m_city.toLowerCase());
								}

								if (m_country != null) {
									browse = 0;
									query1.whereContains("country_search", m_country.toLowerCase());
								}
							}

							query1.whereNotEqualTo("delete", 1);
							query1.fromLocalDatastore();
							query1.setLimit(1000);

							query1.addDescendingOrder("updatedAt");
							list.clear();

							query1.findInBackground(new FindCallback<ParseUser>() {

								@Override
								public void done(List<ParseUser> objects,
										ParseException e) {
									if (getActivity() == null)
										return;
									if (e == null) {
										showDialog.dismissProgressBar();
										for (int i = 0; i < objects.size(); i++) {
											if (objects.get(i).getInt("delete") == 1)
												continue;
											list.add(objects.get(i));
										}

										adapter = new UserListAdapter(getActivity(), list);

										userList.setAdapter(adapter);
										if (list.size() != 0)
											noItemFound.setVisibility(View.INVISIBLE);
										else
											noItemFound.setVisibility(View.VISIBLE);
										userList.onRefreshComplete();
									}
								}
							});
						}
					}
				}
			});
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list view's positions are one higher than the indices of list, so tapping position 1
		// opens list.get(0). The cast to Home fails if the host is another activity.
		m_fragmentToActivitycallback.setUserDetails(list.get(position-1));
		((Home) getActivity()).displayView(Fragments.DETAIL_USER_PROFILE.getValue());
	}

	/**
	 * A null argument means no filter for that field. The values take effect on the next LoadUsers
	 * call.
	 */
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String industry,
			List<String> m_listLocations) {
		m_name = name;
		m_batch = batch;
		m_country = country;
		m_city = city;
		m_company = company;
		m_industry = industry;
		// The parameter has the same name as the field, so the field is reached through this.
		this.m_listLocations = m_listLocations;
	}

	/**
	 * Left empty; this fragment only uses the user search parameters from the activity-to-fragment
	 * interface.
	 */
	@Override
	public void sendUserDetails(ParseUser userDetails) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast throws ClassCastException if the activity lacks the interface, and it is
			// rethrown with a clearer message.
			m_fragmentToActivitycallback = (FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		try {
			// define the listener of the activity
			((Home) getActivity()).m_callback[1] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

	/**
	 * Job, news, discussion, achievement and event callbacks are empty; this fragment lists users
	 * only.
	 */
	@Override
	public void sendJobSearchParameters(String location, String company, String industry,
			List<String> m_listLocations) {

	}

	@Override
	public void sendJobDetails(ParseObject jobDetails) {

	}
	
	@Override
	public void sendNewsDetails(ParseObject newsDetails) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject discussDetails) {
		
	}

	@Override
	public void sendAchievementDetails(ParseObject achieveDetails) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored when the user returns from another
		// screen.
		getActivity().getActionBar().setTitle(getString(R.string.alumni_name));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// The search button opens the find-people screen instead of filtering here; results
			// come back through sendSearchParameters.
			case R.id.etSearchUsers :
				((Home) getActivity()).displayView(Fragments.FIND_PEOPLE.getValue());
				break;
		}
	}

	@Override
	public void sendEventSearchParameters(String name, String location, String date,
			List<String> m_listLocations) {

	}

	@Override
	public void sendEventDetails(ParseObject eventDetails) {

	}
}
