/*
 * Drives the app's discussion and achievement screens through Home's drawer and checks both what
 * the lists and detail screens show and what the backend stored. Each test seeds rows with
 * Backend.create, using the discussion and achievement builders at the end, then signs in a fresh
 * user and opens drawer row 5 for discussions or row 6 for achievements. List contents are read
 * through rowTitles, whose indexes are adapter positions that clickListItem accepts directly.
 * Titles carry a System.nanoTime tag, so rows left in the shared backend by other tests never
 * match. signInKeepingHome lets a test end Home as the system would, and pullIntoEmptyList
 * switches the network around a pull.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import in.syterio.TFI.achievements.BrowseAlumniAchievements;
import in.syterio.TFI.achievements.BrowseCollegeAchievements;
import in.syterio.TFI.achievements.DisplayAchievements;
import in.syterio.TFI.achievements.SubmitAchievements;
import in.syterio.TFI.discussion.BrowseDiscussion;
import in.syterio.TFI.discussion.DisplayDiscussion;
import in.syterio.TFI.discussion.SubmitDiscussion;
import in.syterio.TFI.home.HomeFragment;

/** Discussions and achievements: browse, read, submit. */
public class DiscussionTest extends AppTestBase {

	@Test
	public void discussionsListNewestFirstAndOpenWithTitleContentAndOwner() throws Exception {
		// The nanoTime tag makes both titles unique, so indexOf below finds only this test's rows.
		String tag = "Disc" + System.nanoTime();
		// The older row is created first, so its createdAt is earlier and a newest-first list must
		// place it after the newer one.
		Backend.create("discussion", discussion(tag + " older", "Older body", "Ravi Menon"));
		Backend.create("discussion", discussion(tag + " newer", "Who is coming to the reunion?", "Ravi Menon"));

		Home home = signInNewUser(Backend.uniqueEmail("disc"), "Asha Rao");
		clickDrawerRow(home, 5);
		BrowseDiscussion browse = waitForFragment(home, BrowseDiscussion.class);
		ListView list = list(browse.getView(), R.id.lvDiscussion);
		// Only the older title is awaited; the newer one is checked by the assertion below.
		waitUntil("both discussions listed", () -> rowTitles(list).contains(tag + " older"));
		List<String> titles = rowTitles(list);
		int newer = titles.indexOf(tag + " newer");
		// newer > 0 rules out -1, meaning not listed, as well as position 0, which rows() in the
		// base treats as the header.
		assertTrue(newer > 0 && newer < titles.indexOf(tag + " older"));

		// newer is an adapter position taken from rowTitles, the same numbering clickListItem
		// uses.
		clickListItem(list, newer);
		DisplayDiscussion display = waitForFragment(home, DisplayDiscussion.class);
		assertEquals(tag + " newer", text(display.getView(), R.id.tvTitle));
		assertEquals("Who is coming to the reunion?", text(display.getView(), R.id.tvDetails));
		assertEquals("Ravi Menon", text(display.getView(), R.id.tvPostedBy));
	}

	@Test
	public void aDiscussionWithoutTitleIsRefusedAndAFilledOneIsStoredAndListed() throws Exception {
		String email = Backend.uniqueEmail("subdisc");
		String title = "Mentoring " + System.nanoTime();
		Home home = signInNewUser(email, "Asha Rao");
		clickDrawerRow(home, 5);
		click(waitForFragment(home, BrowseDiscussion.class).getView(), R.id.btSubmitDiscussion);
		View form = waitForFragment(home, SubmitDiscussion.class).getView();

		type(form, R.id.discussionContent, "Anyone up for mentoring juniors?");
		// This first submit has content but no title, so the form must refuse it with a toast and
		// stay on screen.
		click(form, R.id.submitDiscussion);
		assertEquals("Please enter news title", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof SubmitDiscussion);

		type(form, R.id.discussionTitle, title);
		click(form, R.id.submitDiscussion);
		BrowseDiscussion browse = waitForFragment(home, BrowseDiscussion.class);
		ListView list = list(browse.getView(), R.id.lvDiscussion);
		waitUntil("the new discussion listed", () -> rowTitles(list).contains(title));

		// The email is unique to this test, so exactly one row means the refused submit stored
		// nothing and the second stored once.
		JSONArray rows = Backend.find("discussion", new JSONObject().put("ownerEmail", email));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals(title, row.getString("title"));
		assertEquals("Anyone up for mentoring juniors?", row.getString("content"));
		// The owner name is the profile name given at sign-in, not anything typed into the form.
		assertEquals("Asha Rao", row.getString("discussionOwner"));
	}

	@Test
	public void alumniAchievementsListOnlyAlumniOnesAndOpenWithTheirFields() throws Exception {
		String tag = "Ach" + System.nanoTime();
		// One achievement of each type is seeded, so the alumni list can be checked both to
		// include its own and to leave out the other.
		Backend.create("achievements", achievement(tag + " alumni", "Won the national award", "Alumni", "Ravi Menon"));
		Backend.create("achievements", achievement(tag + " college", "Won the debate cup", "College", "admin"));

		Home home = signInNewUser(Backend.uniqueEmail("ach"), "Asha Rao");
		clickDrawerRow(home, 6);
		BrowseAlumniAchievements browse = waitForFragment(home, BrowseAlumniAchievements.class);
		ListView list = list(browse.getView(), R.id.lvAchievements);
		waitUntil("the alumni achievement listed", () -> rowTitles(list).contains(tag + " alumni"));
		// Checked only after the alumni row has appeared, so the list has loaded and the college
		// row's absence is meaningful.
		assertFalse(rowTitles(list).contains(tag + " college"));

		clickListItem(list, rowTitles(list).indexOf(tag + " alumni"));
		DisplayAchievements display = waitForFragment(home, DisplayAchievements.class);
		assertEquals(tag + " alumni", text(display.getView(), R.id.tvTitle));
		assertEquals("Won the national award", text(display.getView(), R.id.tvDetails));
		assertEquals("Ravi Menon", text(display.getView(), R.id.tvPostedBy));
	}

	@Test
	public void collegeAchievementsListOnlyCollegeOnesAndOpenWithTheirFields() throws Exception {
		String tag = "Ach" + System.nanoTime();
		Backend.create("achievements", achievement(tag + " alumni", "Won the national award", "Alumni", "Ravi Menon"));
		Backend.create("achievements", achievement(tag + " college", "Won the debate cup", "College", "admin"));

		Home home = signInNewUser(Backend.uniqueEmail("ach"), "Asha Rao");
		clickDrawerRow(home, 6);
		// The college list is reached from a button on the alumni screen, which the drawer opens
		// first.
		click(waitForFragment(home, BrowseAlumniAchievements.class).getView(), R.id.btCollegeAchievements);
		BrowseCollegeAchievements browse = waitForFragment(home, BrowseCollegeAchievements.class);
		ListView list = list(browse.getView(), R.id.lvAchievements);
		waitUntil("the college achievement listed", () -> rowTitles(list).contains(tag + " college"));
		assertFalse(rowTitles(list).contains(tag + " alumni"));

		clickListItem(list, rowTitles(list).indexOf(tag + " college"));
		DisplayAchievements display = waitForFragment(home, DisplayAchievements.class);
		assertEquals(tag + " college", text(display.getView(), R.id.tvTitle));
		assertEquals("Won the debate cup", text(display.getView(), R.id.tvDetails));
		assertEquals("admin", text(display.getView(), R.id.tvPostedBy));
	}

	@Test
	public void anAchievementWithoutTitleIsRefusedAndAFilledOneListsUnderAlumniAndOnHome() throws Exception {
		String email = Backend.uniqueEmail("subach");
		String title = "Marathon " + System.nanoTime();
		Home home = signInNewUser(email, "Asha Rao");
		clickDrawerRow(home, 6);
		click(waitForFragment(home, BrowseAlumniAchievements.class).getView(), R.id.btSubmitAchievement);
		View form = waitForFragment(home, SubmitAchievements.class).getView();
		// The action bar title is switched when the form opens.
		assertEquals("Submit Achievement", home.getActionBar().getTitle());

		type(form, R.id.achievementContent, "Ran my first full marathon");
		click(form, R.id.submitAchievement);
		assertEquals("Please enter achievement title", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof SubmitAchievements);

		type(form, R.id.achievementTitle, title);
		click(form, R.id.submitAchievement);
		BrowseAlumniAchievements browse = waitForFragment(home, BrowseAlumniAchievements.class);
		ListView list = list(browse.getView(), R.id.lvAchievements);
		waitUntil("the new achievement listed", () -> rowTitles(list).contains(title));

		JSONArray rows = Backend.find("achievements", new JSONObject().put("userEmail", email));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals(title, row.getString("title"));
		assertEquals("Ran my first full marathon", row.getString("content"));
		assertEquals("Alumni", row.getString("type"));
		assertEquals("Asha Rao", row.getString("userName"));
		// A new achievement is stored with type Alumni and zero likes, whatever the form holds.
		assertEquals(0, row.getInt("numberOfLikes"));

		// Drawer row 0 is the home feed, which must also list the new achievement.
		clickDrawerRow(home, 0);
		HomeFragment feed = waitForFragment(home, HomeFragment.class);
		ListView homeList = list(feed.getView(), R.id.homeList);
		waitUntil("the new achievement in the home feed", () -> rowTitles(homeList).contains(title));
	}

	@Test
	public void pullsOnListsLeftEmptyOfflineLoadTheirRows() throws Exception {
		String tag = "Empty" + System.nanoTime();
		// Home opens offline, so each list this test visits loads empty.
		Home home = signInNewUserOffline(Backend.uniqueEmail("empty"), "Asha Rao");

		clickDrawerRow(home, 5);
		// The row is created only after the screen has opened offline, so only the later pull can
		// bring it.
		Backend.create("discussion", discussion(tag + " discussion", "Body", "Ravi Menon"));
		pullIntoEmptyList(waitForFragment(home, BrowseDiscussion.class).getView(), R.id.lvDiscussion, true, tag + " discussion");

		clickDrawerRow(home, 6);
		click(waitForFragment(home, BrowseAlumniAchievements.class).getView(), R.id.btCollegeAchievements);
		BrowseCollegeAchievements college = waitForFragment(home, BrowseCollegeAchievements.class);
		Backend.create("achievements", achievement(tag + " college", "Won the debate cup", "College", "admin"));
		pullIntoEmptyList(college.getView(), R.id.lvAchievements, true, tag + " college");

		click(college.getView(), R.id.btAlumniAchievements);
		Backend.create("achievements", achievement(tag + " alumni", "Won the national award", "Alumni", "Ravi Menon"));
		// false makes the alumni list use a pull up rather than a pull down.
		pullIntoEmptyList(waitForFragment(home, BrowseAlumniAchievements.class).getView(), R.id.lvAchievements, false, tag + " alumni");
	}

	@Test
	public void aPullUpBringsTheDiscussionJustOlderThanTheOldestShown() throws Exception {
		String tag = "Page" + System.nanoTime();
		// 21 discussions, tagged 0 to 20, with 0 the oldest.
		for (int i = 0; i <= 20; i++)
			Backend.create("discussion", discussion(tag + " " + i, "Body", "Ravi Menon"));

		Home home = signInNewUser(Backend.uniqueEmail("page"), "Asha Rao");
		clickDrawerRow(home, 5);
		PullToRefreshListView view = (PullToRefreshListView) waitForFragment(home, BrowseDiscussion.class).getView().findViewById(R.id.lvDiscussion);
		ListView list = view.getRefreshableView();
		waitUntil("the first page", () -> rowTitles(list).contains(tag + " 1"));
		// The first page is expected to end at tag 1, so tag 0 is the one just older than the
		// oldest shown.
		assertFalse(rowTitles(list).contains(tag + " 0"));
		// Scrolling to the last row puts the list's bottom on screen, where a pull up starts.
		list.setSelection(list.getCount() - 1);
		waitUntil("the end of the list", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		pullUp(view);
		waitUntil("the next older discussion", () -> rowTitles(list).contains(tag + " 0"));
	}

	@Test
	public void aPullStillRunningWhenTheUserLeavesTheAppEndsQuietly() throws Exception {
		// The controller is kept so that Home can be paused, stopped and destroyed while the pull
		// is still running.
		ActivityController<Home> controller = signInKeepingHome("leave");
		Home home = controller.get();
		clickDrawerRow(home, 5);
		View root = waitForFragment(home, BrowseDiscussion.class).getView();
		// Waiting for the adapter ensures the pull acts on a list that has finished its first
		// load.
		waitUntil("the discussions", () -> list(root, R.id.lvDiscussion).getAdapter() != null);

		// A new row gives the pull a reply with data to deliver after Home is gone.
		Backend.create("discussion", discussion("Late " + System.nanoTime(), "Body", "Ravi Menon"));
		pullDown((PullToRefreshListView) root.findViewById(R.id.lvDiscussion));
		// Home is destroyed while the pull's request is still in flight.
		controller.pause().stop().destroy();
		// The reply's callback runs here against the destroyed screen; any exception it throws on
		// the main looper would fail the test.
		waitUntil("the pull's reply", () -> !ParseTestReset.busy() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void discussionRowsAreDrawnWithTheirOwnScreensContext() throws Exception {
		Backend.create("discussion", discussion("Ctx " + System.nanoTime(), "Body", "Ravi Menon"));
		Home first = signInNewUser(Backend.uniqueEmail("ctx"), "Asha Rao");
		clickDrawerRow(first, 5);
		ListView firstList = list(waitForFragment(first, BrowseDiscussion.class).getView(), R.id.lvDiscussion);
		// A count above 1 means at least one discussion row beyond position 0.
		waitUntil("the discussions", () -> firstList.getAdapter() != null && firstList.getAdapter().getCount() > 1);

		// A second Home is built from the same intent while the first one stays alive.
		Home second = launch(first.getIntent()); // Home made again, e.g. after the app was left
		waitForFragment(second, HomeFragment.class);
		clickDrawerRow(second, 5);
		ListView secondList = list(waitForFragment(second, BrowseDiscussion.class).getView(), R.id.lvDiscussion);
		waitUntil("the discussions", () -> secondList.getAdapter() != null && secondList.getAdapter().getCount() > 1);
		// A row drawn now for the first list must use the first Home as its context, not the Home
		// made later.
		assertSame(first, firstList.getAdapter().getView(1, null, firstList).getContext());
	}

	@Test
	public void aFailedDiscussionSaveIsToldAndOneLeftBeforeItsSaveEndsIsStored() throws Exception {
		String title = "Careers " + System.nanoTime();
		ActivityController<Home> controller = signInKeepingHome("subdisc");
		Home home = controller.get();
		clickDrawerRow(home, 5);
		click(waitForFragment(home, BrowseDiscussion.class).getView(), R.id.btSubmitDiscussion);
		View form = waitForFragment(home, SubmitDiscussion.class).getView();
		type(form, R.id.discussionTitle, title);
		type(form, R.id.discussionContent, "Who can talk about careers?");

		// The class-level permissions are read so that they can be restored exactly afterwards.
		JSONObject open = Backend.call("GET", "/schemas/discussion", null).getJSONObject("classLevelPermissions");
		// A copy of the permissions with create set to an empty object, which under Parse Server
		// lets no client create discussion rows, so the app's save fails.
		Backend.call("PUT", "/schemas/discussion", new JSONObject().put("classLevelPermissions",
				new JSONObject(open.toString()).put("create", new JSONObject())));
		// The finally block restores the permissions even if the wait times out, since the backend
		// is shared by every test.
		try {
			click(form, R.id.submitDiscussion);
			waitUntil("the failed save told", () -> "Your discussion topic could not be added".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Backend.call("PUT", "/schemas/discussion", new JSONObject().put("classLevelPermissions", open));
		}
		// A failed save keeps the user on the form with the typed fields, so it can be submitted
		// again.
		assertTrue(currentFragment(home) instanceof SubmitDiscussion);

		JSONObject byTitle = new JSONObject().put("title", title);
		// Submitting again and then leaving at once tests a save that must finish after Home is
		// destroyed.
		click(form, R.id.submitDiscussion);
		controller.pause().stop().destroy(); // the user leaves the app
		// Exactly one row by title also proves the refused first attempt left nothing behind.
		waitUntil("the discussion stored", () -> !ParseTestReset.busy() && shadowOf(Looper.getMainLooper()).isIdle()
				&& Backend.find("discussion", byTitle).length() == 1);
	}

	@Test
	public void anAchievementPictureThatFailsToLoadIsTriedOnceMoreThenLeftOut() throws Exception {
		String title = "No picture " + System.nanoTime();
		// missingFile names a file the backend lacks, so every load of this picture fails.
		Backend.create("achievements", achievement(title, "Won the national award", "Alumni", "Ravi Menon").put("picture", Backend.missingFile()));

		Home home = signInNewUser(Backend.uniqueEmail("ach"), "Asha Rao");
		clickDrawerRow(home, 6);
		ListView list = list(waitForFragment(home, BrowseAlumniAchievements.class).getView(), R.id.lvAchievements);
		waitUntil("the achievement listed", () -> rowTitles(list).contains(title));
		clickListItem(list, rowTitles(list).indexOf(title));
		ImageView picture = (ImageView) waitForFragment(home, DisplayAchievements.class).getView().findViewById(R.id.ivAchievement);
		// The screen leaves the picture out by setting its height to 0, which is awaited here
		// after the retry.
		waitUntil("the picture left out after its retry", () -> picture.getLayoutParams().height == 0);
	}

	/** Signs in a new user as signIn does, keeping Home's controller so that a test can end Home as the system does. */
	private static ActivityController<Home> signInKeepingHome(String tag) throws Exception {
		// The user is created with state Home, so signing in leads to Home, as in signInNewUser.
		String email = Backend.uniqueEmail(tag);
		Backend.createUser(email, PASSWORD, "Asha Rao", "Home", null);
		// Unlike launch, buildActivity here returns the controller, so the caller can drive Home's
		// lifecycle later.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class, signInIntent(email, PASSWORD)).setup();
		// Waits for HomeFragment with no progress dialog showing, the same point signIn waits for.
		waitUntil("Home's first screen", () -> currentFragment(controller.get()) instanceof HomeFragment
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return controller;
	}

	/** Waits for the screen's offline list to be empty, goes online, pulls and waits for the row; then offline again. */
	private static void pullIntoEmptyList(View root, int id, boolean down, String title) {
		// The noItemFound view being shown means the offline load left the list empty.
		waitUntil("the empty offline list", () -> root.findViewById(R.id.noItemFound).isShown());
		// The device goes online before the pull, so the pull can reach the backend.
		setOnline(true);
		PullToRefreshListView view = (PullToRefreshListView) root.findViewById(id);
		if (down)
			pullDown(view);
		else
			pullUp(view);
		waitUntil(title + " after a pull on the empty list", () -> rowTitles(view.getRefreshableView()).contains(title));
		// Going offline again makes the next screen this test opens also load empty.
		setOnline(false);
	}

	private static JSONObject discussion(String title, String content, String owner) throws Exception {
		// The owner email is a fixed address, so queries by a test user's unique email never match
		// seeded rows.
		return new JSONObject().put("title", title).put("content", content).put("discussionOwner", owner)
				.put("ownerEmail", "ravi@example.org").put("numberOfLikes", 0).put("numberOfComments", 0);
	}

	private static JSONObject achievement(String title, String content, String type, String userName) throws Exception {
		return new JSONObject().put("title", title).put("content", content).put("type", type).put("userName", userName)
				.put("userEmail", "ravi@example.org").put("numberOfLikes", 0).put("numberOfComments", 0);
	}

	private static ListView list(View root, int id) {
		// PullToRefreshListView wraps the real ListView, whose adapter and positions the tests
		// use.
		return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The tvTitle of each adapter row of the list, by position (null for rows without one). */
	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list rather than failing, so waits on rowTitles keep
		// polling until the first load.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes each call inflate a fresh row, and rows without a tvTitle,
			// such as position 0, give null.
			TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle);
			titles.add(title == null ? null : title.getText().toString());
		}
		return titles;
	}
}
