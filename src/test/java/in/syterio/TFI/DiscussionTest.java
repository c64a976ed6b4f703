package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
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
		String tag = "Disc" + System.nanoTime();
		Backend.create("discussion", discussion(tag + " older", "Older body", "Ravi Menon"));
		Backend.create("discussion", discussion(tag + " newer", "Who is coming to the reunion?", "Ravi Menon"));

		Home home = signInNewUser(Backend.uniqueEmail("disc"), "Asha Rao");
		clickDrawerRow(home, 5);
		BrowseDiscussion browse = waitForFragment(home, BrowseDiscussion.class);
		ListView list = list(browse.getView(), R.id.lvDiscussion);
		waitUntil("both discussions listed", () -> rowTitles(list).contains(tag + " older"));
		List<String> titles = rowTitles(list);
		int newer = titles.indexOf(tag + " newer");
		assertTrue(newer > 0 && newer < titles.indexOf(tag + " older"));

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
		click(form, R.id.submitDiscussion);
		assertEquals("Please enter news title", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof SubmitDiscussion);

		type(form, R.id.discussionTitle, title);
		click(form, R.id.submitDiscussion);
		BrowseDiscussion browse = waitForFragment(home, BrowseDiscussion.class);
		ListView list = list(browse.getView(), R.id.lvDiscussion);
		waitUntil("the new discussion listed", () -> rowTitles(list).contains(title));

		JSONArray rows = Backend.find("discussion", new JSONObject().put("ownerEmail", email));
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals(title, row.getString("title"));
		assertEquals("Anyone up for mentoring juniors?", row.getString("content"));
		assertEquals("Asha Rao", row.getString("discussionOwner"));
	}

	@Test
	public void alumniAchievementsListOnlyAlumniOnesAndOpenWithTheirFields() throws Exception {
		String tag = "Ach" + System.nanoTime();
		Backend.create("achievements", achievement(tag + " alumni", "Won the national award", "Alumni", "Ravi Menon"));
		Backend.create("achievements", achievement(tag + " college", "Won the debate cup", "College", "admin"));

		Home home = signInNewUser(Backend.uniqueEmail("ach"), "Asha Rao");
		clickDrawerRow(home, 6);
		BrowseAlumniAchievements browse = waitForFragment(home, BrowseAlumniAchievements.class);
		ListView list = list(browse.getView(), R.id.lvAchievements);
		waitUntil("the alumni achievement listed", () -> rowTitles(list).contains(tag + " alumni"));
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
		assertEquals(0, row.getInt("numberOfLikes"));

		clickDrawerRow(home, 0);
		HomeFragment feed = waitForFragment(home, HomeFragment.class);
		ListView homeList = list(feed.getView(), R.id.homeList);
		waitUntil("the new achievement in the home feed", () -> rowTitles(homeList).contains(title));
	}

	private static JSONObject discussion(String title, String content, String owner) throws Exception {
		return new JSONObject().put("title", title).put("content", content).put("discussionOwner", owner)
				.put("ownerEmail", "ravi@example.org").put("numberOfLikes", 0).put("numberOfComments", 0);
	}

	private static JSONObject achievement(String title, String content, String type, String userName) throws Exception {
		return new JSONObject().put("title", title).put("content", content).put("type", type).put("userName", userName)
				.put("userEmail", "ravi@example.org").put("numberOfLikes", 0).put("numberOfComments", 0);
	}

	private static ListView list(View root, int id) {
		return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The tvTitle of each adapter row of the list, by position (null for rows without one). */
	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle);
			titles.add(title == null ? null : title.getText().toString());
		}
		return titles;
	}
}
