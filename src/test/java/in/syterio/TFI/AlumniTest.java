/*
 * Exercises the alumni directory, its find form and the alumnus profile screen of a signed-in Home
 * activity under Robolectric. alumnus() stores a user with the given profile fields, and most
 * tests add a System.nanoTime() tag to names so searches match only this test's rows. shownUsers()
 * waits until the list has an adapter and collects its users past the header row. search() and
 * openProfile() build on it to fill the find form or to click a user's row. directoryOfNewUser()
 * keeps the activity's controller for the tests that close the app mid-load.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import in.syterio.TFI.news.BrowseNews;
import in.syterio.TFI.news.DisplayNews;

/**
 * The alumni directory: browsing, finding people by filters or by the current location, and an
 * alumnus' profile with its call and email buttons.
 */
public class AlumniTest extends AppTestBase {

	/**
	 * The place the backend's geocoding replacement answers for LAT, LNG (its places file); its
	 * name is not plain ASCII, as many places' are not.
	 */
	static final double LAT = 47.37, LNG = 8.54;
	/**
	 * The unicode escape keeps the non-ASCII name out of the source text; the location test
	 * compares results against its lower-case form.
	 */
	static final String NEAREST_CITY = "Z\u00fcrich";

	private static String alumnus(String name, String batch, String city, String industry, String phone) throws Exception {
		String email = Backend.uniqueEmail("alumnus");
		JSONObject extra = new JSONObject().put("yearOfPassing", batch).put("city", city).put("country", "India")
				.put("company", "Acme Works").put("industry", industry).put("higher_education", "IIT Delhi");
		// A null phone leaves the field out entirely, which the call-without-phone test relies on.
		if (phone != null)
			extra.put("phone", phone);
		Backend.createUser(email, PASSWORD, name, "Home", extra);
		return email;
	}

	/** Waits for the directory on screen to finish loading and returns the users it lists. */
	private static List<ParseUser> shownUsers(Home home) {
		DisplayUserList list = waitForFragment(home, DisplayUserList.class);
		ListView lv = ((PullToRefreshListView) list.getView().findViewById(R.id.userList)).getRefreshableView();
		// The list gets an adapter when loading finishes, so the adapter is read only after this
		// wait.
		waitUntil("the user list loaded", () -> lv.getAdapter() != null);
		List<ParseUser> users = new ArrayList<ParseUser>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 1; i < adapter.getCount(); i++) // row 0 is the pull-to-refresh header
			users.add((ParseUser) adapter.getItem(i));
		return users;
	}

	private static List<String> emails(List<ParseUser> users) {
		List<String> emails = new ArrayList<String>();
		for (ParseUser user : users)
			emails.add(user.getEmail());
		return emails;
	}

	/** From the directory on screen: its Search button, the find form filled in, Find pressed. */
	private static List<ParseUser> search(Home home, String name, String batch, String city, String industry) {
		// Waits for the directory to finish loading before its search control is clicked.
		shownUsers(home);
		click(currentFragment(home).getView(), R.id.etSearchUsers);
		View form = waitForFragment(home, FindPeopleFragment.class).getView();
		type(form, R.id.etName, name);
		type(form, R.id.etBatch, batch);
		type(form, R.id.etLocationCity, city);
		type(form, R.id.etIndustry, industry);
		click(form, R.id.btSearch);
		// Results show in a directory list again and are read the same way as the first list.
		return shownUsers(home);
	}

	private static DetailUserProfileFragment openProfile(Home home, String email) {
		List<ParseUser> users = shownUsers(home);
		// The index is into the user list, which skips the header, and clicking adds one back: the
		// first user is list row 1.
		int row = emails(users).indexOf(email);
		assertTrue(email + " listed", row >= 0);
		ListView lv = ((PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.userList)).getRefreshableView();
		clickListItem(lv, row + 1);
		return waitForFragment(home, DetailUserProfileFragment.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void directoryListsUsersAndOpensTheirProfile() throws Exception {
		// A nanoTime suffix keeps the name unique, so waitForText and the profile checks cannot
		// hit another alumnus.
		String name = "Kavya Menon " + System.nanoTime();
		String email = alumnus(name, "2004", "Bengaluru", "Banking", "+91 98450 12345");
		Home home = signInNewUser(Backend.uniqueEmail("browser"), "Browsing Alumnus");

		clickDrawerRow(home, 1);
		int row = emails(shownUsers(home)).indexOf(email);
		assertTrue(email + " listed", row >= 0);
		View directory = currentFragment(home).getView();
		((PullToRefreshListView) directory.findViewById(R.id.userList)).getRefreshableView().setSelection(row + 1);
		waitForText(directory, name);

		// Every profile field must show the value stored by alumnus().
		View profile = openProfile(home, email).getView();
		assertEquals(name, text(profile, R.id.tvUserProfileName));
		assertEquals("2004", text(profile, R.id.tvUserProfileBatch));
		assertEquals(email, text(profile, R.id.tvUserProfileEmail));
		assertEquals("+91 98450 12345", text(profile, R.id.tvUserProfileContact));
		assertEquals("Acme Works", text(profile, R.id.tvUserProfileCompany));
		assertEquals("Bengaluru", text(profile, R.id.tvUserProfileCurentCity));
		assertEquals("India", text(profile, R.id.tvUserProfileCountry));
		assertEquals("Banking", text(profile, R.id.tvUserProfileIndustry));
		assertEquals("IIT Delhi", text(profile, R.id.tvUserProfileUniversity));
	}

	@Test
	public void findByNameBatchCityAndIndustryListsOnlyMatches() throws Exception {
		String tag = Long.toString(System.nanoTime());
		String meera = alumnus("Meera Iyer" + tag, "1991", "Pune", "Banking", null);
		String ravi = alumnus("Ravi Kumar" + tag, "1992", "Chennai", "Education", null);
		Home home = signInNewUser(Backend.uniqueEmail("finder"), "Finding Alumnus");
		clickDrawerRow(home, 1);

		// part of a name, in another case than stored
		List<ParseUser> found = search(home, "IYER" + tag, "", "", "");
		// The name matches case-insensitively as a part: the upper-case surname plus tag finds
		// exactly one alumnus.
		assertEquals(List.of(meera), emails(found));

		found = search(home, "", "1991", "", "");
		assertTrue(emails(found).contains(meera));
		assertFalse(emails(found).contains(ravi));
		// Batch matches exactly, so every result stores the same year.
		for (ParseUser user : found)
			assertEquals("1991", user.getString("yearOfPassing"));

		found = search(home, "", "", "chennai", "");
		assertTrue(emails(found).contains(ravi));
		assertFalse(emails(found).contains(meera));
		// City matches case-insensitively as a part of the stored city.
		for (ParseUser user : found)
			assertTrue(user.getString("city").toLowerCase().contains("chennai"));

		// industry as the profile stores it
		found = search(home, "", "", "", "Banking");
		assertTrue(emails(found).contains(meera));
		assertFalse(emails(found).contains(ravi));
		for (ParseUser user : found)
			assertTrue(user.getString("industry").contains("Banking"));

		// No match leaves the list empty and shows the no-items view.
		found = search(home, "Nobody Named" + tag, "", "", "");
		assertTrue(found.isEmpty());
		assertEquals(View.VISIBLE, currentFragment(home).getView().findViewById(R.id.noItemFound).getVisibility());
	}

	@Test
	public void currentLocationListsUsersOfTheNearestCity() throws Exception {
		String tag = Long.toString(System.nanoTime());
		String near = alumnus("Near Alumnus" + tag, "2001", NEAREST_CITY, "Retail", null);
		String far = alumnus("Far Alumnus" + tag, "2001", "Kolkata", "Retail", null);
		Home home = signInNewUser(Backend.uniqueEmail("locator"), "Locating Alumnus");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		// The simulated GPS fix sits at LAT, LNG, which the backend's geocoding answers with
		// NEAREST_CITY.
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		clickDrawerRow(home, 1);
		shownUsers(home);
		click(currentFragment(home).getView(), R.id.etSearchUsers);
		FindPeopleFragment form = waitForFragment(home, FindPeopleFragment.class);
		((CheckBox) form.getView().findViewById(R.id.cbCurrentLocation)).setChecked(true);
		// Search is pressed only after the form records the finished lookup by setting
		// currentLocation to 1.
		waitUntil("the current location looked up", () -> form.currentLocation == 1);
		click(form.getView(), R.id.btSearch);

		List<ParseUser> found = shownUsers(home);
		assertTrue(emails(found).contains(near));
		assertFalse(emails(found).contains(far));
		for (ParseUser user : found) // the place's city, district and state
			assertTrue(List.of("z\u00fcrich", "bezirk z\u00fcrich").contains(user.getString("city_search")));
	}

	@Test
	public void currentLocationWithoutAFixSaysSoAndUnticksTheBox() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("unlocated"), "Unlocated Alumnus");
		clickDrawerRow(home, 1);
		shownUsers(home);
		click(currentFragment(home).getView(), R.id.etSearchUsers);
		FindPeopleFragment form = waitForFragment(home, FindPeopleFragment.class);
		CheckBox box = (CheckBox) form.getView().findViewById(R.id.cbCurrentLocation);
		// With no fix simulated, ticking the box starts a lookup that finds nothing, and the form
		// then unticks the box itself.
		box.setChecked(true);
		waitUntil("the box unticked", () -> !box.isChecked());

		assertEquals("Current Location not available! Check GPS connection.", ShadowToast.getTextOfLatestToast());
		// currentLocation stays 0 after the failed lookup.
		assertEquals(0, form.currentLocation);
	}

	@Test
	public void profileButtonsCallAndEmailTheAlumnus() throws Exception {
		String name = "Arjun Rao" + System.nanoTime();
		// The stored phone has leading and trailing spaces, which the dial intent must drop.
		String email = alumnus(name, "1999", "Mumbai", "Media", " +91 22 4000 1234 ");
		Home home = signInNewUser(Backend.uniqueEmail("caller"), "Calling Alumnus");
		clickDrawerRow(home, 1);
		search(home, name, "", "", "");
		View profile = openProfile(home, email).getView();

		click(profile, R.id.btCallUser);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ' +91 22 4000 1234 ' becomes 'tel:+91 22 4000 1234': the spaces inside the number are
		// kept.
		assertEquals("tel:+91 22 4000 1234", call.getData().toString());

		click(profile, R.id.btEmailUser);
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The email intent addresses the alumnus as the first EXTRA_EMAIL entry.
		assertEquals(email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void callWithoutPhoneOnlyTellsSo() throws Exception {
		String name = "Nisha Pillai" + System.nanoTime();
		String email = alumnus(name, "1999", "Mumbai", "Media", null);
		Home home = signInNewUser(Backend.uniqueEmail("caller"), "Calling Alumnus");
		clickDrawerRow(home, 1);
		search(home, name, "", "", "");
		View profile = openProfile(home, email).getView();

		click(profile, R.id.btCallUser);
		// No activity starts; a toast explains instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("The user has not provided contact details!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileHidesCallAndEmail() throws Exception {
		String name = "Self Viewer" + System.nanoTime();
		String email = Backend.uniqueEmail("self");
		Home home = signInNewUser(email, name);
		clickDrawerRow(home, 1);
		search(home, name, "", "", "");
		View profile = openProfile(home, email).getView();

		assertEquals(email, text(profile, R.id.tvUserProfileEmail));
		// On one's own profile both buttons stay in the layout but are hidden.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.btCallUser).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.btEmailUser).getVisibility());
	}

	@Test
	public void newsPosterNameOpensTheirProfile() throws Exception {
		String name = "Poster Alumnus" + System.nanoTime();
		String email = alumnus(name, "1995", "Delhi", "Media", "+91 11 2300 0000");
		String title = "Reunion photos " + System.nanoTime();
		// A news post credited to the alumnus by email and name, with zeroed like and comment
		// counts.
		Backend.create("news", new JSONObject().put("title", title).put("content", "From the reunion.")
				.put("userEmail", email).put("userName", name).put("numberOfLikes", 0).put("numberOfComments", 0));
		Home home = signInNewUser(Backend.uniqueEmail("reader"), "Reading Alumnus");

		clickDrawerRow(home, 2);
		BrowseNews news = waitForFragment(home, BrowseNews.class);
		waitForText(news.getView(), title);
		ListView lv = ((PullToRefreshListView) news.getView().findViewById(R.id.lvNews)).getRefreshableView();
		// Row 0 is the header; the loop walks rows until it reaches the post's title, which
		// waitForText has already seen on screen.
		int row = 1;
		while (!title.equals(((com.parse.ParseObject) lv.getAdapter().getItem(row)).getString("title")))
			row++;
		clickListItem(lv, row);
		// Tapping the posted-by name opens the poster's profile.
		click(waitForFragment(home, DisplayNews.class).getView(), R.id.tvPostedBy);

		View profile = waitForFragment(home, DetailUserProfileFragment.class).getView();
		assertEquals(name, text(profile, R.id.tvUserProfileName));
		assertEquals(email, text(profile, R.id.tvUserProfileEmail));
	}

	/** Signs a new user in and opens the directory, keeping the activity's controller to close it. */
	private static ActivityController<Home> directoryOfNewUser(String name) throws Exception {
		String email = Backend.uniqueEmail("closer");
		Backend.createUser(email, PASSWORD, name, "Home", null);
		// A controller is kept so the caller can destroy the activity while work is still in
		// flight.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class, signInIntent(email, PASSWORD)).setup();
		Home home = controller.get();
		// Waits for the first screen and for every start-up dialog to close before the drawer is
		// used.
		waitUntil("Home's first screen", () -> currentFragment(home) != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		clickDrawerRow(home, 1);
		shownUsers(home);
		return controller;
	}

	private static PullToRefreshListView userList(Home home) {
		return (PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.userList);
	}

	@Test
	public void pullingUpListsUsersJustOlderThanTheShownOnesAndRecentlyUpdatedOnes() throws Exception {
		String tag = Long.toString(System.nanoTime());
		// One early alumnus and 24 later ones, all tagged, make 25 users that must all be listed
		// once the older users load.
		String early = alumnus("Early Alumnus" + tag, "1990", "Pune", "Retail", null);
		List<String> all = new ArrayList<String>(List.of(early));
		for (int i = 0; i < 24; i++)
			all.add(alumnus("Later Alumnus" + tag + " " + i, "2010", "Pune", "Retail", null));
		// the earliest one edits the profile after all the others joined
		String earlyId = Backend.find("_User", new JSONObject().put("email", early)).getJSONObject(0).getString("objectId");
		// Updating the earliest alumnus after the rest joined makes it recently updated although
		// it was created first.
		Backend.update("_User", earlyId, new JSONObject().put("company", "Newer Works"));
		Home home = signInNewUser(Backend.uniqueEmail("pager"), "Paging Alumnus");
		clickDrawerRow(home, 1);
		shownUsers(home);

		ListView lv = userList(home).getRefreshableView();
		// The pull-up is made only once the last row is on screen.
		lv.setSelection(lv.getCount() - 1);
		waitUntil("the list's end on screen", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		ListAdapter before = lv.getAdapter();
		pullUp(userList(home));
		// A new adapter marks the end of the load; the old one is kept to compare by identity.
		waitUntil("the older users loaded", () -> lv.getAdapter() != before);
		List<String> shown = emails(shownUsers(home));
		// Every tagged alumnus, old or recently updated, must now be listed.
		for (String email : all)
			assertTrue(email + " listed", shown.contains(email));
	}

	@Test
	public void theListKeepsItsRowsWhileAPullReloadsThem() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("puller"), "Pulling Alumnus");
		clickDrawerRow(home, 1);
		shownUsers(home);
		ListView lv = userList(home).getRefreshableView();
		ListAdapter before = lv.getAdapter();
		pullDown(userList(home));
		// the app's tasks one at a time: after each, the list view still knows its adapter's row
		// count (a layout or scroll otherwise throws, "The content of the adapter has changed")
		long deadline = System.currentTimeMillis() + 30000;
		// Runs main-thread tasks one at a time, sleeping while the looper is idle so background
		// work can post results, until the adapter changes or 30 s pass.
		while (lv.getAdapter() == before && System.currentTimeMillis() < deadline) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
			assertEquals(lv.getCount(), lv.getAdapter().getCount());
		}
		// Fails when the deadline passed without a new adapter.
		assertTrue("the pulled users shown", lv.getAdapter() != before);
	}

	@Test
	public void closingTheAppWhileAPullLoadsLetsItEndQuietly() throws Exception {
		// Opens the directory first so the pull has a list to run on.
		ActivityController<Home> controller = directoryOfNewUser("Closing Alumnus");
		pullDown(userList(controller.get()));
		// The activity goes away while the pull's requests are still running.
		controller.pause().stop().destroy();
		// Waits until Parse's request and background executors and the main looper are all idle,
		// so the pull's callbacks have run after the activity was destroyed.
		waitUntil("the pull's callbacks", () -> !ParseTestReset.busy() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void closingTheAppDuringALocationLookupLetsItEndQuietly() throws Exception {
		ActivityController<Home> controller = directoryOfNewUser("Closing Locator");
		Home home = controller.get();
		click(currentFragment(home).getView(), R.id.etSearchUsers);
		FindPeopleFragment form = waitForFragment(home, FindPeopleFragment.class);
		((CheckBox) form.getView().findViewById(R.id.cbCurrentLocation)).setChecked(true); // no fix: no place
		controller.pause().stop().destroy();
		// Here the AsyncTask pool is waited on, with the main looper, rather than Parse's
		// executors.
		waitUntil("the lookup", () -> !ParseTestReset.busy(AsyncTask.THREAD_POOL_EXECUTOR)
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void aProfilePhotoThatFailsToLoadIsGivenUpAfterOneRetry() throws Exception {
		String name = "Missing Photo" + System.nanoTime();
		String email = Backend.uniqueEmail("nophoto");
		Backend.createUser(email, PASSWORD, name, "Home", new JSONObject().put("yearOfPassing", "1999").put("photo", Backend.missingFile()));
		Home home = signInNewUser(Backend.uniqueEmail("viewer"), "Viewing Alumnus");
		clickDrawerRow(home, 1);
		search(home, name, "", "", "");
		ImageView image = (ImageView) openProfile(home, email).getView().findViewById(R.id.civUserProfileImage);
		// Giving up collapses the image view to zero height, which the wait watches for.
		waitUntil("the photo given up", () -> image.getLayoutParams().height == 0);
	}
}
