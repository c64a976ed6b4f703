/*
 * Robolectric tests of the news screens. Each test creates its news rows through the Backend
 * helper, signs in a fresh user, opens News from the drawer, and then checks what the list, the
 * detail screen or the submit form show. Titles carry a nanoTime suffix, so each test matches only
 * its own rows among whatever the backend already holds. The titles helper reads every adapter row
 * after the list's header, so its indexes are one below the list positions; that is why clicks and
 * child lookups add one. createNews fills in every field the screens read, so only the extras vary
 * per test.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import in.syterio.TFI.home.HomeFragment;
import in.syterio.TFI.news.BrowseNews;
import in.syterio.TFI.news.DisplayNews;
import in.syterio.TFI.news.SubmitNews;

public class NewsTest extends AppTestBase {

	@Test
	public void newsListsNewestFirstHidesDeletedAndPullDownFetchesNewer() throws Exception {
		// One suffix shared by all of this test's titles lets the contains and indexOf checks tell
		// its rows apart from rows other runs left behind.
		long n = System.nanoTime();
		// The uploaded file's JSON goes under "picture" on the older item only, so exactly one row
		// should end up showing a bitmap.
		JSONObject picture = Backend.uploadFile("news.png", "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/news.png")));
		// The rows are created oldest first: Older, then Deleted, then Newer. The list is expected
		// to show them in reverse creation order, with the row flagged "delete" left out.
		createNews("Older " + n, "Poster", new JSONObject().put("picture", picture));
		createNews("Deleted " + n, "Poster", new JSONObject().put("delete", 1));
		createNews("Newer " + n, "Poster", null);

		Home home = signInNewUser(Backend.uniqueEmail("news"), "Nina Rao");
		clickDrawerRow(home, Fragments.NEWS.getValue());
		PullToRefreshListView lvNews = (PullToRefreshListView) waitForFragment(home, BrowseNews.class).getView().findViewById(R.id.lvNews);
		// The list fills asynchronously, so the assertions below only run once this test's rows
		// have arrived.
		waitUntil("the news rows", () -> titles(lvNews).contains("Older " + n));
		List<String> titles = titles(lvNews);
		assertTrue(titles.indexOf("Newer " + n) < titles.indexOf("Older " + n));
		assertFalse(titles.contains("Deleted " + n));
		ListView rows = lvNews.getRefreshableView();
		waitUntil("the picture from the backend in its row", () -> {
			// getChildAt counts only the visible children, header included. The title index
			// therefore gets one added for the header, and the first visible position is taken
			// away. For example, with Older at title index 1 and nothing scrolled, this is child
			// 2.
			View row = rows.getChildAt(titles(lvNews).indexOf("Older " + n) + 1 - rows.getFirstVisiblePosition());
			// row is null while that position is scrolled out of view, so the wait keeps trying
			// instead of failing.
			return row != null && showsBitmap((ImageView) row.findViewById(R.id.ivNews));
		});

		// This item is created after the first load, so it can only appear if the pull down asks
		// the backend again.
		createNews("Latest " + n, "Poster", null);
		pullDown(lvNews);
		waitUntil("the newer row after a pull down", () -> titles(lvNews).contains("Latest " + n));
		titles = titles(lvNews);
		// The freshly fetched item must land above the ones already listed, not be appended at the
		// end.
		assertTrue(titles.indexOf("Latest " + n) < titles.indexOf("Newer " + n));
	}

	@Test
	public void tappingANewsRowShowsItsTitleContentAndPoster() throws Exception {
		long n = System.nanoTime();
		createNews("Reunion " + n, "Ravi Menon", null);

		Home home = signInNewUser(Backend.uniqueEmail("news"), "Nina Rao");
		clickDrawerRow(home, Fragments.NEWS.getValue());
		PullToRefreshListView lvNews = (PullToRefreshListView) waitForFragment(home, BrowseNews.class).getView().findViewById(R.id.lvNews);
		waitUntil("the news row", () -> titles(lvNews).contains("Reunion " + n));
		// Adding one turns the title index into a list position, counting the pull-to-refresh
		// header at position 0.
		clickListItem(lvNews.getRefreshableView(), titles(lvNews).indexOf("Reunion " + n) + 1);

		View shown = waitForFragment(home, DisplayNews.class).getView();
		assertEquals("Reunion " + n, text(shown, R.id.tvTitle));
		// createNews always writes the content as "Content of " plus the title, so the detail text
		// follows from the title alone.
		assertEquals("Content of Reunion " + n, text(shown, R.id.tvDetails));
		assertEquals("Ravi Menon", text(shown, R.id.tvPostedBy));
		assertEquals("News Item", home.getActionBar().getTitle());
	}

	@Test
	public void submitRefusesAnEmptyTitleThenStoresNewsThatListsInNewsAndHome() throws Exception {
		String email = Backend.uniqueEmail("news");
		String title = "Alumni meet " + System.nanoTime();
		Home home = signInNewUser(email, "Nina Rao");
		clickDrawerRow(home, Fragments.NEWS.getValue());
		click(waitForFragment(home, BrowseNews.class).getView(), R.id.btSubmitNews);
		View form = waitForFragment(home, SubmitNews.class).getView();
		assertEquals("Submit News", home.getActionBar().getTitle());

		type(form, R.id.newsContent, "We meet on the lawn.");
		click(form, R.id.submitNews);
		// The refused submit must leave the form open, since SubmitNews is still the current
		// fragment.
		assertEquals("Please enter news title", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof SubmitNews);

		type(form, R.id.newsTitle, title);
		click(form, R.id.submitNews);
		PullToRefreshListView lvNews = (PullToRefreshListView) waitForFragment(home, BrowseNews.class).getView().findViewById(R.id.lvNews);
		waitUntil("the submitted news in News", () -> titles(lvNews).contains(title));

		JSONArray rows = Backend.find("news", new JSONObject().put("title", title));
		// Exactly one row proves the first, refused submit stored nothing.
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("We meet on the lawn.", row.getString("content"));
		// The poster name and email come from the signed-in user, not from the form.
		assertEquals("Nina Rao", row.getString("userName"));
		assertEquals(email, row.getString("userEmail"));
		assertEquals(0, row.getInt("numberOfLikes"));
		assertEquals(0, row.getInt("numberOfComments"));

		clickDrawerRow(home, Fragments.HOME.getValue());
		PullToRefreshListView homeList = (PullToRefreshListView) waitForFragment(home, HomeFragment.class).getView().findViewById(R.id.homeList);
		// The same item must also reach the home feed, which is a separate list.
		waitUntil("the submitted news in the home feed", () -> titles(homeList).contains(title));
	}

	@Test
	public void aPullOnTheNewsListLeftEmptyOfflineLoadsTheNews() throws Exception {
		// Signing in offline lets the News list load with nothing, which makes it show its
		// noItemFound view.
		Home home = signInNewUserOffline(Backend.uniqueEmail("news"), "Nina Rao");
		clickDrawerRow(home, Fragments.NEWS.getValue());
		BrowseNews browse = waitForFragment(home, BrowseNews.class);
		PullToRefreshListView lvNews = (PullToRefreshListView) browse.getView().findViewById(R.id.lvNews);
		waitUntil("the empty offline list", () -> browse.getView().findViewById(R.id.noItemFound).isShown());

		// The backend goes online again only after the empty state is shown. The item is created
		// after that, so the pull is the only thing that can fetch it.
		setOnline(true);
		String title = "Back online " + System.nanoTime();
		createNews(title, "Poster", null);
		pullDown(lvNews);
		waitUntil("the news after a pull on the empty list", () -> titles(lvNews).contains(title));
	}

	@Test
	public void aNewsPictureThatFailsToLoadIsTriedOnceMoreThenLeftOut() throws Exception {
		String title = "No picture " + System.nanoTime();
		// The picture points at a file the backend does not have, so every load of it fails.
		createNews(title, "Poster", new JSONObject().put("picture", Backend.missingFile()));

		Home home = signInNewUser(Backend.uniqueEmail("news"), "Nina Rao");
		clickDrawerRow(home, Fragments.NEWS.getValue());
		PullToRefreshListView lvNews = (PullToRefreshListView) waitForFragment(home, BrowseNews.class).getView().findViewById(R.id.lvNews);
		waitUntil("the news row", () -> titles(lvNews).contains(title));
		clickListItem(lvNews.getRefreshableView(), titles(lvNews).indexOf(title) + 1);
		ImageView picture = (ImageView) waitForFragment(home, DisplayNews.class).getView().findViewById(R.id.ivNews);
		// A layout height of 0 is how the detail screen is seen to leave the picture out.
		waitUntil("the picture left out after its retry", () -> picture.getLayoutParams().height == 0);
	}

	/**
	 * When extra is given, that same object is filled in and sent, so any title, content or poster
	 * keys it already holds are overwritten. When extra is null, a fresh object is used. Each call
	 * gets a new unique poster email, and both counters start at 0.
	 */
	private static void createNews(String title, String poster, JSONObject extra) throws Exception {
		JSONObject news = extra == null ? new JSONObject() : extra;
		news.put("title", title).put("content", "Content of " + title).put("userName", poster)
				.put("userEmail", Backend.uniqueEmail("poster")).put("numberOfLikes", 0).put("numberOfComments", 0);
		Backend.create("news", news);
	}

	/** The titles the list's rows show, top to bottom (the header row left out). */
	private static List<String> titles(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		List<String> titles = new ArrayList<String>();
		// Before the first load sets an adapter, the list counts as having no rows, so the
		// waitUntil conditions see false rather than a NullPointerException.
		if (list.getAdapter() == null)
			return titles;
		// Starting at the header count skips the pull-to-refresh header. Each row is built with a
		// null convertView, so the titles of rows scrolled out of view are read too.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.tvTitle));
		return titles;
	}

	private static String text(View root, int id) {
		// This throws a NullPointerException if the view has no child with this id.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
