/*
 * Drives the app's event screens under Robolectric and checks both what they show and which rows
 * end up on the backend through the Backend helper. Each test seeds its own events and signs in a
 * fresh user. Titles, emails and dates carry a System.nanoTime() tag, so tests never match each
 * other's rows. The helpers share one rhythm: act on a view, wait for the expected fragment, then
 * settle until no dialog shows, so the next assertion sees a finished load. Event lists are
 * pull-to-refresh lists whose row 0 is a header, so a list position is a title's index plus one.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import in.syterio.TFI.events.BrowseEvents;
import in.syterio.TFI.events.DisplayEvents;
import in.syterio.TFI.events.MyEvents;
import in.syterio.TFI.events.SearchEvents;
import in.syterio.TFI.events.SubmitEvent;
import in.syterio.TFI.home.HomeFragment;
import in.syterio.TFI.likecomments.LikeCommentDetails;

/** Events: browse and read, search, my events, RSVP and attendees, calendar and invite, submit and edit. */
public class EventsTest extends AppTestBase {

	/**
	 * Builds a JSONObject from alternating key/value arguments, with keys as Strings at even
	 * positions; fields("a", 1, "b", 2) gives {"a":1,"b":2}. An odd argument count makes pairs[i +
	 * 1] run past the array on the last key.
	 */
	private static JSONObject fields(Object... pairs) throws Exception {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			json.put((String) pairs[i], pairs[i + 1]);
		return json;
	}

	/** Creates an event as a poster would have (master key); returns its objectId. */
	private static String createEvent(String title, String location, String date, String posterEmail, String posterName)
			throws Exception {
		// Every seeded event gets time "18:30", the same HTML details and zero like and comment
		// counts. The display test expects the details with their tags stripped, and the edit test
		// expects the 18:30 time to survive an edit.
		return Backend.create("events", fields("title", title, "location", location, "date", date, "time", "18:30",
				"details", "<b>Dinner</b> after the talk", "userName", posterName, "userEmail", posterEmail,
				"numberOfLikes", 0, "numberOfComments", 0));
	}

	/** A date no other test uses: "dd-MMM-yyyy" in a far year made from the tag. */
	private static String uniqueDate(long tag) {
		// For a non-negative tag the year falls in 2100..9099. For example, tag 123456789 gives
		// 123456789 % 7000 = 4789, so the date is "05-Mar-6889".
		return "05-Mar-" + (2100 + tag % 7000);
	}

	/** Waits until no progress dialog shows, so a screen's own load has ended. */
	private static void settle() {
		// Waits on every shown dialog, not only progress dialogs. Any dialog left showing, such as
		// a picker, keeps this waiting until waitUntil gives up.
		waitUntil("no progress dialog", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** Waits until an events list screen has read its rows, and returns its list (row 0 is the header). */
	private static ListView waitForList(View screen, int id) {
		// The PullToRefreshListView wraps the real ListView; assertions and clicks go to the inner
		// one returned by getRefreshableView.
		ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
		// The adapter is null until the screen's first query has answered. settle then lets the
		// progress dialog of that load close.
		waitUntil("the events list", () -> list.getAdapter() != null);
		settle();
		return list;
	}

	private static ListView openEvents(Home home) {
		// Drawer row 3 is expected to lead to BrowseEvents. The helper waits for that fragment and
		// returns its loaded list.
		clickDrawerRow(home, 3);
		return waitForList(waitForFragment(home, BrowseEvents.class).getView(), R.id.lvBrowseEvents);
	}

	private static View openRow(Home home, ListView list, String title) {
		// The assert fails with the title as its message if the row is absent. Otherwise indexOf
		// gives the title's index among data rows, and +1 skips the header; a title at index 2 is
		// clicked at list position 3.
		assertTrue(title, titles(list).contains(title));
		clickListItem(list, titles(list).indexOf(title) + 1);
		View event = waitForFragment(home, DisplayEvents.class).getView();
		settle();
		return event;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** From an events list screen, opens Search, fills it and returns the list it leads to. */
	private static ListView search(Home home, String name, String location, String date) {
		// The search box on a list screen opens the SearchEvents form. All three fields are typed,
		// even with "", and the search lands back on a BrowseEvents list.
		click(currentFragment(home).getView(), R.id.etSearchEvents);
		View form = waitForFragment(home, SearchEvents.class).getView();
		type(form, R.id.etEventName, name);
		type(form, R.id.etEventLocation, location);
		type(form, R.id.etEventDate, date);
		click(form, R.id.btSearchEvent);
		return waitForList(waitForFragment(home, BrowseEvents.class).getView(), R.id.lvBrowseEvents);
	}

	@Test
	public void eventsListAndOpenWithTheirFields() throws Exception {
		String tag = "" + System.nanoTime();
		String title = "Founders Day " + tag;
		createEvent(title, "Main Hall", "12-Dec-2030", "poster" + tag + "@example.org", "Meera Shah");
		Home home = signInNewUser(Backend.uniqueEmail("events"), "Ravi Kumar");

		ListView list = openEvents(home);
		// Asks the adapter to build the row at that position, so the check does not depend on
		// which rows the ListView has laid out.
		View row = list.getAdapter().getView(titles(list).indexOf(title) + 1, null, list);
		// List rows prefix the location and the date with a label, unlike the detail screen below,
		// which shows the bare values.
		assertEquals("Location- Main Hall", text(row, R.id.tvContent));
		assertEquals("Date- 12-Dec-2030", text(row, R.id.tvDesc));

		View event = openRow(home, list, title);
		assertEquals(title, text(event, R.id.tvEventName));
		assertEquals("Main Hall", text(event, R.id.tvEventLocation));
		assertEquals("12-Dec-2030", text(event, R.id.tvEventDate));
		assertEquals("18:30", text(event, R.id.tvEventTime));
		// The stored details contain <b> tags; the screen shows only their text.
		assertEquals("Dinner after the talk", text(event, R.id.tvEventDetails));
		assertEquals("Meera Shah", text(event, R.id.tvPostedBy));
		// someone else's event: no edit icon
		assertEquals(View.INVISIBLE, event.findViewById(R.id.ivEditEvent).getVisibility());
	}

	@Test
	public void searchesByNameLocationAndDateListOnlyTheMatchingEvents() throws Exception {
		long tag = System.nanoTime();
		String a = "Alumni Meet " + tag, b = "Career Fair " + tag;
		String date = uniqueDate(tag);
		createEvent(a, "Nashik West " + tag, date, "a" + tag + "@example.org", "Poster A");
		createEvent(b, "Indore East " + tag, "06-Mar-2031", "b" + tag + "@example.org", "Poster B");
		Home home = signInNewUser(Backend.uniqueEmail("eventsearch"), "Kiran Das");
		openEvents(home);

		// Name search ignores case and matches part of a title: "MEET <tag>" finds "Alumni Meet
		// <tag>" and not b.
		assertEquals(Arrays.asList(a), titles(search(home, "MEET " + tag, "", "")));
		assertEquals(Arrays.asList(b), titles(search(home, "", "indore EAST " + tag, "")));
		// The date comes from uniqueDate, so a is the only seeded event on it. The loop then
		// checks that every listed row carries exactly that date.
		ListView byDate = search(home, "", "", date);
		assertTrue(titles(byDate).contains(a));
		assertFalse(titles(byDate).contains(b));
		for (ParseObject row : rows(byDate))
			assertEquals(date, row.getString("date"));

		// A search with no match leaves zero data rows and shows the noItemFound view.
		ListView none = search(home, "no such event " + tag, "", "");
		assertEquals(0, rows(none).size());
		assertEquals(View.VISIBLE, currentFragment(home).getView().findViewById(R.id.noItemFound).getVisibility());
	}

	@Test
	public void currentLocationListsTheEventsOfTheNearestPlace() throws Exception {
		long tag = System.nanoTime();
		String near = "Pune Chapter Meet " + tag, far = "Chennai Chapter Meet " + tag;
		createEvent(near, "Pune", "07-Mar-2031", "near" + tag + "@example.org", "Near Poster");
		createEvent(far, "Chennai", "07-Mar-2031", "far" + tag + "@example.org", "Far Poster");
		Home home = signInNewUser(Backend.uniqueEmail("eventplace"), "Neha Joshi");
		// A fixed last-known GPS fix is placed on the shadow LocationManager before the search
		// form opens, so the form's current-location lookup reads this point.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.5204);
		fix.setLongitude(73.8567);
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		openEvents(home);

		click(currentFragment(home).getView(), R.id.etSearchEvents);
		View form = waitForFragment(home, SearchEvents.class).getView();
		// Ticking current location disables the typed location field; settle waits for any dialog
		// from the place lookup to close.
		click(form, R.id.cbCurrentLocation);
		settle();
		assertTrue(((CheckBox) form.findViewById(R.id.cbCurrentLocation)).isChecked());
		assertFalse(form.findViewById(R.id.etEventLocation).isEnabled());
		click(form, R.id.btSearchEvent);

		ListView list = waitForList(waitForFragment(home, BrowseEvents.class).getView(), R.id.lvBrowseEvents);
		assertTrue(titles(list).contains(near));
		assertFalse(titles(list).contains(far));
		// Listed rows must have a location_search value equal to one of these two lowercase place
		// names; the near event is listed and the far one is not.
		List<String> placeNames = Arrays.asList("pune", "maharashtra");
		for (ParseObject row : rows(list))
			assertTrue(row.getString("location"), placeNames.contains(row.getString("location_search")));
	}

	@Test
	public void myEventsListsOnlyTheSignedInUsersEvents() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("myevents");
		String mine = "My Reunion " + tag, theirs = "Their Reunion " + tag;
		// Seeded with the same email the user signs in with below, so this one counts as the
		// user's own event.
		createEvent(mine, "Library", "08-Mar-2031", email, "Sara Iyer");
		createEvent(theirs, "Library", "08-Mar-2031", "other" + tag + "@example.org", "Other Person");
		Home home = signInNewUser(email, "Sara Iyer");
		openEvents(home);

		click(currentFragment(home).getView(), R.id.btMyEvents);
		ListView list = waitForList(waitForFragment(home, MyEvents.class).getView(), R.id.lvMyEvents);
		assertEquals(Arrays.asList(mine), titles(list));
	}

	@Test
	public void goingThenMaybeStoresOneMaybeRowAndTheAttendeesListShowsIt() throws Exception {
		String tag = "" + System.nanoTime();
		String title = "Sports Day " + tag;
		String eventId = createEvent(title, "Ground", "09-Mar-2031", "poster" + tag + "@example.org", "Poster");
		String email = Backend.uniqueEmail("rsvp");
		Home home = signInNewUser(email, "Anil Rao");
		View event = openRow(home, openEvents(home), title);
		// Filter for this user's RSVP rows: eventStatus rows keyed by event id, type "events" and
		// the user's email.
		JSONObject mine = fields("eventId", eventId, "eventType", "events", "userEmail", email);

		click(event, R.id.cbGoing);
		// Waits for the Going row to be saved before tapping Maybe, so Maybe must change that row
		// rather than race its creation.
		waitUntil("the Going row", () -> Backend.find("eventStatus", mine).length() == 1);
		click(event, R.id.cbMaybe);
		// The two checkboxes exclude each other: ticking Maybe unticks Going at once, before any
		// reply.
		assertFalse(((CheckBox) event.findViewById(R.id.cbGoing)).isChecked());
		waitUntil("the Maybe status", () -> "Maybe".equals(Backend.find("eventStatus", mine).optJSONObject(0).optString("status")));
		// Gives any late second save time to land, so the count below would catch a duplicate row
		// instead of passing early.
		Thread.sleep(1500);
		idle();
		JSONArray rows = Backend.find("eventStatus", mine);
		assertEquals(1, rows.length());
		assertEquals("Maybe", rows.getJSONObject(0).getString("status"));
		assertEquals("Anil Rao", rows.getJSONObject(0).getString("userName"));

		click(event, R.id.tvWhoAllAreAttending);
		Application app = RuntimeEnvironment.getApplication();
		waitUntil("the attendees popup", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView attendees = (ListView) popup.findViewById(R.id.lvAttendeeList);
		// The attendees list starts empty, even though the Maybe row exists; it only lists the
		// user after the Maybe tab is pressed.
		assertEquals(0, attendees.getAdapter().getCount());
		click(popup, R.id.btMayBe);
		assertEquals(1, attendees.getAdapter().getCount());
		assertEquals("Anil Rao", ((LikeCommentDetails) attendees.getAdapter().getItem(0)).userName);
	}

	@Test
	public void addToCalendarAndInviteStartTheirIntentsWithTheEventTitle() throws Exception {
		String tag = "" + System.nanoTime();
		String title = "Music Night " + tag;
		createEvent(title, "Auditorium", "10-Mar-2031", "poster" + tag + "@example.org", "Poster");
		Home home = signInNewUser(Backend.uniqueEmail("calendar"), "Dev Mehta");
		View event = openRow(home, openEvents(home), title);

		click(event, R.id.btAddToCalendar);
		// getNextStartedActivity hands back started intents in order and removes each one, so each
		// check reads the intent of the preceding click.
		Intent calendar = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals(title, calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Auditorium", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// A begin time above 0 shows the stored date was turned into a time rather than left at
		// the default.
		assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);

		click(event, R.id.btInviteFriendsToEvent);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the invite dialog starts an intent whose EXTRA_TEXT holds the title; item 1,
		// after the dialog is opened again, starts ACTION_SEND.
		shadowOf(invite).clickOnItem(0);
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains(title));

		click(event, R.id.btInviteFriendsToEvent);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent email = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(title));
	}

	@Test
	public void aSubmittedEventListsInEventsMyEventsAndTheHomeFeed() throws Exception {
		String tag = "" + System.nanoTime();
		String title = "Homecoming " + tag;
		String email = Backend.uniqueEmail("submitevent");
		Home home = signInNewUser(email, "Lata Menon");
		openEvents(home);
		click(currentFragment(home).getView(), R.id.btSubmitEvent);
		View form = waitForFragment(home, SubmitEvent.class).getView();

		// Posting an empty form is refused with a toast about the title. With title and location
		// filled, the date is checked next, and the screen stays on SubmitEvent.
		click(form, R.id.btPostEvent);
		assertEquals("Please enter event title", ShadowToast.getTextOfLatestToast());
		type(form, R.id.etSubmitEventTitle, title);
		type(form, R.id.etSubmitEventLocation, "Old Campus");
		click(form, R.id.btPostEvent);
		assertEquals("Please enter event date", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof SubmitEvent);

		click(form, R.id.etSubmitEventDate);
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 2 is March; the field then reads
		// "11-Mar-2031".
		datePicker.updateDate(2031, 2, 11);
		datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(form, R.id.etSubmitEventTime);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 9 and minute 5 are written zero-padded as "09:05".
		timePicker.updateTime(9, 5);
		timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("11-Mar-2031", text(form, R.id.etSubmitEventDate));
		assertEquals("09:05", text(form, R.id.etSubmitEventTime));
		type(form, R.id.etSubmitEventDetails, "Lunch and a campus walk");
		Uri picture = Uri.parse("content://media/external/images/media/" + tag);
		// Registers real PNG bytes from the app's drawable under a content URI, so reading the
		// picked picture returns an image.
		shadowOf(home.getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/drawable/event_logo.png"))));
		click(form, R.id.ivSubmitEventPicture);
		// The picture tap starts ACTION_PICK for a result; receiveResult hands back the registered
		// URI as if the user had chosen it.
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		click(form, R.id.btPostEvent);

		ListView list = waitForList(waitForFragment(home, BrowseEvents.class).getView(), R.id.lvBrowseEvents);
		assertTrue(titles(list).contains(title));
		// The user's email is fresh, so exactly one saved event must exist. Its fields are checked
		// one by one against what was typed.
		JSONArray saved = Backend.find("events", fields("userEmail", email));
		assertEquals(1, saved.length());
		JSONObject row = saved.getJSONObject(0);
		assertEquals("Old Campus", row.getString("location"));
		assertEquals("11-Mar-2031", row.getString("date"));
		assertEquals("09:05", row.getString("time"));
		assertEquals("Lunch and a campus walk", row.getString("details"));
		assertEquals("Lata Menon", row.getString("userName"));
		assertEquals(0, row.getInt("numberOfLikes"));
		assertEquals(0, row.getInt("numberOfComments"));
		// Only the file name's ending is checked.
		assertTrue(row.getJSONObject("picture").getString("name").endsWith("event.jpg"));
		String eventId = row.getString("objectId");

		click(currentFragment(home).getView(), R.id.btMyEvents);
		ListView mine = waitForList(waitForFragment(home, MyEvents.class).getView(), R.id.lvMyEvents);
		assertEquals(Arrays.asList(title), titles(mine));

		// Drawer row 0 is the home feed. Its rows are checked for an "event" type pointing at the
		// new objectId.
		clickDrawerRow(home, 0);
		ListView feed = ((PullToRefreshListView) waitForFragment(home, HomeFragment.class).getView()
				.findViewById(R.id.homeList)).getRefreshableView();
		waitUntil("the event in the home feed", () -> {
			for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++) {
				ParseObject item = (ParseObject) feed.getAdapter().getItem(i);
				if (item != null && "event".equals(item.getString("type"))
						&& eventId.equals(item.getParseObject("event").getObjectId()))
					return true;
			}
			return false;
		});

		// Reopens the event to check that its picture, loaded from the backend, ends up drawn as a
		// bitmap.
		ImageView shown = (ImageView) openRow(home, openEvents(home), title).findViewById(R.id.ivEvents);
		waitUntil("the event's picture from the backend", () -> showsBitmap(shown));
	}

	@Test
	public void anEditOfMyEventChangesThatSameRow() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("editevent");
		String title = "Quiz Night " + tag;
		String eventId = createEvent(title, "Room 4", "12-Mar-2031", email, "Omar Khan");
		Home home = signInNewUser(email, "Omar Khan");
		openEvents(home);
		click(currentFragment(home).getView(), R.id.btMyEvents);
		// Opened from MyEvents, so the poster is the signed-in user and the edit icon must show.
		View event = openRow(home, waitForList(waitForFragment(home, MyEvents.class).getView(), R.id.lvMyEvents), title);

		assertEquals(View.VISIBLE, event.findViewById(R.id.ivEditEvent).getVisibility());
		click(event, R.id.ivEditEvent);
		View form = waitForFragment(home, SubmitEvent.class).getView();
		// The edit form is filled from the event, which is what lets the post update the row
		// instead of creating one.
		assertEquals(title, text(form, R.id.etSubmitEventTitle));
		assertEquals("Room 4", text(form, R.id.etSubmitEventLocation));
		assertEquals("12-Mar-2031", text(form, R.id.etSubmitEventDate));
		type(form, R.id.etSubmitEventTitle, "Grand Quiz Night " + tag);
		type(form, R.id.etSubmitEventLocation, "Main Hall");
		click(form, R.id.btPostEvent);
		assertEquals("Your event has been updated", ShadowToast.getTextOfLatestToast());

		ListView list = waitForList(waitForFragment(home, BrowseEvents.class).getView(), R.id.lvBrowseEvents);
		assertTrue(titles(list).contains("Grand Quiz Night " + tag));
		assertFalse(titles(list).contains(title));
		JSONArray saved = Backend.find("events", fields("userEmail", email));
		assertEquals(1, saved.length());
		JSONObject row = saved.getJSONObject(0);
		// Same objectId and one row for this email: the edit changed the existing event in place.
		assertEquals(eventId, row.getString("objectId"));
		// The lowercase title_search and location_search copies are rewritten from the new values.
		assertEquals("grand quiz night " + tag, row.getString("title_search"));
		assertEquals("main hall", row.getString("location_search"));
		// The time was not retyped, so the seeded 18:30 is kept.
		assertEquals("18:30", row.getString("time"));
		assertFalse(row.has("edit"));
	}

	/** The pull-to-refresh label in a list's header row ("" when no refresh runs). */
	private static String pullLabel(ListView list) {
		// Row 0 of these lists is a TextView header; building it through the adapter reads its
		// current label.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	@Test
	public void pullsOnAnEmptyMyEventsListEndTheirRefresh() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("emptypull"), "Empty Puller");
		openEvents(home);
		click(currentFragment(home).getView(), R.id.btMyEvents);
		View screen = waitForFragment(home, MyEvents.class).getView();
		ListView list = waitForList(screen, R.id.lvMyEvents);
		PullToRefreshListView view = (PullToRefreshListView) screen.findViewById(R.id.lvMyEvents);
		assertEquals(0, rows(list).size());

		// Each pull shows "Fetching new events", and with no rows at all the label must still
		// clear once the refresh ends.
		pullDown(view);
		assertEquals("Fetching new events", pullLabel(list));
		waitUntil("the pull down to end", () -> pullLabel(list).isEmpty());
		pullUp(view);
		assertEquals("Fetching new events", pullLabel(list));
		waitUntil("the pull up to end", () -> pullLabel(list).isEmpty());
	}

	@Test
	public void aPullUpInASearchFetchesTheEventJustOlderThanTheStoredOldest() throws Exception {
		long tag = System.nanoTime();
		Home home = signInNewUser(Backend.uniqueEmail("olderpage"), "Page Puller");
		openEvents(home);
		String title = "Older Page " + tag;
		String eventId = createEvent(title, "Annex", "13-Mar-2031", "older" + tag + "@example.org", "Poster");
		// updatedAt is an ISO-8601 instant; its epoch milliseconds anchor the two stored times
		// below.
		long updated = java.time.Instant.parse(Backend.get("events", eventId).getString("updatedAt")).toEpochMilli();
		// As an earlier browse would have stored them: the oldest event shown a second after this
		// one, the newest three minutes after.
		home.getSharedPreferences("global_settings", Context.MODE_PRIVATE).edit()
				.putLong("eventsLatestTime", updated + 180000).putLong("eventsLastTime", updated + 1000).commit();

		ListView list = search(home, "older page " + tag, "", "");
		// The search lists none of its matches at first. A pull up then asks for events older than
		// eventsLastTime, which this event is, by one second.
		assertEquals(0, rows(list).size());
		pullUp((PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.lvBrowseEvents));
		waitUntil("the older event", () -> titles(list).contains(title));
	}

	@Test
	public void closingTheAppWhileAnEventsPullLoadsCrashesNothing() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("leaver");
		// Signs in through a controller built here, unlike signInNewUser, so the test can pause,
		// stop and destroy the activity itself.
		Backend.createUser(email, PASSWORD, "Quick Leaver", "Home", null);
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class, signInIntent(email, PASSWORD)).setup();
		Home home = controller.get();
		waitForFragment(home, HomeFragment.class);
		settle();
		openEvents(home);
		// The event is created after the list has loaded, so the pull below has a new row to
		// fetch.
		createEvent("Late Arrival " + tag, "Gate", "14-Mar-2031", "late" + tag + "@example.org", "Poster");

		pullDown((PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.lvBrowseEvents));
		// The activity is torn down while the pull is still waiting; the test passes as long as
		// nothing throws.
		controller.pause().stop().destroy();
		// The pull's reply reaches the closed screen as the test ends (each test's background work
		// is waited for after it).
	}

	@Test
	public void anEventWhosePictureCannotLoadCollapsesItsPictureArea() throws Exception {
		String tag = "" + System.nanoTime();
		String title = "Lost Picture " + tag;
		String eventId = createEvent(title, "Hall", "16-Mar-2031", "lost" + tag + "@example.org", "Poster");
		// The event's picture field is pointed at a file that cannot be loaded. Its picture area
		// must then drop to a height of 0.
		Backend.update("events", eventId, fields("picture", Backend.missingFile()));
		Home home = signInNewUser(Backend.uniqueEmail("lostpicture"), "Picture Viewer");
		View event = openRow(home, openEvents(home), title);
		waitUntil("the picture area to collapse", () -> event.findViewById(R.id.ivEvents).getLayoutParams().height == 0);
	}
}
