/*
 * Exercises the home screen: the feed and its tiles, home search over people, events and jobs,
 * likes and comments, opening a push, and failing requests. Tests seed news, events and jobs on
 * the backend, each tagged with a short base-36 tag, then wait for the matching feed or search row
 * by object id or field. The failure tests call Backend.endSession on the signed-in user's token,
 * so the app's next requests fail. They then check that the error toasts appear and that nothing
 * throws. waitForRequests ends a test step only when no request is running and the main looper is
 * idle.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.syterio.TFI.achievements.BrowseAlumniAchievements;
import in.syterio.TFI.discussion.BrowseDiscussion;
import in.syterio.TFI.events.BrowseEvents;
import in.syterio.TFI.home.HomeFragment;
import in.syterio.TFI.home.HomeSearch;
import in.syterio.TFI.jobs.BrowseJobsFragment;
import in.syterio.TFI.likecomments.LikeCommentDetails;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.news.BrowseNews;
import in.syterio.TFI.news.DisplayNews;

/** Home feed and tiles, home search, likes and comments, opening a push notification. */
public class HomeTest extends AppTestBase {

	/**
	 * Pairs alternating keys and values into a JSONObject. It wraps the checked JSONException so
	 * the helper can be used inside waitUntil lambdas and in methods that declare no exceptions.
	 */
	private static JSONObject fields(Object... pairs) {
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2)
				json.put((String) pairs[i], pairs[i + 1]);
			return json;
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String tag() {
		// Base 36 keeps the tag short inside titles and search text; for example 1295 becomes
		// "zz".
		return Long.toString(System.nanoTime(), 36);
	}

	/**
	 * delete 1 marks an item as withdrawn; the feed test expects such an item to be missing from
	 * the feed.
	 */
	private static String createNews(String title, int delete) {
		return Backend.create("news", fields("title", title, "content", "About " + title, "userName", "Admin",
				"userEmail", "admin@example.org", "numberOfLikes", 0, "numberOfComments", 0, "delete", delete));
	}

	private static String createEvent(String title) {
		return Backend.create("events", fields("title", title, "location", "Main Hall", "date", "12/12/2030",
				"time", "10:00 AM", "details", "All welcome", "userName", "Admin", "userEmail", "admin@example.org",
				"numberOfLikes", 0, "numberOfComments", 0, "delete", 0));
	}

	/** Waits until no progress dialog shows, so a screen's own load has ended. */
	private static void settle() {
		waitUntil("no progress dialog", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** The feed's list (its pull-to-refresh header is row 0). */
	private static ListView feed(Home home) {
		// Waits for HomeFragment first, so the lookup never runs on a fragment that has not yet
		// attached its view.
		HomeFragment fragment = waitForFragment(home, HomeFragment.class);
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.homeList)).getRefreshableView();
	}

	/** The list position of the feed row pointing at the object with that id, or -1. */
	private static int feedPosition(ListView list, String id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each feed row names its target's field in "type" and keeps a pointer to the target
			// under that field. Null items are skipped, and -1 means no row points at the id.
			ParseObject row = (ParseObject) adapter.getItem(i);
			if (row != null && id.equals(row.getParseObject(row.getString("type")).getObjectId()))
				return i;
		}
		return -1;
	}

	private static int waitForFeedItem(ListView list, String id) {
		int[] position = { -1 };
		// A one-element array carries the position out of the lambda. The test is > 0, not >= 0,
		// because position 0 is the header.
		waitUntil("feed row of " + id, () -> (position[0] = feedPosition(list, id)) > 0);
		return position[0];
	}

	/** A feed row as the list draws it, to tap its like and comment areas. */
	private static View feedRow(ListView list, String id) {
		int position = waitForFeedItem(list, id);
		// A null convertView makes the adapter build a fresh row view with its click handlers. The
		// tests keep this view and tap it several times.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void feedListsNewItemsNewestFirstHidesDeletedOnesAndOpensTheTappedOne() throws Exception {
		String tag = tag();
		String eventId = createEvent("Reunion " + tag);
		String newsId = createNews("Award " + tag, 0);
		String deletedId = createNews("Withdrawn " + tag, 1);

		Home home = signInNewUser(Backend.uniqueEmail("feed"), "Feed Reader");
		ListView list = feed(home);
		int newsPosition = waitForFeedItem(list, newsId);
		int eventPosition = waitForFeedItem(list, eventId);
		// The news item is created after the event, so a newest-first feed must place it higher.
		assertTrue("news (newer) above event", newsPosition < eventPosition);
		assertEquals(-1, feedPosition(list, deletedId));
		settle();

		clickListItem(list, newsPosition);
		DisplayNews news = waitForFragment(home, DisplayNews.class);
		waitForText(news.getView(), "Award " + tag);
	}

	@Test
	public void eachTileOpensItsScreen() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("tiles"), "Tile Tapper");
		// Tiles and screens are paired by index: tile i must open screens[i].
		int[] tiles = { R.id.ivPeople, R.id.ivDiscussion, R.id.ivEvents, R.id.ivGroups, R.id.ivCareers, R.id.ivNewsLetter };
		Class<?>[] screens = { DisplayUserList.class, BrowseNews.class, BrowseEvents.class, BrowseDiscussion.class,
				BrowseJobsFragment.class, BrowseAlumniAchievements.class };
		for (int i = 0; i < tiles.length; i++) {
			HomeFragment fragment = waitForFragment(home, HomeFragment.class);
			settle();
			click(fragment.getView(), tiles[i]);
			waitForFragment(home, screens[i].asSubclass(android.app.Fragment.class));
			settle();
			// Drawer row 0 returns to the feed before the next tile is tapped.
			clickDrawerRow(home, 0);
		}
	}

	private static void search(View root, String text) {
		EditText etSearch = (EditText) root.findViewById(R.id.etSearch);
		etSearch.setText(text);
		// IME_ACTION_DONE on the box starts the search. idle then runs the main looper so the
		// request gets sent.
		etSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** From Home, once its feed has loaded: the action bar's search, its screen returned. */
	private static View openSearch(Home home) {
		waitForFragment(home, HomeFragment.class);
		settle();
		// Taps the action bar's search item on the shadowed activity menu; the caller gets the
		// HomeSearch view.
		shadowOf(home).clickMenuItem(R.id.action_search);
		return waitForFragment(home, HomeSearch.class).getView();
	}

	/** Taps a row's comments area and returns the likes-and-comments popup's content. */
	private static View openCommentPopup(View row) {
		click(row, R.id.layoutComments);
		Application app = RuntimeEnvironment.getApplication();
		waitUntil("the comment popup", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Waits until the search list holds a row whose field has that value. */
	private static void waitForResult(ListView list, String field, String value) {
		waitUntil("a result with " + field + " " + value, () -> {
			ListAdapter adapter = list.getAdapter();
			// Every item is read as a ParseObject and compared on the given field.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				if (value.equals(((ParseObject) adapter.getItem(i)).getString(field)))
					return true;
			return false;
		});
	}

	@Test
	public void searchFindsAlumniEventsAndJobsByPartOfTheirNames() throws Exception {
		String tag = tag();
		String alumnus = "Meera Zq" + tag;
		String event = "Alumni Meet Zq" + tag;
		String job = "Data Engineer Zq" + tag;
		Backend.createUser(Backend.uniqueEmail("found"), PASSWORD, alumnus, "Home", null);
		createEvent(event);
		Backend.create("jobs", fields("title", job, "company", "Acme", "location", "Pune", "userEmail",
				"admin@example.org", "delete", 0));

		View root = openSearch(signInNewUser(Backend.uniqueEmail("search"), "Searcher"));
		ListView list = (ListView) root.findViewById(R.id.lvSearchList);
		TextView noItemFound = (TextView) root.findViewById(R.id.noItemFound);

		// Searching for empty text is refused with a toast instead of a query.
		search(root, "");
		assertEquals("No Search criteria found!", ShadowToast.getTextOfLatestToast());

		// Search ignores case and matches part of a name: "ZQ<tag>" finds a name containing
		// "Zq<tag>".
		search(root, "ZQ" + tag);
		waitForResult(list, "name", alumnus);

		// Each tab switches what the same box searches; events and jobs are then matched on title.
		click(root, R.id.btTabEvents);
		search(root, "meet zq" + tag);
		waitForResult(list, "title", event);

		click(root, R.id.btTabJobs);
		search(root, "engineer Zq" + tag);
		waitForResult(list, "title", job);
		settle();

		// An unmatched search shows the noItemFound note and leaves an empty adapter once its
		// dialog closes.
		search(root, "nothing" + tag);
		waitUntil("the empty-result note", () -> noItemFound.getVisibility() == View.VISIBLE);
		settle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void likingAFeedItemCountsOnTheBackendAndUnlikingTakesItBack() throws Exception {
		String newsId = createNews("Liked " + tag(), 0);
		String email = Backend.uniqueEmail("liker");
		Home home = signInNewUser(email, "Liker");
		ListView list = feed(home);
		View row = feedRow(list, newsId);
		settle();
		JSONObject mine = fields("eventId", newsId, "eventType", "news", "userEmail", email);

		click(row, R.id.layoutLikes);
		// The row's count changes at once, before the backend answers. Both the news counter and a
		// likes row for this user are then awaited.
		assertEquals("1 Likes", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());
		waitUntil("the like on the backend", () -> Backend.get("news", newsId).optInt("numberOfLikes") == 1
				&& Backend.find("likes", mine).length() == 1);

		click(row, R.id.layoutLikes);
		assertEquals("0 Likes", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());
		waitUntil("the unlike on the backend", () -> Backend.get("news", newsId).optInt("numberOfLikes") == 0
				&& Backend.find("likes", mine).length() == 0);
	}

	@Test
	public void aCommentTypedInThePopupIsStoredAndListedButABlankOneIsRefused() throws Exception {
		String tag = tag();
		String newsId = createNews("Discussed " + tag, 0);
		String email = Backend.uniqueEmail("commenter");
		Home home = signInNewUser(email, "Commenter");
		View row = feedRow(feed(home), newsId);
		settle();

		View content = openCommentPopup(row);

		click(content, R.id.tvAddComment);
		// A blank comment is refused with a toast on the spot.
		assertEquals("Blank comment not allowed!", ShadowToast.getTextOfLatestToast());

		String comment = "Well done " + tag;
		type(content, R.id.writeComment, comment);
		click(content, R.id.tvAddComment);
		ListView comments = (ListView) content.findViewById(R.id.likesAndCommentsListView);
		// The new comment is listed in the popup right away; the stored row and the news counter
		// are awaited after.
		assertEquals(1, comments.getAdapter().getCount());
		assertEquals(comment, ((LikeCommentDetails) comments.getAdapter().getItem(0)).comment);
		waitUntil("the comment on the backend", () -> Backend.find("comment",
				fields("eventId", newsId, "eventType", "news", "userEmail", email, "comment", comment)).length() == 1
				&& Backend.get("news", newsId).optInt("numberOfComments") == 1);
	}

	@Test
	public void theCommentsAreaOfAnEventFoundInSearchOpensThePopupWhoseCommentIsStored() throws Exception {
		String tag = tag();
		String eventId = createEvent("Debate Zq" + tag);
		String email = Backend.uniqueEmail("searchcommenter");
		View root = openSearch(signInNewUser(email, "Search Commenter"));
		ListView list = (ListView) root.findViewById(R.id.lvSearchList);
		click(root, R.id.btTabEvents);
		search(root, "debate zq" + tag);
		waitForResult(list, "title", "Debate Zq" + tag);
		settle();

		// Search results have no header, so position 0 is the only matching event.
		View content = openCommentPopup(list.getAdapter().getView(0, null, list));
		String comment = "See you there " + tag;
		type(content, R.id.writeComment, comment);
		click(content, R.id.tvAddComment);
		waitUntil("the comment on the backend", () -> Backend.find("comment",
				fields("eventId", eventId, "eventType", "events", "userEmail", email, "comment", comment)).length() == 1);
	}

	@Test
	public void openingANewsPushOpensThatNewsItem() throws Exception {
		String tag = tag();
		String newsId = createNews("Pushed " + tag, 0);
		signInNewUser(Backend.uniqueEmail("push"), "Push Reader");
		settle();
		assertTrue(ParseUser.getCurrentUser() != null);

		Application app = RuntimeEnvironment.getApplication();
		Intent open = new Intent("com.parse.push.intent.OPEN");
		open.setPackage(app.getPackageName());
		// A broadcast with the push-open action and a JSON payload of type and id, sent to this
		// package, stands in for the user tapping the notification.
		open.putExtra("com.parse.Data", fields("type", "news", "id", newsId).toString());
		app.sendBroadcast(open);
		idle();

		// The receiver is expected to start Home. launch then runs that intent, and the news item
		// must open.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), started.getComponent().getClassName());
		Home home = launch(started);
		DisplayNews news = waitForFragment(home, DisplayNews.class);
		waitForText(news.getView(), "Pushed " + tag);
	}

	@Test
	public void returningHomeWhenItsRefreshFailsShowsTheCachedFeedAndClosesTheDialog() throws Exception {
		String newsId = createNews("Cached " + tag(), 0);
		Home home = signInNewUser(Backend.uniqueEmail("cached"), "Cache Reader");
		waitForFeedItem(feed(home), newsId);
		openSearch(home);
		// Ending the session makes the feed's refresh on return fail. The toast must show, and the
		// item loaded earlier must still be listed.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());

		clickDrawerRow(home, 0);
		settle();
		assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
		waitForFeedItem(feed(home), newsId);
	}

	@Test
	public void aFailedPeopleSearchClosesItsDialogAndSaysSo() throws Exception {
		View root = openSearch(signInNewUser(Backend.uniqueEmail("failsearch"), "Fail Searcher"));
		// With the session ended, the people search fails; settle checks that its dialog closes
		// and the error toast shows.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());
		search(root, "anyone");
		settle();
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondSearchShowsNoLateResultsOfTheFirst() throws Exception {
		String tag = tag();
		Backend.createUser(Backend.uniqueEmail("early"), PASSWORD, "Early Zq" + tag, "Home", null);
		View root = openSearch(signInNewUser(Backend.uniqueEmail("twosearches"), "Two Searches"));
		ListView list = (ListView) root.findViewById(R.id.lvSearchList);

		EditText etSearch = (EditText) root.findViewById(R.id.etSearch);
		etSearch.setText("zq" + tag);
		// Starts the first search without idling, so its reply can only be handled after the
		// second search has begun.
		etSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// the second search starts before any reply to the first has been handled
		search(root, "nothing" + tag);
		settle();
		waitForRequests();
		// The empty second search must win, even though the first one had matches.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.noItemFound).getVisibility());
	}

	@Test
	public void failingLikeAndCommentRequestsCrashNothingAndTheCommentListsSaySo() throws Exception {
		String newsId = createNews("Unreachable " + tag(), 0);
		Home home = signInNewUser(Backend.uniqueEmail("failing"), "Failing Liker");
		View row = feedRow(feed(home), newsId);
		settle();
		View content = openCommentPopup(row);
		// The session ends after the popup is open, so the comment, like and unlike below all
		// fail.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());

		type(content, R.id.writeComment, "Lost comment");
		click(content, R.id.tvAddComment);
		click(row, R.id.layoutLikes);
		click(row, R.id.layoutLikes);
		waitForRequests();

		click(row, R.id.layoutComments);
		settle();
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
		// Clears the toast so each of the following checks sees only the toast of its own call.
		ShadowToast.reset();
		new LikeComments().openLikes(home, "news", newsId);
		settle();
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		new LikeComments().openComment(home, "news", newsId, null, -1);
		settle();
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the app's requests have ended and their callbacks have run. */
	private static void waitForRequests() {
		// busy() covers requests still running, and an idle main looper means their callbacks have
		// run too.
		waitUntil("the app's requests", () -> !ParseTestReset.busy() && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
