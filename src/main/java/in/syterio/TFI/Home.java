/*
 * Hosts the main signed-in screen: it sends users without a Parse session to Login, and otherwise
 * builds a ten-row navigation drawer, updates push notification settings, starts shake detection
 * and swaps content fragments into frame_container. Most screen changes go through displayView,
 * whatever starts them: drawer taps, options-menu actions, back presses, push notifications or
 * fragments. displayView maps a numeric position to a fragment or dialog and records that position
 * as the back-stack entry name. Fragments exchange data through the activity in two steps. A set
 * method stores search filters or a selected ParseObject in fields here, and the receiving
 * fragment later calls the matching get method with its m_callback slot so the value is pushed
 * back to it. The action-bar title also acts as shared state: the drawer and the back key read it
 * to decide which row to highlight and where back should go.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.achievements.BrowseAlumniAchievements;
import in.syterio.TFI.achievements.BrowseCollegeAchievements;
import in.syterio.TFI.achievements.DisplayAchievements;
import in.syterio.TFI.achievements.SubmitAchievements;
import in.syterio.TFI.beforeHome.Login;
import in.syterio.TFI.discussion.BrowseDiscussion;
import in.syterio.TFI.discussion.DisplayDiscussion;
import in.syterio.TFI.discussion.SubmitDiscussion;
import in.syterio.TFI.engage.Engage;
import in.syterio.TFI.events.BrowseEvents;
import in.syterio.TFI.events.DisplayEvents;
import in.syterio.TFI.events.MyEvents;
import in.syterio.TFI.events.SearchEvents;
import in.syterio.TFI.events.SubmitEvent;
import in.syterio.TFI.home.HomeFragment;
import in.syterio.TFI.home.HomeSearch;
import in.syterio.TFI.jobs.BrowseJobsFragment;
import in.syterio.TFI.jobs.DisplayJobsFragment;
import in.syterio.TFI.jobs.JobSearchFragment;
import in.syterio.TFI.jobs.MyJobs;
import in.syterio.TFI.jobs.PostNewJobFragment;
import in.syterio.TFI.jobs.RecruitFromCollegeFragment;
import in.syterio.TFI.news.BrowseNews;
import in.syterio.TFI.news.DisplayNews;
import in.syterio.TFI.news.SubmitNews;
import in.syterio.TFI.util.ShakeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the fragment-to-activity communicator so fragments can hand data up. It is also the
 * listener passed to the ShakeDetector created in onCreate.
 */
@SuppressLint("NewApi")
public class Home extends Activity implements FragmentsCommunicator.FragmentToActivityCommunicator, ShakeDetector.Listener{
	
	/**
	 * Built once in onCreate over navDrawerItems.
	 */
	private NavDrawerListAdapter adapter = null;
	
	// Title and drawer layout
	private CharSequence mTitle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Connects the action-bar home icon to the drawer. It stays null when onCreate redirects to
	 * Login, which is why onPostCreate checks it before use.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	
	//Boolean check for navigation bar
	private boolean atHome;
    //Track callbacks
    public FragmentsCommunicator.ActivityToFragmentCommunicator [] m_callback = new FragmentsCommunicator.ActivityToFragmentCommunicator[25];
	
	//Nav drawer titles
	private String[] navMenuTitles;
	/**
	 * Read only while onCreate gives each drawer row its icon id, and recycled straight after, so
	 * it must not be used later.
	 */
	private TypedArray navMenuIcons;
	
	/**
	 * The order of this list defines drawer positions 0 to 9, and SlideMenuClickListener passes
	 * them unchanged to displayView. Inserting or reordering a row changes which case of
	 * displayView it opens and which index onDrawerOpened highlights.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	
	//Search parameters
	String m_name = null;
	/**
	 * People-search filters, stored by setSearchParameters and replayed by getSearchParameters;
	 * m_listLocations belongs to the same set.
	 */
	String m_batch = null;
	String m_company = null;
	String m_city = null;
	String m_country = null;
	String m_higherEducation = null;
	/**
	 * Job-search filters, stored by setJobSearchParameters together with m_jobLocationsList.
	 */
	String m_jobLocation = null;
	String m_jobCompany = null;
	String m_jobIndustry = null;
	/**
	 * Event-search filters, stored by setEventSearchParameters together with m_eventLocationsList.
	 */
	String m_eventName = null;
	String m_eventLocation = null;
	String m_eventDate = null;
	List<String> m_listLocations;
	List<String> m_eventLocationsList;
	List<String> m_jobLocationsList;
	
	//Pass on Paseobject to detail view
	private ParseObject jobDetails;
	/**
	 * Objects chosen in a list fragment, or fetched for a push notification, are held here until
	 * the detail fragment asks for them. Each field keeps only the latest value, so a later set
	 * overwrites an earlier one.
	 */
	private ParseObject newsDetails;
	private ParseObject discussionDetails;
	private ParseObject achievementDetails;
	private ParseObject eventDetails;
	/**
	 * The profile shown by the detail user screen, filled by setUserDetails or by
	 * HandlePushNotification.
	 */
	ParseUser m_userDetails;
	
	//Flags fr SensorManager
	private boolean visible = false;
	/**
	 * Non-null while a shake prompt is being built or shown; hearShake uses it as a guard so
	 * repeated shakes do not stack prompts.
	 */
	private AlertDialog.Builder mAlertDialog;
	/**
	 * Kept as a field so onDestroy can unregister it.
	 */
	private ShakeDetector shakeDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		ParseUser user = ParseUser.getCurrentUser();
		// Without a logged-in Parse user this opens Login and finishes. The rest of onCreate,
		// including setContentView, is skipped, so fields such as mDrawerToggle stay null.
		if(user == null){
			Intent i = new Intent (Home.this,Login.class);
			startActivity(i);
			finish();
		}else{
			// The user's "boolean" field marks onboarding state. FirstLogin or SignUpByAdmin
			// triggers a one-time reminder and is replaced by Home so later launches skip it; the
			// background save's result is ignored.
			String message = user.getString("boolean");
			if (message.contentEquals("FirstLogin") || message.contentEquals("SignUpByAdmin") ){
				Toast.makeText(this, "Please update your profile from my account section",Toast.LENGTH_LONG).show();
				user.put("boolean", "Home");
				user.saveInBackground(new SaveCallback() {		
					@Override
					public void done(ParseException e) {
					}
				});
			}
			
			setContentView(R.layout.activity_main);
			// Flag "1" turns on all six notification categories, but only when this installation
			// is not yet tied to the current user's email.
			enablePushNotifications("1");
			mTitle = getTitle();
			atHome = true;
			
			// load slide menu items
			navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
	 
	        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
	 
	        navDrawerItems = new ArrayList<NavDrawerItem>();
	        this.invalidateOptionsMenu();
	        String name = null;
	        if (user != null)
	        	 name = user.getString("name");
	        // Row labels are literal strings, and onDrawerOpened and onKeyDown compare the
	        // action-bar title against the same literals, so renaming a row means changing those
	        // checks too.
	        navDrawerItems.add(new NavDrawerItem("Home", navMenuIcons.getResourceId(0, -1)));
	        navDrawerItems.add(new NavDrawerItem("Find "+getString(R.string.alumni_name), navMenuIcons.getResourceId(1, -1)));
	        navDrawerItems.add(new NavDrawerItem("News", navMenuIcons.getResourceId(2, -1)));
	        navDrawerItems.add(new NavDrawerItem("Events", navMenuIcons.getResourceId(3, -1)));
	        navDrawerItems.add(new NavDrawerItem("Jobs", navMenuIcons.getResourceId(4, -1)));
	        navDrawerItems.add(new NavDrawerItem("Discussions", navMenuIcons.getResourceId(5, -1)));
	        navDrawerItems.add(new NavDrawerItem("Achievements", navMenuIcons.getResourceId(6, -1)));
	        navDrawerItems.add(new NavDrawerItem("Get Involved", navMenuIcons.getResourceId(7, -1)));
	        navDrawerItems.add(new NavDrawerItem("Invite "+getString(R.string.alumni_name), navMenuIcons.getResourceId(8, -1)));
	        navDrawerItems.add(new NavDrawerItem("Contact "+getString(R.string.school_name), navMenuIcons.getResourceId(9, -1)));
	         
	
	        // Recycle the typed array
	        navMenuIcons.recycle();
	 
	        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	 
	        // setting the nav drawer list adapter
	        adapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
	        mDrawerList.setAdapter(adapter);
	 
	        // enabling action bar app icon and behaving it as toggle button
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setHomeButtonEnabled(true);
	        
	        // ActionBarDrawerToggle
			mDrawerToggle = new ActionBarDrawerToggle(
					this, 
					mDrawerLayout, 
					R.drawable.ic_drawer, 
					R.string.app_name, 
					R.string.app_name) {
				
				public void onDrawerClosed(View view) {
					invalidateOptionsMenu();
				}
				
				@SuppressLint("NewApi")
				public void onDrawerOpened(View drawerView) {
					// Finds the drawer row to highlight from the current action-bar title. The
					// checks run in order and a later match overwrites position, while an
					// unmatched title leaves 0, the Home row. For example, "Search Jobs" matches
					// only the jobs check, giving 4.
					mTitle = getActionBar().getTitle();
					String title = mTitle.toString();
					int position = 0;
					if(title.contentEquals("Home"))
						position = 0;
					if(title.contentEquals(getString(R.string.alumni_name)) || (title.contentEquals("Find "+getString(R.string.alumni_name))) || title.contentEquals("Profile"))
						position = 1;
					if(title.contentEquals("News") || title.contentEquals("News Item")|| title.contentEquals("Submit News"))
						position = 2;
					if(title.contentEquals("Events") || title.contentEquals("Search Events")|| title.contentEquals("Submit Event"))
						position = 3;
					if(title.contentEquals("Jobs") || title.contentEquals("Search Jobs") || title.contentEquals("Post New Job") || title.contentEquals("Recruit From School"))
						position = 4;
					if(title.contentEquals("Discussions") || title.contentEquals("Submit Discussion"))
						position = 5;
					if(title.contentEquals("Achievements") || title.contentEquals("Submit Achievement"))
						position = 6;
					if(title.contentEquals("Get Involved"))
						position = 7;
					
			        // setItemChecked marks the row and setSelection scrolls the list to it.
			        mDrawerList.setItemChecked(position, true);
			        mDrawerList.setSelection(position);
					invalidateOptionsMenu();
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			
			
			//Handle push notifications
			Intent intent = getIntent();
			// Obtain an instance of the SensorManager so we can react to user actions
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			shakeDetector = new ShakeDetector(this);
			// Started only on the signed-in path; onDestroy unregisters it whenever it was
			// created.
			shakeDetector.start(sensorManager);
			// Creating connection detector class instance
			ConnectionDetector connectionDetector = new ConnectionDetector(this);
			// When offline the push payload is not parsed at all, and home is shown only on a
			// fresh start. On a recreation the FragmentManager restores the previous fragments
			// instead.
			if(!connectionDetector.isConnectingToInternet()){
				if (savedInstanceState == null)
			    {
					// On first creation, display home
					displayView(Fragments.HOME.getValue());
			    }
			}else{
				if (intent != null){
						try{
						// A notification-launched intent carries a JSON string under
						// com.parse.Data with type and id keys; for example, type "news" fetches
						// that news object and opens its detail view. On a normal launch that
						// extra is absent, so one of these calls throws and the catch shows home
						// instead.
						String temp = intent.getExtras().getString("com.parse.Data");
						JSONObject jObject = new JSONObject(temp);
						String type = jObject.getString("type");
						String id = jObject.getString("id");
						HandlePushNotification(id,type);
						}catch(Exception e){
							Log.e("Exception", "Exception found");
							if (savedInstanceState == null)
						    {
								// On first creation, display home
								displayView(Fragments.HOME.getValue());
						    }
			    		}			
				}    
			}
		}	
	}
	
	//Track visibility for the shake dialog
	@Override
	protected void onStop() {
	    super.onStop();
	    // visible is true between onResume and onStop, and hearShake checks it before showing its
	    // prompt.
	    visible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    visible = true;
	}

	// The shake listener, registered in onCreate, is released with the activity.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shakeDetector != null)
			((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
	}
	
	/**
	 * Writes notification settings to this device's ParseInstallation and saves them in the
	 * background, ignoring the result. Flag "0", used by Logout, only blanks useremail. Any other
	 * flag resets all six category flags to that value, but only when the stored useremail is
	 * absent or differs from the current user's email, and then records that email. A returning
	 * user on the same device therefore keeps the category settings already stored.
	 */
	private void enablePushNotifications(String flag) {
		ParseInstallation inst = ParseInstallation.getCurrentInstallation();
		if(flag.contentEquals("0")){
    		inst.put("useremail","");
    	}else{
    		// Example: a second user signing in on the same device has a different email, so their
    		// categories are reset to "1". The same user relaunching skips this block.
    		if(inst.getString("useremail") == null || !inst.getString("useremail").contentEquals(ParseUser.getCurrentUser().getEmail())){
    			inst.put("EventsNotification",flag);
    			inst.put("JobsNotification",flag);
    			inst.put("NewsNotification",flag);
    			inst.put("AchievementsNotification",flag);
    			inst.put("DiscussionsNotification",flag);
    			inst.put("PeopleNotification",flag);
    			if(ParseUser.getCurrentUser() != null)
    			  inst.put("useremail",ParseUser.getCurrentUser().getEmail());
       	 	}
    	}
		
		inst.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
			}
		});
	}
	
	/**
	 * Runs again after each invalidateOptionsMenu call. The search action is made visible here
	 * only while atHome is true, so callers set atHome before invalidating.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		if(atHome == true){
			MenuItem item = menu.findItem(R.id.action_search);
			item.setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// toggle nav drawer on selecting action bar app icon/title
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action bar actions click
		switch (item.getItemId()) {
		case R.id.action_myaccount:
			displayView(Fragments.PROFILE.getValue());
			return true;
		case R.id.action_settings:
			displayView(Fragments.SETTINGS.getValue());
			return true;
		case R.id.action_feedback:
			Intent intent = new Intent(getApplicationContext(),Feedback.class);
			intent.putExtra("user_feedback", true);
			startActivity(intent);
			return true;
		case R.id.action_contactadmin:
			Intent intent1 = new Intent(getApplicationContext(),Feedback.class);
			intent1.putExtra("user_feedback", false);
			startActivity(intent1);
			return true;
		case R.id.action_logout:
			displayView(Fragments.LOGOUT.getValue());
			return true;
		// Unlike the other cases there is no return here: after opening search, control falls
		// through to default and returns the superclass result.
		case R.id.action_search:
			displayView(Fragments.SEARCH.getValue());
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	@SuppressLint("NewApi")
	public void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		int dialogFlag=0;
		DialogFragment dialogFragment = null;
		// Positions 0 to 9 match the drawer rows; higher numbers come from Fragments values used
		// by menu actions, fragments and push handling. Cases 8, 9 and 21 show a dialog or start
		// logout without setting fragment, and unknown positions also leave it null, so no
		// transaction follows for them.
		switch (position) {
		case 0:
			fragment = new HomeFragment();
			break;
		case 1:
			fragment = new DisplayUserList();
			break;
		case 2:
			fragment = new BrowseNews();
			break;
		case 3:
			fragment = new BrowseEvents();
			break;
		case 4:
			fragment = new BrowseJobsFragment();
			break;
		case 5:
			fragment = new BrowseDiscussion();
			break;
		case 6:
			fragment = new BrowseAlumniAchievements();
			break;
		case 7:
			fragment = new Engage();
			break;
		case 8:
			// Logs an invite_friends analytics event with the user's email before offering SMS or
			// email.
			Map<String, String> params = new HashMap<String, String>();
			params.put("userEmail", ParseUser.getCurrentUser().getEmail());
			ParseAnalytics.trackEventInBackground("invite_friends", params);
			// Creating alert dialog with invite options
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invite friends to " + getString(R.string.app_name));
			builder.setIcon(R.drawable.ic_people);
			CharSequence[] items = { "Invite via SMS", "Invite via Email", "Cancel" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case 0:
						// On KITKAT and later a plain-text ACTION_SEND is used, restricted to the
						// default SMS app when one is set. Older versions use the legacy SMS view
						// intent with the text also in sms_body.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(Home.this);
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra("exit_on_sent", true);
							sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_via_sms,
									getString(R.string.app_name), getString(R.string.alumni_name)));
							if (defaultSmsPackageName != null) {
								sendIntent.setPackage(defaultSmsPackageName);
							}
							// Request code 1 makes onActivityResult return to the home screen once
							// the SMS app closes.
							startActivityForResult(sendIntent, 1);

						} else {
							Intent sendIntent2 = new Intent(Intent.ACTION_VIEW);
							sendIntent2.setData(Uri.parse("sms:"));
							sendIntent2.setType("vnd.android-dir/mms-sms");
							sendIntent2.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_via_sms,
									getString(R.string.app_name), getString(R.string.alumni_name)));
							sendIntent2.putExtra("sms_body", getResources().getString(R.string.invite_via_sms,
									getString(R.string.app_name), getString(R.string.alumni_name)));
							sendIntent2.putExtra("exit_on_sent", true);
							sendIntent2.putExtra("address", "");
							startActivityForResult(sendIntent2, 1);
						}
						break;
					case 1:
						Intent sendIntent3 = new Intent(Intent.ACTION_SEND);
						sendIntent3.setType("message/rfc822");
						sendIntent3.putExtra(Intent.EXTRA_EMAIL, "");
						sendIntent3.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
								R.string.invite_via_email_subject, getString(R.string.app_name)));
						sendIntent3.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_via_email_body,
								getString(R.string.app_name), getString(R.string.alumni_name)));
						try {
							// Request code 2 has no branch in onActivityResult. The catch covers
							// devices with no app for message/rfc822.
							startActivityForResult(sendIntent3, 2);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(Home.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case 9:
			
			// Logs a contact_school analytics event with the user's email before showing the
			// contact options.
			Map<String, String> contactParams = new HashMap<String, String>();
			contactParams.put("userEmail", ParseUser.getCurrentUser().getEmail());
			ParseAnalytics.trackEventInBackground("contact_school", contactParams);
			
			// Creating alert dialog with contact options
			AlertDialog.Builder contactAdmin = new AlertDialog.Builder(this);
			contactAdmin.setTitle("Contact " + getString(R.string.school_name));
			contactAdmin.setIcon(R.drawable.ic_people);
			CharSequence[] contactAdminItems = { "Call the Alumni Office", "Email the Alumni Office", "Schedule a visit",
					"Cancel" };
			contactAdmin.setItems(contactAdminItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent callIntent;

					switch (which) {
					case 0:
						String phoneNumber = "+00 0000000000";
						// ACTION_CALL places the call directly rather than opening the dialer, and
						// needs the CALL_PHONE permission.
						callIntent = new Intent(Intent.ACTION_CALL);
						String uri = "tel:" + phoneNumber.trim();
						callIntent.setData(Uri.parse(uri));
						startActivity(callIntent);
						break;
					case 1:
						Intent sendIntent3 = new Intent(Intent.ACTION_SEND);
						sendIntent3.setType("message/rfc822");
						sendIntent3.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.admin_email)});
						sendIntent3.putExtra(Intent.EXTRA_SUBJECT, "Contact " + getString(R.string.school_name));
						sendIntent3.putExtra(Intent.EXTRA_TEXT, "Sent via the " + getString(R.string.app_name));
						try {
							startActivityForResult(sendIntent3, 2);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(Home.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						// Re-enters displayView from inside the dialog callback with the
						// schedule-a-visit position.
						displayView(Fragments.SCHEDULE_A_VISIT.getValue());
						break;

					default:
						break;
					}
				}
			});
			AlertDialog adminAlertDialog = contactAdmin.create();
			adminAlertDialog.show();
			break;
		case 10:
			 fragment = new BrowseJobsFragment();
			 break;
		case 11:
			 fragment = new BrowseDiscussion();
			 break;
		case 19:
			fragment = new ProfileFragment();
			break;
		case 20:
			fragment = new SettingsFragment();
			break;
		case 21:
			// Logout runs only while a session exists; it clears local data and then opens Login.
			ParseUser user = ParseUser.getCurrentUser();
			if(user!=null){
			new Logout().execute();
			}
			break;
		case 22:
			fragment = new LinkedinFragment();
			break;
		case 23:
			fragment = new FindPeopleFragment();
			break;
		case 24:
			fragment = new DetailUserProfileFragment();
			break;
		case 25:
			 fragment = new RecruitFromCollegeFragment();
			 break;
		case 26:
			 fragment = new JobSearchFragment();
			 break;
		case 27:
			 fragment = new PostNewJobFragment();
			 break;
		case 28:
			 fragment = new BrowseJobsFragment();
			 break;
		case 29:
			 fragment = new DisplayJobsFragment();
			 break;
		case 30:
			 fragment = new SubmitNews();
			 break;
		case 31:
			 fragment = new SubmitDiscussion ();
			 break;
		case 32:
			 fragment = new DisplayDiscussion ();
			 break;
		case 33:
			 fragment = new DisplayNews ();
			 break;
		case 34:
			 fragment = new BrowseCollegeAchievements();
			 break;
		case 35:
			 fragment = new BrowseAlumniAchievements();
			 break;
		case 36:
			 fragment = new DisplayAchievements();
			 break;
		case 37:
			 fragment = new SubmitAchievements();
			 break;
		case 38:
			 fragment = new SubmitEvent();
			 break;
		case 39:
			 fragment = new DisplayEvents();
			 break;
		case 40:
			 fragment = new MyEvents();
			 break;
		case 42:
			fragment = new SearchEvents();
			break;
		case 43:
			fragment = new MyJobs();
			break;
		case 44:
			fragment = new HomeSearch();
			break;
		case 48:
			fragment = new ScheduleAVisit();
			break;
		default:
			break;
		}
		
		//Hide and show search
		if (fragment != null){
			// atHome comes from the fragment's simple class name, so only HomeFragment counts as
			// home, whatever position produced it.
			String fragClass = fragment.getClass().getSimpleName();
			if (fragClass. contentEquals("HomeFragment")){
			    atHome = true;
				invalidateOptionsMenu();
			}else{
				atHome = false;
			    invalidateOptionsMenu();
			}	
		}
		
		if (fragment != null || dialogFlag != 0) {
			FragmentManager fragmentManager = getFragmentManager();
			if (dialogFlag != 0) {
				dialogFragment.show(fragmentManager, "Dialog");
			} else {
				FragmentTransaction ft = fragmentManager.beginTransaction();

				ft.setCustomAnimations(R.anim.enter_anim, R.anim.fade_out,
						R.anim.fade_in, R.anim.exit_anim);
				
				// Each replace is added to the back stack under its position as text, for example
				// "0" for HomeFragment, and onKeyDown reads these names. commitAllowingStateLoss
				// lets the commit proceed even after the activity state is saved, such as from the
				// background query callbacks in HandlePushNotification.
				ft.replace(R.id.frame_container, fragment).addToBackStack(Integer.toString(position)).commitAllowingStateLoss();

				// The drawer closes only when a fragment is swapped in; the dialog cases leave it
				// as it was.
				mDrawerLayout.closeDrawer(mDrawerList);

			}

		}
	}
	
	//When the SMS activity is closed, go back to home
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// Only request code 1, the SMS invite, is handled. resultCode is ignored, so home is shown
		// however the SMS app was left.
		if (1 == requestCode) {
			displayView(Fragments.HOME.getValue());
		}
	}
	
	/**
	 * Signs out across threads. onPreExecute runs on the UI thread to show progress and clear
	 * local state, doInBackground calls ParseUser.logOut off the UI thread, and onPostExecute
	 * opens Login and finishes this activity.
	 */
	class Logout extends AsyncTask<String, String, String>  {
        ShowProgressDialog dialog = new ShowProgressDialog();
        // Before starting background thread Show Progress Bar Dialog
        @Override
        protected void onPreExecute() {
        	dialog.showProgressBar(Home.this,"Log out in progress. Please Wait!");
            
            //Unpin all local database
            ParseObject.unpinAllInBackground("Home");
        	// Local pins are removed label by label. These unpins run in the background and are
        	// not awaited here.
        	ParseObject.unpinAllInBackground("achievements");
        	ParseObject.unpinAllInBackground("news");
        	ParseObject.unpinAllInBackground("events");
        	ParseObject.unpinAllInBackground("discussion");
        	ParseObject.unpinAllInBackground("jobs");
        	ParseUser.unpinAllInBackground();
        	
        	// Clearing global_settings drops every stored preference. Flag "0" then blanks
        	// useremail on the installation, so the next user to sign in gets the category flags
        	// reset to "1".
        	SharedPreferences preferences = Home.this.getSharedPreferences("global_settings", Context.MODE_PRIVATE);   
        	preferences.edit().clear().commit();   
        	enablePushNotifications("0");
        	super.onPreExecute();
             
        }
        
        @Override
        protected String doInBackground(String... params) {
        	ParseUser.logOut();
			return null;
        } 
		// After completing background task Dismiss the progress dialog
        @Override
        protected void onPostExecute(String file_url) {
        	if(dialog!=null){
        		dialog.dismissProgressBar();
        	}
        	Intent i = new Intent (Home.this,Login.class);
     		startActivity(i);
     		finish();
        }

    }

	
	/**
	 * Passes the tapped row index straight to displayView, so the row order built in onCreate must
	 * match cases 0 to 9.
	 */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setTitle(CharSequence title) {
		// Keeps mTitle and the action bar in step. onDrawerOpened and onKeyDown read the title
		// back from the action bar to decide the current section.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its drawer indicator after rotation and similar configuration
		// changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles only the first BACK event of a press (repeat count 0). An open drawer is closed;
	 * from Home the app goes to the launcher; from a top-level section it returns to Home;
	 * otherwise the back stack is popped.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Custom back button press
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getRepeatCount() == 0) {
			
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
		        mDrawerLayout.closeDrawer(Gravity.LEFT);
		        return true;
			}
			else{
				FragmentManager fm = getFragmentManager();
				int count = fm.getBackStackEntryCount();
				
				// Back-stack names are displayView positions, so if the entry below the top is
				// "0", popping lands on HomeFragment and atHome is set for the search icon. With 3
				// entries, for example, the name at index 1 is checked.
				if (count > 1) {
				   if(fm.getBackStackEntryAt(count-2).getName().contentEquals("0"))
				   	atHome = true;
				}
				
				String actionBarTitle = getActionBar().getTitle().toString();
				
				// From the Home title, starts the launcher with FLAG_ACTIVITY_NEW_TASK and
				// finishes, leaving the app rather than popping fragments.
				if(actionBarTitle.contentEquals("Home")){
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					finish();
				}else if(!actionBarTitle.contentEquals("News") &&
						 !actionBarTitle.contentEquals("Internships") &&
						 !actionBarTitle.contentEquals("Events") &&
						 !actionBarTitle.contentEquals("Get Involved") &&
						 !actionBarTitle.contentEquals("Discussions") &&
						 !actionBarTitle.contentEquals("Achievements") &&
						 !actionBarTitle.contentEquals("Jobs") &&
						 !actionBarTitle.contentEquals(getString(R.string.alumni_name))){
					
					  // Checks the drawer row whose index equals the stack size minus one; with
					  // count 3, row 2 is checked.
					  if (count > 1) {
				      	mDrawerList.setSelection(count-1);
					    mDrawerList.setItemChecked(count - 1, true);
				      }
					
					  // Pops one back-stack entry. When count was 1 this empties the container, so
					  // home is displayed again.
					  super.onBackPressed();
					  
					  if (count == 1) 
					   displayView(Fragments.HOME.getValue());
			
					  this.invalidateOptionsMenu();
						

				}else{
					// go back home and select the first item
					displayView(Fragments.HOME.getValue());
					mDrawerList.setSelection(0);
					mDrawerList.setItemChecked(0, true);
				}	
			}
		}
		return false;
	}

	/**
	 * Stores people-search filters until a fragment asks for them through getSearchParameters. The
	 * list reference is kept as passed.
	 */
	@Override
	public void setSearchParameters(String name, String batch, String country, String city, String company, String higherEducation, List<String>currentCity) {
		m_name = name;
		m_batch = batch;
		m_country = country;
		m_city = city;
		m_company = company;
		m_higherEducation = higherEducation;
		m_listLocations = currentCity;
	}

	@Override
	public void getSearchParameters(int position) {
		// position selects the m_callback slot of the fragment that should receive the values. It
		// must be within 0 to 24 and that slot must hold a callback, or the array access or the
		// call throws.
		if (m_callback != null) {
			m_callback[position].sendSearchParameters(m_name,m_batch,m_country,m_city,m_company,m_higherEducation,m_listLocations);
		}
	}

	@Override
	public void setUserDetails(ParseUser userDetails) {
		this.m_userDetails = userDetails;
		
	}

	@Override
	public void getUserDetails(int position) {
		if (m_callback != null) {
			m_callback[position].sendUserDetails(m_userDetails);
		}
		
	}

	@Override
	public void setJobSearchParameters(String location, String company, String industry, List<String>listLocations) {
		m_jobLocation = location;
		m_jobCompany = company;
		m_jobIndustry = industry;
		m_jobLocationsList = listLocations;
	}

	@Override
	public void getJobSearchParameters(int position) {
		if (m_callback != null) {
			m_callback[position].sendJobSearchParameters(m_jobLocation,m_jobCompany,m_jobIndustry, m_jobLocationsList);
		}
		
	}

	@Override
	public void setJobDetails(ParseObject details) {
		this.jobDetails = details;
	}
	
	@Override
	public void getJobDetails(int position) {
		// Replays whatever was stored last, which is null if nothing has been set yet. The other
		// get methods in this group work the same way on their own fields.
		if (m_callback != null) {
			m_callback[position].sendJobDetails(jobDetails);
		}
	}

	@Override
	public void setNewsDetails(ParseObject details) {
		this.newsDetails = details;
	}
	
	@Override
	public void getNewsDetails(int position) {
		if (m_callback != null) {
			m_callback[position].sendNewsDetails(newsDetails);
		}
	}

	@Override
	public void setDiscussionDetails(ParseObject details) {
		this.discussionDetails = details;
		
	}

	@Override
	public void getDiscussionDetails(int position) {
		if (m_callback != null) {
			m_callback[position].sendDiscussionDetails(discussionDetails);
		}
		
	}

	@Override
	public void setAchievementDetails(ParseObject details) {
		this.achievementDetails = details;
		
	}

	@Override
	public void getAchievementDetails(int position) {
		if (m_callback != null) {
			m_callback[position].sendAchievementDetails(achievementDetails);
		}
		
	}
	
	@Override
	public void setEventDetails(ParseObject details) {
		this.eventDetails = details;
		
	}

	@Override
	public void getEventDetails(int position) {
		if (m_callback != null) {
			m_callback[position].sendEventDetails(eventDetails);
		}
		
	}
	
	@Override
	public void setEventSearchParameters(String name, String location, String date, List<String>listLocations) {
		m_eventName = name;
		m_eventLocation = location;
		m_eventDate = date;
		m_eventLocationsList = listLocations;
	}

	@Override
	public void getEventSearchParameters(int position) {
		if (m_callback != null) {
			m_callback[position].sendEventSearchParameters(m_eventName,m_eventLocation,m_eventDate, m_eventLocationsList);
		}
		
	}
	
	
	/**
	 * Fetches the object named by a push payload in the background. When it arrives it is stored
	 * where the detail fragment will read it, and that fragment is opened. Type "User" queries
	 * users; any other type is used as the Parse class name, and only news, achievements, jobs and
	 * events lead to a screen. A failed fetch changes nothing.
	 */
	private void HandlePushNotification(String id, final String type) {
		if(type.contentEquals("User")){
			ParseQuery<ParseUser> userquery = ParseUser.getQuery();
			userquery.getInBackground(id, new GetCallback<ParseUser>() {
			  public void done(ParseUser object, ParseException e) {
			    // The user branch checks only for a returned object; the exception argument is not
			    // examined.
			    if (object != null) {
			    	m_userDetails = object;
			    	displayView(Fragments.DETAIL_USER_PROFILE.getValue());
				}
			  }
			});	
		}else{
			ParseQuery<ParseObject> query = ParseQuery.getQuery(type);
			query.getInBackground(id, new GetCallback<ParseObject>() {
			  public void done(ParseObject object, ParseException e) {
			    if (object != null && e == null) {
			    	if(type.contentEquals("news")){
			    		newsDetails = object;
			    		displayView(Fragments.DETAIL_NEWS.getValue());
			    	}
			    	else if(type.contentEquals("achievements")){
			    		achievementDetails = object;
			    		displayView(Fragments.DETAIL_ACHIEVEMENTS.getValue());
			    	}	
			    	else if(type.contentEquals("jobs")){
			    		jobDetails = object;
			    		displayView(Fragments.DETAIL_JOB_PROFILE.getValue());
			    	}
			    	else if(type.contentEquals("events")){
			    		eventDetails = object;
			    		displayView(Fragments.DISPLAY_EVENTS.getValue());
			    	}
			    }
			  }
			});	
		}
	}

	/**
	 * Shows at most one feedback prompt at a time. mAlertDialog is non-null while a prompt exists
	 * and is reset when it is dismissed, or at once when the activity is not visible, so a shake
	 * while hidden is dropped rather than queued.
	 */
	@Override
    public void hearShake() {
		// Pop up alert asking users to submit their feedback
		if(mAlertDialog == null){
		   mAlertDialog = new AlertDialog.Builder(this);	
		   if(visible){
		     mAlertDialog
		     .setTitle("Send Feedback")
		     .setMessage("You shook your device. Your feedback and suggestions help us improve.")
		     .setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int id) { 
		        	// Opens Feedback with user_feedback true, the same as the options-menu
		        	// feedback action.
		        	Intent intent = new Intent(getApplicationContext(),Feedback.class);
					intent.putExtra("user_feedback", true);
					startActivity(intent);
		         }
		     })
		     // However the dialog closes (either button or back), the next shake may show it again.
		     .setOnDismissListener(new DialogInterface.OnDismissListener() {
		          @Override
		          public void onDismiss(DialogInterface dialog) {
						mAlertDialog = null;
		          }
		      })
		     .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int id) {
		                // Cancelling also fires the dismiss listener; clearing mAlertDialog here
		                // too leaves it null either way.
		                dialog.cancel(); 
						mAlertDialog = null;
		          }
		      }).create().show();
			} else
				mAlertDialog = null;
		}
		

	}

}
