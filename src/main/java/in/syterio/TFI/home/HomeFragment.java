/*
 * Runs the home screen: six image tiles that switch the host Home activity to other sections, and
 * a pull-to-refresh feed of "Home" objects. LoadHomeList calls the cloud function returnHomeData,
 * pins what it returns under the label "Home", then rebuilds the whole feed from the local
 * datastore, drops entries whose linked content has delete set to 1, and shows them through
 * HomeRowAdapter. With no connection, or on a first load when items are already pinned, it reads
 * the cache first and then asks only for newer items. The activityAlive flag, set in onResume and
 * cleared in onPause, gates the UI work in the load callbacks. A user whose refetched profile has
 * delete 1 is logged out by Logout, which clears pinned data, preferences and the installation's
 * email.
 */
package in.syterio.TFI.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.beforeHome.Login;
import in.syterio.TFI.util.GenericFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class HomeFragment extends Fragment implements View.OnClickListener, FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener
{
	/**
	 * Kept across view recreation because the instance is retained, so the setup blocks in
	 * onCreateView run once per fragment instance.
	 */
	View rootView;
	ImageView ivPeople, ivNews, ivEvents, ivGroups, ivCareers, ivNewsLetter;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	PullToRefreshListView lvHomeList;
	TextView noItemFound;
	/**
	 * Backs the adapter; it is cleared and refilled in place, never replaced, so
	 * notifyDataSetChanged reaches the same list the adapter holds.
	 */
	List<ParseObject> homeList;
	/**
	 * Created on the first successful load and only notified afterwards.
	 */
	ArrayAdapter<ParseObject> adapter;
	ShowProgressDialog showDialog;
	TextView tvOpenInbox;
	/**
	 * True only between onResume and onPause; the load callbacks skip all UI work while it is
	 * false.
	 */
	Boolean activityAlive = false;
	ConnectionDetector conn ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// With the instance retained, later calls find rootView set and return the existing view
		// untouched.
		setRetainInstance(true) ;
		if (rootView == null)
		{

			final ParseUser user = ParseUser.getCurrentUser() ;
			conn = new ConnectionDetector(getActivity()) ;
			showDialog = new ShowProgressDialog() ;
			// Only when fetchProfile is 2 is the user refetched; a fetched "delete" of 1 shows a
			// toast and starts Logout, while a fetch error is ignored.
			if (GenericFunctions.fetchProfile == 2)
			{
				user.fetchInBackground(new GetCallback<ParseUser>() {

					@Override
					public void done(ParseUser fetchedUser, ParseException e)
					{

						if(e==null)
						{
							if(fetchedUser.getInt("delete")==1)
							{

								Toast.makeText(getActivity(), "User access has been restricted by the admin", Toast.LENGTH_LONG).show();			
								new Logout().execute();
							}
						}

					}
				});
			}
		}

		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_home, container, false) ;
			ivPeople = (ImageView) rootView.findViewById(R.id.ivPeople) ;
			ivNews = (ImageView) rootView.findViewById(R.id.ivDiscussion) ;
			ivEvents = (ImageView) rootView.findViewById(R.id.ivEvents) ;
			ivGroups = (ImageView) rootView.findViewById(R.id.ivGroups) ;
			ivCareers = (ImageView) rootView.findViewById(R.id.ivCareers) ;
			ivNewsLetter = (ImageView) rootView.findViewById(R.id.ivNewsLetter) ;
			noItemFound = (TextView) rootView.findViewById(R.id.noItemFound) ;
			lvHomeList = (PullToRefreshListView) rootView.findViewById(R.id.homeList) ;
			ivPeople.setOnClickListener(this) ;
			ivNews.setOnClickListener(this) ;
			ivEvents.setOnClickListener(this) ;
			ivGroups.setOnClickListener(this) ;
			ivCareers.setOnClickListener(this) ;
			ivNewsLetter.setOnClickListener(this) ;
			// Pulling down asks for items newer than the newest shown, pulling up for items older
			// than the oldest shown.
			lvHomeList.setMode(PullToRefreshBase.Mode.BOTH);
			lvHomeList.setPullLabel("Loading");
			lvHomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
			{

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					lvHomeList.setRefreshingLabel("Fetching new data");
					if(homeList.size()!=0){
						// The list is sorted newest first, so item 0 is the newest; for flag 1
						// LoadHomeList does not use this date and takes the newest pinned
						// updatedAt instead.
						LoadHomeList(homeList.get(0).getUpdatedAt(), 1) ;
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					if(homeList.size()!=0){
						// The last item is the oldest shown; its updatedAt is sent as the cutoff
						// with flag 2.
						LoadHomeList(homeList.get(homeList.size()-1).getUpdatedAt(), 2) ;
					}

				}
			});
			lvHomeList.setOnItemClickListener(this) ;
			// Must exist before the first load, because the load callbacks clear and fill it.
			homeList   = new ArrayList<ParseObject>() ;
			LoadHomeList(null, 0) ;
		}
		return rootView ;

	}

	/**
	 * Flag 0 is the first load, 1 fetches newer items and 2 fetches older ones before date; each
	 * path ends by redrawing homeList from the locally pinned "Home" objects.
	 */
	private void LoadHomeList(Date date, final int flag)
	{
		//Getting last updated at date from the locally pinned data
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Home") ;
		query.addDescendingOrder("updatedAt");
		query.setLimit(1);
		// A find on the local datastore runs synchronously here, before any network work.
		query.fromLocalDatastore();
		List<ParseObject> homeObject = null;
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		try {
			
			homeObject = query.find();
		} catch (ParseException e1) {
			
			e1.printStackTrace();
		}
		final HashMap<String, Object> params = new HashMap<String, Object>() ;
		final ParseUser currentUser = ParseUser.getCurrentUser();
		Date updatedAtDate = null ;
		if(homeObject.size()!=0){
			// The cutoff is two minutes before the newest pinned item: a newest updatedAt of 10:05
			// sends 10:03, so items updated in those two minutes are requested again.
			cal.setTime(homeObject.get(0).getUpdatedAt());
			cal.add(Calendar.MINUTE, -2);
			updatedAtDate = cal.getTime();
		}
		params.put("userEmail",currentUser.getEmail());
		if(date!=null)
		{
			cal.setTime(date);
			date = cal.getTime();
		}

		// Flag 1 sends the cutoff when something is pinned, and flag 0 with no updatedAt when the
		// cache is empty.
		if (flag == 1)
		{
			if(updatedAtDate!=null){
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else{
				params.put("flag", 0);

			}
		}
		else if (flag == 2)
		{
			// Sends the oldest shown item's date so the function can return entries before it.
			params.put("updatedAt", date);
			params.put("flag", 2);
		}
		else if(flag == 0){
			
			// Only the first load opens the dialog; the later callbacks dismiss it.
			showDialog.showProgressBar(getActivity(), "Getting results. Please wait!") ;
			if(updatedAtDate!=null){
				params.put("updatedAt", updatedAtDate);
				params.put("flag", 1);
			}
			else{
				params.put("flag", 0);
			}
				
		}
		
		// The cloud call is made only when online and either this is a refresh or nothing is
		// pinned; a first load with a filled cache takes the else branch, which draws the cache
		// and then chains a flag-1 load.
		if(conn.isConnectingToInternet() && (flag!=0 || updatedAtDate==null)){
			
			ParseCloud.callFunctionInBackground("returnHomeData", params, new FunctionCallback<List<ParseObject>>()
					{

				@Override
				public void done(List<ParseObject> listHomeEvents, final ParseException e)
				{
					if( activityAlive ){
						if (e == null)
						{

							if (listHomeEvents.size() != 0)
							{

								try
								{

									// Pinning under "Home" lets the cache query below return these
									// items along with the earlier ones.
									ParseObject.pinAll("Home", listHomeEvents) ;
								}
								catch (ParseException e1)
								{

									Log.e("Exception", e1.getMessage());
									e1.printStackTrace() ;
								}

							}

							// For flag 2 the list keeps its place: with 20 items shown,
							// scrollPosition is 19, the old last row, once older rows are appended
							// below it.
							int temp = 0 ;
							if (flag == 2)
							{

								temp = homeList.size()-1 ;
							}
							final int scrollPosition = temp ;

							// The whole feed is rebuilt from the cache instead of merged with the
							// response, up to 1000 items, and it includes the linked objects so
							// their fields can be read.
							final ParseQuery<ParseObject> query = ParseQuery.getQuery("Home") ;
							query.addDescendingOrder("updatedAt") ;
							query.include("achievement") ;
							query.include("event") ;
							query.include("news") ;
							query.include("user") ;
							query.setLimit(1000) ;
							query.fromLocalDatastore();
							query.findInBackground(new FindCallback<ParseObject>()
							{

								@Override
								public void done(final List<ParseObject> listHomeEvents,  ParseException e)
								{

									if (e != null)
									{

										Log.e("Errrrror", e.getMessage());

									}
									Log.e("home", listHomeEvents.toString()) ;

									Log.e("Hello", listHomeEvents.size() + "") ;

									showDialog.dismissProgressBar();
									if (e == null)
									{
										homeList.clear() ;
										for(int x= 0;x<listHomeEvents.size();x++){
											// Each entry's "type" string names the pointer field
											// that holds its content; type "news" reads
											// getParseObject("news").getInt("delete"), and a value
											// of 1 drops the entry.
											if (listHomeEvents.get(x).getParseObject(listHomeEvents.get(x).getString("type")).getInt("delete") != 1)
											{

												homeList.add(listHomeEvents.get(x));

											}
										}
										
										if(homeList.size() !=0){

											noItemFound.setVisibility(View.INVISIBLE);
										}
										else{

											noItemFound.setVisibility(View.VISIBLE) ;
										}



										if (adapter==null)
										{
											adapter = new HomeRowAdapter(getActivity(), homeList);
											lvHomeList.setAdapter(adapter) ;
											
										}
										else
										{

											adapter.notifyDataSetChanged() ;
										}
										if (flag == 2)
										{
											
											// Posting defers setSelection until the list has laid
											// out the new rows.
											lvHomeList.post(new Runnable() {
												
												@Override
												public void run() {
													lvHomeList.getRefreshableView().setSelection(scrollPosition);
												}
											});

										}
										lvHomeList.onRefreshComplete();
									}

									else
									{

										if (listHomeEvents.size() == 0)
										{

											noItemFound.setVisibility(View.VISIBLE) ;
										}
									}

								}
							}) ;
						}

						else
						{


							Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_LONG).show() ;
							lvHomeList.onRefreshComplete();
							if(flag  == 1 || flag == 2){
								// A first load from the cache waits for this call with its dialog
								// open and its pinned items not yet drawn; it shows them now.
								showDialog.dismissProgressBar();
								if (adapter==null)
								{
									adapter = new HomeRowAdapter(getActivity(), homeList);
									lvHomeList.setAdapter(adapter) ;
								}
								else
								{
									adapter.notifyDataSetChanged() ;
								}
							}
							else{
								// A failed flag-0 call happens only when nothing was pinned;
								// re-reading the cache still resets the list and the empty-state
								// text.
								ParseQuery<ParseObject> query = ParseQuery.getQuery("Home") ;
								query.addDescendingOrder("updatedAt") ;
								query.include("achievement") ;
								query.include("event") ;
								query.include("news") ;
								query.include("user") ;
								query.setLimit(1000) ;
								query.fromLocalDatastore();
								query.findInBackground(new FindCallback<ParseObject>()
								{

									@Override
									public void done(final List<ParseObject> listHomeEvents,  ParseException e)
									{
										if(activityAlive){
											if (e != null)
											{

												Log.e("Errrrror", e.getMessage());

											}



											Log.e("Hello", listHomeEvents.size() + "") ;

											showDialog.dismissProgressBar();
											if (e == null)
											{
												homeList.clear() ;
												for(int x= 0;x<listHomeEvents.size();x++){
													if (listHomeEvents.get(x).getParseObject(listHomeEvents.get(x).getString("type")).getInt("delete") != 1)
													{

														homeList.add(listHomeEvents.get(x));

													}
												}
												if(homeList.size() !=0){

													noItemFound.setVisibility(View.INVISIBLE);
												}
												else{

													noItemFound.setVisibility(View.VISIBLE) ;
												}



												if (adapter==null)
												{
													adapter = new HomeRowAdapter(getActivity(), homeList);
													lvHomeList.setAdapter(adapter) ;
												}
												else
												{
													adapter.notifyDataSetChanged() ;
												}

												lvHomeList.onRefreshComplete();
											}

											else
											{

												if (listHomeEvents.size() == 0)
												{

													noItemFound.setVisibility(View.VISIBLE) ;
												}
											}
										}
									}
								}) ;
							}

						}
					}
				}
			});
			
			
		}
		else{
			// Reached when offline, or on a first load whose cache already holds items.
			Log.e("Hello", "Hellllllo") ;
			lvHomeList.onRefreshComplete();
			if(!conn.isConnectingToInternet())
				GenericFunctions.noInternetToast(getActivity()) ;
			// An offline refresh only completes the spinner and shows the toast.
			if( flag == 1 || flag == 2){

			}
			else{
				// A first load reads the cache in the background.
				final ParseQuery<ParseObject> query11 = ParseQuery.getQuery("Home") ;
				query11.addDescendingOrder("updatedAt") ;
				query11.include("achievement") ;
				query11.include("event") ;
				query11.include("news") ;
				query11.include("user") ;
				query11.setLimit(1000) ;
				query11.fromLocalDatastore();
				query11.findInBackground(new FindCallback<ParseObject>()
				{

					@Override
					public void done(final List<ParseObject> listHomeEvents,  ParseException e)
					{
						if( activityAlive ){
							if (e != null)
							{

								Log.e("Errrrror", e.getMessage());
							}
							if (e == null)
							{
								homeList.clear() ;
								for(int x= 0;x<listHomeEvents.size();x++){
									if (listHomeEvents.get(x).getParseObject(listHomeEvents.get(x).getString("type")).getInt("delete") != 1)
									{

										homeList.add(listHomeEvents.get(x));

									}
								}

								if(homeList.size() !=0){

									noItemFound.setVisibility(View.INVISIBLE);
								}
								else{
									noItemFound.setVisibility(View.VISIBLE) ;
								}
								// When online, the adapter is left alone here and the dialog stays
								// open; the chained flag-1 load below draws the list.
								if(!conn.isConnectingToInternet()){
									if (adapter==null)
									{
										adapter = new HomeRowAdapter(getActivity(), homeList);
										lvHomeList.setAdapter(adapter) ;
									}
									else
									{
										adapter.notifyDataSetChanged() ;
									}
									lvHomeList.onRefreshComplete();
								}

							}

							else
							{

								if (listHomeEvents.size() == 0)
								{
									noItemFound.setVisibility(View.VISIBLE) ;
								}
							}
						}
					}
				}) ;
				
				// Offline, the cached feed is all there is, so the dialog closes now; online, a
				// flag-1 load asks for items newer than the cutoff.
				if(!conn.isConnectingToInternet()){
					showDialog.dismissProgressBar() ;
					GenericFunctions.noInternetToast(getActivity()) ;
				}else{
					LoadHomeList(null, 1) ;
				}
				
			}
			

		}
		

	}

	@Override
	public void onClick(View v)
	{
		// The view id, not the field name, picks the section: R.id.ivDiscussion opens NEWS and
		// R.id.ivGroups opens DISCUSSION_BOARD.
		switch (v.getId())
		{
		case R.id.ivEvents:
			((Home)getActivity()).displayView(Fragments.EVENTS.getValue()) ;
			break ;

		case R.id.ivPeople :
			((Home)getActivity()).displayView(Fragments.DISPLAY_USER_LIST.getValue()) ;
			break ;

		case R.id.ivDiscussion :
			((Home)getActivity()).displayView(Fragments.NEWS.getValue()) ;
			break ;

		case R.id.ivGroups :
			((Home)getActivity()).displayView(Fragments.DISCUSSION_BOARD.getValue()) ;
			break ;

		case R.id.ivCareers :
			((Home)getActivity()).displayView(Fragments.JOBS.getValue()) ;
			break ;

		case R.id.ivNewsLetter :
			((Home)getActivity()).displayView(Fragments.ACHIEVEMENTS.getValue()) ;
			break ;

		default :
			break ;
		}
	}

	/**
	 * The empty ActivityToFragmentCommunicator methods here and below mean the fragment takes no
	 * data pushed from the activity.
	 */
	@Override
	public void sendSearchParameters(String name, String batch, String country, String city, String company, String higherEducation, List<String> currentCity)
	{

	}

	@Override
	public void sendEventDetails(ParseObject details)
	{

	}

	@Override
	public void sendNewsDetails(ParseObject details)
	{

	}

	@Override
	public void sendAchievementDetails(ParseObject details)
	{

	}

	@Override
	public void sendDiscussionDetails(ParseObject details)
	{

	}

	@Override
	public void onResume()
	{
		super.onResume() ;
		// Load results that arrive from now on update the UI again.
		activityAlive = true;
		this.getActivity().getActionBar().setTitle("Home") ;
	}

	@Override
	public void onPause()
	{
		super.onPause() ;
		activityAlive = false;
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement FragmentToActivityCommunicator; item clicks pass the chosen
			// content through it.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
		}

		// Registers this fragment in slot 11 of the Home activity's callback array; a host that is
		// not Home fails the cast and is rethrown with a message.
		try
		{
			((Home) getActivity()).m_callback[11] = this;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
		}

	}

	@Override
	public void sendJobSearchParameters(String location, String company, String industry, List<String> listLocations)
	{

	}

	@Override
	public void sendUserDetails(ParseUser userDetails)
	{

	}

	@Override
	public void sendJobDetails(ParseObject details)
	{

	}

	@Override
	public void sendEventSearchParameters(String name, String location, String date, List<String> listLocations)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		// List positions run one ahead of homeList, so position 1 is item 0; entries of any other
		// type do nothing on click.
		if(homeList.get(position-1).getString("type").contentEquals("event"))
		{
			m_fragmentToActivitycallback.setEventDetails(homeList.get(position - 1).getParseObject("event"));
			((Home)getActivity()).displayView(Fragments.DISPLAY_EVENTS.getValue()) ;
		} 
		else if(homeList.get(position - 1).getString("type").contentEquals("news"))
		{
			m_fragmentToActivitycallback.setNewsDetails(homeList.get(position - 1).getParseObject("news"));
			((Home)getActivity()).displayView(Fragments.DETAIL_NEWS.getValue()) ;
		}
		else if(homeList.get(position - 1).getString("type").contentEquals("achievement"))
		{
			m_fragmentToActivitycallback.setAchievementDetails(homeList.get(position - 1).getParseObject("achievement"));
			((Home)getActivity()).displayView(Fragments.DETAIL_ACHIEVEMENTS.getValue()) ;
		}

	}
	/**
	 * Order matters: onPreExecute runs on the UI thread and clears cached labels, preferences and
	 * the installation's email; doInBackground logs the user out; onPostExecute opens Login and
	 * finishes the activity.
	 */
	class Logout extends AsyncTask<String, String, String>
	{
		ShowProgressDialog dialog = new ShowProgressDialog();

		@Override
		protected void onPreExecute()
		{
			dialog.showProgressBar(getActivity(), "Log out in progress. Please Wait!") ;
			// Removing pinned data

			ParseObject.unpinAllInBackground("Home") ;
			ParseObject.unpinAllInBackground("achievements") ;
			ParseObject.unpinAllInBackground("news") ;
			ParseObject.unpinAllInBackground("events") ;
			// commit writes the cleared preferences synchronously before logout continues.
			getActivity().getSharedPreferences("global_settings", Activity.MODE_PRIVATE).edit().clear().commit() ;
			enablePushNotifications("0") ;
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
				ParseUser.logOut();

			return null;
		}


		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismissProgressBar();
			Intent i = new Intent(getActivity(), Login.class);
			startActivity(i);
			getActivity().finish();
		}
	}

	/**
	 * Flag "0" blanks the installation's useremail; any other flag sets all six notification
	 * fields to that flag and stores the current email, but only when the stored email is absent
	 * or differs from the user's. The installation is saved in the background in every case, and
	 * the callback does nothing with the result.
	 */
	private void enablePushNotifications(String flag) 
	{
		ParseInstallation inst = ParseInstallation.getCurrentInstallation();
		if(flag.contentEquals("0"))
		{
			inst.put("useremail", "");
		}
		else
		{
			if(!((inst.getString("useremail")!=null)&&(inst.getString("useremail").contentEquals(ParseUser.getCurrentUser().getEmail()))))
			{
				inst.put("EventsNotification", flag);
				inst.put("JobsNotification", flag);
				inst.put("NewsNotification", flag);
				inst.put("AchievementsNotification", flag);
				inst.put("DiscussionsNotification", flag);
				inst.put("PeopleNotification", flag);

				if(ParseUser.getCurrentUser()!=null)
				{
					inst.put("useremail", ParseUser.getCurrentUser().getEmail());
				}
			}
		}

		inst.saveInBackground(new SaveCallback() 
		{
			@Override
			public void done(ParseException e) 
			{
			}
		});
	}
}
