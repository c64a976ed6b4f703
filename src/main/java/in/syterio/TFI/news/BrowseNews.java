/*
 * Shows news items in a pull-to-refresh list inside a retained fragment, fetched through the
 * "returnEventData" cloud function and kept in the Parse local datastore. Every load goes through
 * LoadNews with a flag: 0 for the first load, 1 for a pull down asking for newer items, and 2 for
 * a pull up asking for older ones. Fetched items are pinned locally, and the newest and oldest
 * update times are saved in the "global_settings" preferences as bounds for later requests. The
 * shown list is then rebuilt from the local datastore. Tapping a row hands the item to the host
 * activity and opens the detail screen, while the button opens the news submission screen.
 */
package in.syterio.TFI.news;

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
import android.widget.Button;
import android.widget.ListView;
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
public class BrowseNews extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener, View.OnClickListener 
{
	View rootView;
	PullToRefreshListView lvNews;
	/**
	 * Items currently shown. The adapter holds this same instance, so every reload clears and
	 * refills it in place rather than replacing it.
	 */
	List<ParseObject> list;
	NewsRowAdapter adapter;
	ConnectionDetector conn;
	TextView noItemFound;
	Button btSubmitNews;
	/**
	 * Set in onAttach, which runs before any row can be tapped, and used by onItemClick to pass
	 * the chosen item to the host.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// With the instance retained and the view kept in rootView, the setup below and the
		// initial load run once per fragment instance, not on every view recreation.
		setRetainInstance(true);
		
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
			conn = new ConnectionDetector(getActivity());
			
			lvNews = (PullToRefreshListView) rootView.findViewById(R.id.lvNews);
			btSubmitNews = (Button) rootView.findViewById(R.id.btSubmitNews);
			btSubmitNews.setOnClickListener(this);
			noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);
			noItemFound.setVisibility(View.INVISIBLE);
			// BOTH enables pulling from either end: the top triggers onPullDownToRefresh and the
			// bottom triggers onPullUpToRefresh.
			lvNews.setMode(PullToRefreshBase.Mode.BOTH);
			lvNews.setPullLabel("Loading");
			lvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() 
			{
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
				{
					lvNews.setRefreshingLabel("Fetching new news");
					// Pulls also load when no item is loaded yet. Pull up passes the oldest loaded
					// item's creation time, or none; the stored oldest bound is what gets sent.
					LoadNews(null, 1);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
				{
					LoadNews(list.size() != 0 ? list.get(list.size() - 1).getCreatedAt() : null, 2);
				}
			});
			
			// The list must exist before LoadNews runs, because every load callback clears and
			// refills it.
			list = new ArrayList<ParseObject>();
			LoadNews(null, 0);
			lvNews.setOnItemClickListener(this);
		}
		return rootView;
	}
	
	private void LoadNews(Date date, final int flag) 
	{
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		final ShowProgressDialog showDialog = new ShowProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		ParseUser currentUser = ParseUser.getCurrentUser();
		// Getting latest and last updated time
		SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE);
		Date latestDate = null, lastDate = null;
		// The stored newest bound is moved back two minutes before use. For example, a stored time
		// of 10:00:00 is sent as 09:58:00, so items updated just before that stamp are requested
		// again. The oldest bound is sent as stored, so the older page starts right below it.
		if (shPref.getLong("newsLatestTime", 0) != 0) 
		{
			latestDate = new Date(shPref.getLong("newsLatestTime", 0));
			cal.setTime(latestDate);
			cal.add(Calendar.MINUTE, -2);
			latestDate = cal.getTime();
		}
		if (shPref.getLong("newsLastTime", 0) != 0) 
		{
			lastDate = new Date(shPref.getLong("newsLastTime", 0));
		}

		// The cloud function receives a "flag" value separate from the method's flag. For the
		// first load and pull down it is 1 with an updatedAt bound when a newest time is stored,
		// and 0 with no bound otherwise.
		params.put("type", "news");
		params.put("userEmail", currentUser.getEmail());
		if (flag == 1) // Pull down to refresh i.e fetch new data
		{
			if (latestDate != null) 
			{
				params.put("updatedAt", latestDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		} 
		else if (flag == 2) // Pull up to refresh i.e load old data
		{
			// Pull up always sends flag 2. Its updatedAt is null when no oldest bound has been
			// saved yet.
			params.put("updatedAt", lastDate);
			params.put("flag", 2);
		} 
		else if (flag == 0) // Initial load
		{
			// Only the first load shows the progress dialog. Every completion path still calls
			// dismissProgressBar, so pulls also reach it.
			showDialog.showProgressBar( getActivity(), "Getting results. Please wait!");
			if (latestDate != null) 
			{
				params.put("updatedAt", latestDate);
				params.put("flag", 1);
			}
			else
				params.put("flag", 0);
		}

		// When offline, the dialog and the pull are ended at once. Only the first load then falls
		// back to items already pinned locally; an offline pull changes nothing.
		if (!conn.isConnectingToInternet())
		{
			showDialog.dismissProgressBar();
			lvNews.onRefreshComplete();
			GenericFunctions.noInternetToast(getActivity());
			
			if (flag != 1 && flag != 2) 
			{
				// Reads pinned items newest-updated first, at most 1000. Only those whose delete
				// field is exactly 1 are left out of the shown list.
				ParseQuery<ParseObject> query = ParseQuery.getQuery("news");
				query.addDescendingOrder("updatedAt");
				query.setLimit(1000);
				query.fromLocalDatastore();
				query.findInBackground(new FindCallback<ParseObject>() 
				{
					@Override
					public void done(List<ParseObject> listNews, ParseException e) 
					{
						showDialog.dismissProgressBar();
						if ( e == null )
						{
							Log.e("List from local data store", "Size="+listNews.size());
							list.clear();
							for ( int i=0; i<listNews.size(); i++ )
							{
								if ( listNews.get(i).getInt("delete") != 1 )
								{
									list.add( listNews.get(i) );
								}
							}
							
							if ( list.size() != 0 )
							{
								noItemFound.setVisibility(View.INVISIBLE);
							}
							else
							{
								noItemFound.setVisibility(View.VISIBLE);
							}
							// The adapter is created on the first successful read and is only
							// notified afterwards.
							if (adapter == null) 
							{
								adapter = new NewsRowAdapter(getActivity(), list);
								lvNews.setAdapter(adapter);
							} 
							else
							{
								adapter.notifyDataSetChanged();
							}
							lvNews.onRefreshComplete();
						}
						else
						{
							if (list.size() == 0) 
							{
								noItemFound.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		}
		else
		{
			ParseCloud.callFunctionInBackground("returnEventData", params, new FunctionCallback<List<ParseObject>>() 
			{
				@Override
				public void done(final List<ParseObject> listNews, ParseException e) 
				{
					// The fragment has left its activity: only the dialog and the pull are ended.
					if (getActivity() == null)
					{
						showDialog.dismissProgressBar();
						lvNews.onRefreshComplete();
						return;
					}
					// Save the list pinned
					if ( e == null )
					{
						// An empty reply skips pinning and both bound updates, but the list is
						// still rebuilt from the local store below.
						if (listNews.size() != 0) 
						{
							try 
							{
								// pinAll runs synchronously before the bounds are written. If it
								// throws, neither stored time moves, so the next request asks for
								// the same range again.
								ParseObject.pinAll("news", listNews);
								if (flag == 0 || flag == 1) 
								{
									SharedPreferences.Editor editor = getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE).edit();
									// The first element's updatedAt becomes the newest bound and
									// the last element's the oldest, treating the reply as ordered
									// newest first. The first load sets both bounds; each pull
									// sets only its own.
									editor.putLong("newsLatestTime", listNews.get(0).getUpdatedAt().getTime());
									editor.commit();
								}
								if (flag == 0 || flag == 2) 
								{
									SharedPreferences.Editor editor = getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE).edit();
									editor.putLong("newsLastTime", listNews.get(listNews.size() - 1).getUpdatedAt().getTime());
									editor.commit();
								}
							} 
							catch (ParseException e1) 
							{
								e1.printStackTrace();
							}
						}
						
						// For a pull up, the index of the last item shown before the reload is
						// kept. For example, with 20 items loaded, scrollPos is 19, so after the
						// older items are appended the view stays at the old end of the list
						// instead of jumping to the top.
						int scrollPosition = 0;
						final int scrollPos;
						if ( flag == 2 )
						{
							scrollPosition = (list.size()-1);
						}
						scrollPos = scrollPosition;
						// The whole shown list is rebuilt from the local store rather than by
						// merging the reply, so newly pinned items and older ones appear in one
						// updatedAt order.
						ParseQuery<ParseObject> query = ParseQuery.getQuery("news");
						query.addDescendingOrder("updatedAt");
						query.setLimit(1000);
						query.fromLocalDatastore();
						query.findInBackground(new FindCallback<ParseObject>() 
						{
							@Override
							public void done(List<ParseObject> listNews, ParseException e) 
							{
								showDialog.dismissProgressBar();
								if ( e == null )
								{
									Log.e("List from local data store", "Size="+listNews.size());
									list.clear();
									for ( int i=0; i<listNews.size(); i++ )
									{
										if ( listNews.get(i).getInt("delete") != 1 )
										{
											list.add( listNews.get(i) );
										}
									}
									
									if ( list.size() != 0 )
									{
										noItemFound.setVisibility(View.INVISIBLE);
									}
									else
									{
										noItemFound.setVisibility(View.VISIBLE);
									}
									if (adapter == null) 
									{
										adapter = new NewsRowAdapter(getActivity(), list);
										lvNews.setAdapter(adapter);
									} 
									else 
									{
										adapter.notifyDataSetChanged();
									}
									if ( flag == 2 )
									{
										// The selection is posted so that it runs after the list
										// view has taken in the adapter's new data.
										lvNews.post(new Runnable()
										{
									        @Override
									        public void run() 
									        {
									        	lvNews.getRefreshableView().setSelection(scrollPos);			        
									        }
									    });
									}
									lvNews.onRefreshComplete();
								}
								else
								{
									if (list.size() == 0) 
									{
										noItemFound.setVisibility(View.VISIBLE);
									}
									lvNews.onRefreshComplete();
									// The toast is shown only when the local read fails; the
									// network part has already succeeded at this point.
									Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					else
					{
						// On a cloud error, the dialog and the pull end with a toast. As in the
						// offline case, only the first load falls back to the pinned items.
						showDialog.dismissProgressBar();
						Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_SHORT).show();
						lvNews.onRefreshComplete();
						if (flag != 1 && flag != 2) 
						{
							ParseQuery<ParseObject> query = ParseQuery.getQuery("news");
							query.addDescendingOrder("updatedAt");
							query.setLimit(1000);
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>() 
							{
								@Override
								public void done(List<ParseObject> listNews, ParseException e) 
								{
									showDialog.dismissProgressBar();
									if ( e == null )
									{
										Log.e("List from local data store", "Size="+listNews.size());
										list.clear();
										for ( int i=0; i<listNews.size(); i++ )
										{
											if ( listNews.get(i).getInt("delete") != 1 )
											{
												list.add( listNews.get(i) );
											}
										}
										
										if ( list.size() != 0 )
										{
											noItemFound.setVisibility(View.INVISIBLE);
										}
										else
										{
											noItemFound.setVisibility(View.VISIBLE);
										}
										if (adapter == null) 
										{
											adapter = new NewsRowAdapter(getActivity(), list);
											lvNews.setAdapter(adapter);
										} 
										else
										{
											adapter.notifyDataSetChanged();
										}
										lvNews.onRefreshComplete();
									}
									else
									{
										if (list.size() == 0) 
										{
											noItemFound.setVisibility(View.VISIBLE);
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

	/**
	 * This fragment ignores the search and detail messages it must accept as an
	 * ActivityToFragmentCommunicator, so these methods stay empty.
	 */
	@Override
	public void sendSearchParameters(String name, String batch, String country, String city, String company, String higherEducation, List<String> currentCity) {
		
	}

	@Override
	public void sendEventSearchParameters(String name, String location, String date, List<String> listLocations) {
		
	}

	@Override
	public void sendJobSearchParameters(String location, String company, String industry, List<String> listLocations) {
		
	}
	
	@Override
	public void onClick(View v) 
	{
		// The submit button is the only view that registers this listener, so it is the only case
		// handled.
		switch( v.getId() )
		{
			case R.id.btSubmitNews:
				((Home)getActivity()).displayView(Fragments.SUBMIT_NEWS.getValue());
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
	{
		// The list view's position runs one ahead of the index into list, so a tap at position 1
		// opens list.get(0).
		m_fragmentToActivitycallback.setNewsDetails(list.get(position-1));
		((Home)getActivity()).displayView(Fragments.DETAIL_NEWS.getValue());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The title is set on every resume, so it is restored after returning from the detail or
		// submit screen.
		getActivity().getActionBar().setTitle("News");
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
		try 
        {
        	// If the host does not implement the communicator interface, the cast fails and the
        	// fragment cannot attach.
        	m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
        }
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
        }
		// This fragment stores itself at index 9 of the host's m_callback array. The cast requires
		// the host to be Home, and a non-Home host raises the exception below.
		try 
        {
			((Home)getActivity()).m_callback[9] = this;
        }
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
        }
	}
	
	@Override
	public void sendDiscussionDetails(ParseObject details) {
	
	}
	
	@Override
	public void sendEventDetails(ParseObject details) {
		
	}

	@Override
	public void sendUserDetails(ParseUser details) {
		
	}
	@Override
	public void sendAchievementDetails(ParseObject details) {
		
	}

	@Override
	public void sendJobDetails(ParseObject details) {
		
	}

	@Override
	public void sendNewsDetails(ParseObject details) {
		
	}
}
