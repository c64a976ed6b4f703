/*
 * Robolectric tests that drive the Jobs screens of the Home activity against a live backend. Each
 * test seeds rows through Backend, signs in a new user, moves between screens with drawer and
 * button clicks, and waits for each fragment and list. It then checks view text, toasts, dialogs,
 * backend rows or shared preferences. Titles and fields carry a System.nanoTime() tag, so a run
 * matches only its own rows even when older rows remain on the backend. The list helpers share one
 * rule: row 0 of every jobs list is a header, so an item's list position is its index in
 * titles(list) plus one.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import in.syterio.TFI.jobs.BrowseJobsFragment;
import in.syterio.TFI.jobs.DisplayJobsFragment;
import in.syterio.TFI.jobs.JobSearchFragment;
import in.syterio.TFI.jobs.MyJobs;
import in.syterio.TFI.jobs.PostNewJobFragment;
import in.syterio.TFI.jobs.RecruitFromCollegeFragment;

/** Jobs: browse and read, search, my jobs and editing, posting a job, recruiting from the school. */
public class JobsTest extends AppTestBase {

	/** Creates a published job as the school does (master key); returns its objectId. */
	private static String createJob(String title, String company, String location, String industry, String posterEmail,
			String posterName) throws Exception {
		// ctc, minExpReq and details are fixed for every seeded job; later tests depend on "12
		// LPA" as the unchanged salary and on the HTML details appearing as plain "Remote
		// friendly".
		return Backend.create("jobs", new JSONObject().put("title", title).put("company", company).put("location", location)
				.put("industry", industry).put("ctc", "12 LPA").put("howToApply", "Mail hr@example.org")
				.put("minExpReq", "2 years").put("details", "<b>Remote</b> friendly").put("username", posterName)
				.put("useremail", posterEmail));
	}

	/** Opens Jobs from the drawer and waits for its list. */
	private static ListView openJobs(Home home) {
		// Drawer position 4 must be the Jobs entry; every test enters the Jobs screens through
		// here.
		clickDrawerRow(home, 4);
		return waitForList(waitForFragment(home, BrowseJobsFragment.class));
	}

	/** Waits until a jobs list screen has read its rows, and returns its list (row 0 is the header). */
	private static ListView waitForList(Fragment screen) {
		// The pull-to-refresh view wraps the real ListView, which is the one that owns the adapter
		// and the rows.
		ListView list = ((PullToRefreshListView) screen.getView().findViewById(R.id.lvJobsList)).getRefreshableView();
		// The adapter stays null until the screen has finished its first read, so reading titles
		// earlier would see no rows.
		waitUntil("the jobs list", () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Asserting presence first, with the title as the message, makes a missing job fail with its
	 * name instead of clicking position 0, the header.
	 */
	private static void openRow(ListView list, String title) {
		assertTrue(title, titles(list).contains(title));
		clickListItem(list, titles(list).indexOf(title) + 1);
	}

	/** From the jobs list, opens the search screen and searches with the given fields. */
	private static ListView search(Home home, String location, String company, String industry) {
		// The search button sits on whichever jobs tab is current, and results come back in a
		// BrowseJobsFragment rather than a separate results screen; empty strings leave a field
		// blank.
		click(currentFragment(home).getView(), R.id.btJobTabSearchJobs);
		View form = waitForFragment(home, JobSearchFragment.class).getView();
		type(form, R.id.etLocation, location);
		type(form, R.id.etCompany, company);
		type(form, R.id.etIndustry, industry);
		click(form, R.id.btSearchJob);
		return waitForList(waitForFragment(home, BrowseJobsFragment.class));
	}

	@Test
	public void jobsListAndOpenWithTheirFields() throws Exception {
		// The nanosecond tag keeps titles unique across runs that share one backend.
		String tag = "" + System.nanoTime();
		createJob("Data Analyst " + tag, "Acme Analytics", "Pune", "analytics", "hr" + tag + "@example.org", "Meera Shah");
		Home home = signInNewUser(Backend.uniqueEmail("jobs"), "Ravi Kumar");

		ListView list = openJobs(home);
		// indexOf returns -1 for a missing title, which gives position 0, so the next assertion
		// catches absence.
		int position = titles(list).indexOf("Data Analyst " + tag) + 1;
		assertTrue(position > 0);
		// Building the row straight from the adapter checks its text without scrolling it on
		// screen; list rows prefix labels such as "Company: ", while the detail screen shows bare
		// values.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("Company: Acme Analytics", text(row, R.id.tvCompany));
		assertEquals("Location: Pune", text(row, R.id.tvLocation));

		clickListItem(list, position);
		View job = waitForFragment(home, DisplayJobsFragment.class).getView();
		assertEquals("Data Analyst " + tag, text(job, R.id.tvTitle));
		assertEquals("Acme Analytics", text(job, R.id.tvCompany));
		assertEquals("Pune", text(job, R.id.tvLocation));
		assertEquals("12 LPA", text(job, R.id.tvCTC));
		assertEquals("2 years", text(job, R.id.tvExperienceReqd));
		assertEquals("Mail hr@example.org", text(job, R.id.tvHth));
		// The stored details contain HTML tags, so this checks that the detail screen renders the
		// markup rather than showing it raw.
		assertEquals("Remote friendly", text(job, R.id.tvOtherDetails));
		// The poster line uses the username field of the job, not the signed-in user.
		assertEquals("Posted By: Meera Shah", text(job, R.id.tvPostedBy));
		// someone else's job: no edit icon
		assertEquals(View.INVISIBLE, job.findViewById(R.id.ivEditJobs).getVisibility());
	}

	@Test
	public void searchesByLocationCompanyAndIndustryListOnlyTheMatchingJobs() throws Exception {
		String tag = "" + System.nanoTime();
		String a = "Backend Engineer " + tag, b = "Store Manager " + tag;
		createJob(a, "Alpha Soft " + tag, "Nashik West " + tag, "software" + tag, "hr@alpha.example.org", "Alpha HR");
		createJob(b, "Beta Retail " + tag, "Indore East " + tag, "retail" + tag, "hr@beta.example.org", "Beta HR");
		Home home = signInNewUser(Backend.uniqueEmail("jobsearch"), "Kiran Das");
		openJobs(home);

		// Mixed case such as "NASHIK west" must still match "Nashik West", so matching ignores
		// case; the tag in every searched field makes exact list equality possible.
		assertEquals(Arrays.asList(a), titles(search(home, "NASHIK west " + tag, "", "")));
		assertEquals(Arrays.asList(b), titles(search(home, "", "beta RETAIL " + tag, "")));
		assertEquals(Arrays.asList(a), titles(search(home, "", "", "Software" + tag)));
	}

	@Test
	public void currentLocationListsTheJobsOfTheNearestPlace() throws Exception {
		String tag = "" + System.nanoTime();
		String near = "Civil Engineer " + tag, far = "Site Supervisor " + tag;
		createJob(near, "Deccan Builders", "Pune", "construction", "hr@deccan.example.org", "Deccan HR");
		createJob(far, "Coastal Builders", "Chennai", "construction", "hr@coastal.example.org", "Coastal HR");
		Home home = signInNewUser(Backend.uniqueEmail("joblocation"), "Neha Joshi");
		// The coordinates are set as the last known GPS fix, which the current-location search
		// reads instead of waiting for a live update.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.5204);
		fix.setLongitude(73.8567);
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		openJobs(home);

		click(currentFragment(home).getView(), R.id.btJobTabSearchJobs);
		View form = waitForFragment(home, JobSearchFragment.class).getView();
		click(form, R.id.cbCurrentLocation);
		// Checking the box shows a dialog while the place is looked up; the test waits for that
		// dialog to close before reading the form.
		waitUntil("the place lookup", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((CheckBox) form.findViewById(R.id.cbCurrentLocation)).isChecked());
		// With current location on, the typed location field is disabled and ignored.
		assertFalse(form.findViewById(R.id.etLocation).isEnabled());
		click(form, R.id.btSearchJob);

		ListView list = waitForList(waitForFragment(home, BrowseJobsFragment.class));
		assertTrue(titles(list).contains(near));
		assertFalse(titles(list).contains(far));
		List<String> placeNames = Arrays.asList("pune", "maharashtra");
		// Every result row must have a location_search value of either the city or the state name,
		// so rows found through the state still count as near.
		for (ParseObject row : rows(list))
			assertTrue(row.getString("location"), placeNames.contains(row.getString("location_search")));
	}

	@Test
	public void myJobsListsOnlyMyJobsAndAnEditChangesTheJob() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("myjobs");
		String mine = "QA Lead " + tag, theirs = "QA Intern " + tag;
		// Both jobs share company and location and differ only in the poster email, so the My Jobs
		// list must filter on useremail alone.
		String mineId = createJob(mine, "Gamma Labs", "Mumbai", "testing", email, "Sara Iyer");
		createJob(theirs, "Gamma Labs", "Mumbai", "testing", "other" + tag + "@example.org", "Other Person");
		Home home = signInNewUser(email, "Sara Iyer");
		openJobs(home);

		click(currentFragment(home).getView(), R.id.btJobTabMyJobs);
		ListView list = waitForList(waitForFragment(home, MyJobs.class));
		assertEquals(Arrays.asList(mine), titles(list));

		openRow(list, mine);
		View job = waitForFragment(home, DisplayJobsFragment.class).getView();
		// The edit icon appears only on jobs whose poster email matches the signed-in user.
		assertEquals(View.VISIBLE, job.findViewById(R.id.ivEditJobs).getVisibility());
		click(job, R.id.ivEditJobs);

		View form = waitForFragment(home, PostNewJobFragment.class).getView();
		assertEquals(mine, text(form, R.id.etJobTitle));
		assertEquals("12 LPA", text(form, R.id.etCtc));
		type(form, R.id.etJobTitle, "Senior QA Lead " + tag);
		type(form, R.id.etCtc, "18 LPA");
		click(form, R.id.btPostJob);
		// The toast is checked straight after the click, before any wait, so it is shown as soon
		// as the save starts, while the backend write finishes later.
		assertEquals("Your Job has been updated.", ShadowToast.getTextOfLatestToast());
		waitForFragment(home, BrowseJobsFragment.class);
		// The save is asynchronous, so the backend is polled until the new title lands.
		waitUntil("the edited job on the backend",
				() -> Backend.get("jobs", mineId).optString("title").equals("Senior QA Lead " + tag));
		JSONObject saved = Backend.get("jobs", mineId);
		assertEquals("18 LPA", saved.getString("ctc"));
		assertEquals("Gamma Labs", saved.getString("company"));
		// title_search holds a lowercase copy of the title and must be rewritten on every edit, or
		// later searches would miss the new title.
		assertEquals("senior qa lead " + tag, saved.getString("title_search"));
	}

	@Test
	public void postingAJobNeedsTheFirstThreeFieldsAndGoesToReview() throws Exception {
		String title = "Product Designer " + System.nanoTime();
		String email = Backend.uniqueEmail("postjob");
		Home home = signInNewUser(email, "Anil Menon");
		openJobs(home);
		click(currentFragment(home).getView(), R.id.btPostNewJob);
		View form = waitForFragment(home, PostNewJobFragment.class).getView();

		type(form, R.id.etJobTitle, title);
		type(form, R.id.etCompany, "Delta Design");
		click(form, R.id.btPostJob);
		// Title, company and location are required; with location still blank the post is refused
		// and the form stays open.
		assertEquals("First three fields are mandatory!", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof PostNewJobFragment);

		type(form, R.id.etJobLocation, "Bengaluru");
		type(form, R.id.etMinExpReq, "3 years");
		click(form, R.id.btPostJob);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Your job will be reviewed and posted shortly", shadowOf(dialog).getMessage().toString());
		JSONObject where = new JSONObject().put("title", title);
		// A lambda may only use effectively final locals, so the one-element array lets the wait
		// condition keep its last query result for the checks below.
		final JSONArray[] rows = new JSONArray[1];
		waitUntil("the temp_jobs row", () -> (rows[0] = Backend.find("temp_jobs", where)).length() == 1);
		JSONObject row = rows[0].getJSONObject(0);
		assertEquals("Delta Design", row.getString("company"));
		assertEquals("Bengaluru", row.getString("location"));
		assertEquals("3 years", row.getString("minExpReq"));
		assertEquals(email, row.getString("useremail"));
		assertEquals("Anil Menon", row.getString("username"));
		// New posts go to temp_jobs for review and never straight into jobs.
		assertEquals(0, Backend.find("jobs", where).length());

		// The neutral button closes the review dialog and returns to the browse list.
		dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		waitForFragment(home, BrowseJobsFragment.class);
	}

	@Test
	public void recruitFormNeedsTheOrganisationAndMarksBlankFieldsNotMentioned() throws Exception {
		String organisation = "Epsilon Works " + System.nanoTime();
		Home home = signInNewUser(Backend.uniqueEmail("recruit"), "Vikram Rao");
		openJobs(home);
		click(currentFragment(home).getView(), R.id.btRecruitFromCollege);
		View form = waitForFragment(home, RecruitFromCollegeFragment.class).getView();

		type(form, R.id.etContactPerson, "Lata Pillai");
		type(form, R.id.etContactPhone, "+91 98765 43210");
		click(form, R.id.btSubmitJob);
		// Organisation is the only required recruit field; the contact name and phone alone are
		// refused.
		assertEquals("Please enter name of the organisation", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(home) instanceof RecruitFromCollegeFragment);

		type(form, R.id.etOrganisation, organisation);
		click(form, R.id.btSubmitJob);
		waitForFragment(home, BrowseJobsFragment.class);
		JSONObject where = new JSONObject().put("organisation", organisation);
		final JSONArray[] rows = new JSONArray[1];
		waitUntil("the RecruitFromCollege row", () -> (rows[0] = Backend.find("RecruitFromCollege", where)).length() == 1);
		JSONObject row = rows[0].getJSONObject(0);
		assertEquals("Lata Pillai", row.getString("name"));
		assertEquals("+91 98765 43210", row.getString("phone"));
		// Blank optional fields are saved as the text "Not Mentioned" rather than left empty.
		assertEquals("Not Mentioned", row.getString("email"));
		assertEquals("Not Mentioned", row.getString("jobdetails"));
	}

	/**
	 * An edit that fails reports UPDATE_FAILED, while a new job or recruit form that fails reports
	 * SUBMIT_FAILED.
	 */
	private static final String UPDATE_FAILED = "Your Job could not be updated. Please try again.";
	private static final String SUBMIT_FAILED = "Your Job could not be submitted. Please try again.";

	/** From Jobs, opens My Jobs, the given job of mine and its edit form. */
	private static View editMyJob(Home home, String title) {
		// The caller must already have created the job with the signed-in user's email, or it will
		// not appear under My Jobs.
		openJobs(home);
		click(currentFragment(home).getView(), R.id.btJobTabMyJobs);
		openRow(waitForList(waitForFragment(home, MyJobs.class)), title);
		click(waitForFragment(home, DisplayJobsFragment.class).getView(), R.id.ivEditJobs);
		return waitForFragment(home, PostNewJobFragment.class).getView();
	}

	@Test
	public void anEditTheServerDoesNotStoreIsReportedAsNotSaved() throws Exception {
		String title = "Ops Lead " + System.nanoTime();
		String email = Backend.uniqueEmail("readonlyjob");
		String id = createJob(title, "Zeta Corp", "Delhi", "operations", email, "Ravi Nair");
		// readable by everyone, writable by no one
		Backend.update("jobs", id, new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
		Home home = signInNewUser(email, "Ravi Nair");
		View form = editMyJob(home, title);
		type(form, R.id.etCtc, "20 LPA");
		click(form, R.id.btPostJob);
		// The failure arrives asynchronously, so the test waits for the toast rather than checking
		// it straight away.
		waitUntil("the failed save reported", () -> UPDATE_FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// The stored salary is still the seeded value, so the refused edit left no partial change
		// behind.
		assertEquals("12 LPA", Backend.get("jobs", id).getString("ctc"));
	}

	@Test
	public void afterTheSessionEndsAnEditANewJobAndARecruitFormAreReportedAsNotSaved() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("endedjobs");
		createJob("Ops Analyst " + tag, "Eta Corp", "Delhi", "operations", email, "Tara Sen");
		Home home = signInNewUser(email, "Tara Sen");
		View form = editMyJob(home, "Ops Analyst " + tag);
		// The server session ends after the edit form is open, so the client still holds a token
		// that the backend now rejects.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());

		click(form, R.id.btPostJob);
		waitUntil("the failed edit reported", () -> UPDATE_FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// Even after a failed edit the app returns to the browse list, where the post button is
		// used next.
		click(waitForFragment(home, BrowseJobsFragment.class).getView(), R.id.btPostNewJob);
		form = waitForFragment(home, PostNewJobFragment.class).getView();
		type(form, R.id.etJobTitle, "Ops Manager " + tag);
		type(form, R.id.etCompany, "Eta Corp");
		type(form, R.id.etJobLocation, "Delhi");
		click(form, R.id.btPostJob);
		waitUntil("the failed post reported", () -> SUBMIT_FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// The review dialog still opens when a post fails, so it has to be dismissed to get back
		// to the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();

		click(waitForFragment(home, BrowseJobsFragment.class).getView(), R.id.btRecruitFromCollege);
		form = waitForFragment(home, RecruitFromCollegeFragment.class).getView();
		type(form, R.id.etOrganisation, "Theta Works " + tag);
		type(form, R.id.etContactPerson, "Tara Sen");
		type(form, R.id.etContactPhone, "+91 90000 00000");
		// Counting toasts before the click lets the wait tell this form's two toasts apart from
		// those of the earlier failures.
		int toasts = ShadowToast.shownToastCount();
		click(form, R.id.btSubmitJob);
		// the thanks, then the failure
		waitUntil("the failed form reported", () -> ShadowToast.shownToastCount() == toasts + 2
				&& SUBMIT_FAILED.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPullOnAnEmptyListShowsTheJobsAddedSince() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("emptyjobs");
		Home home = signInNewUser(email, "Dev Patel");
		openJobs(home);
		// The tagged location matches nothing yet, so the search list starts empty.
		ListView found = search(home, "Ranchi " + tag, "", "");
		assertEquals(0, titles(found).size());
		createJob("Field Engineer " + tag, "Iota Power", "Ranchi " + tag, "energy", "hr@iota.example.org", "Iota HR");
		// Pulling down re-runs the same search, so a job created after the first read appears
		// without searching again.
		pullDown((PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.lvJobsList));
		waitUntil("the new search result", () -> titles(found).equals(Arrays.asList("Field Engineer " + tag)));

		click(currentFragment(home).getView(), R.id.btJobTabMyJobs);
		// My Jobs starts empty because the new user has posted nothing; the job seeded next uses
		// this user's email.
		ListView mine = waitForList(waitForFragment(home, MyJobs.class));
		assertEquals(0, titles(mine).size());
		createJob("Plant Manager " + tag, "Iota Power", "Ranchi", "energy", email, "Dev Patel");
		pullDown((PullToRefreshListView) currentFragment(home).getView().findViewById(R.id.lvJobsList));
		waitUntil("my new job", () -> titles(mine).equals(Arrays.asList("Plant Manager " + tag)));
	}

	/** Scrolls a jobs list to its end and pulls up there for older jobs. */
	private static void pullUpAtEnd(Fragment screen) {
		PullToRefreshListView view = (PullToRefreshListView) screen.getView().findViewById(R.id.lvJobsList);
		ListView list = view.getRefreshableView();
		// A pull-up only takes effect once the list's last row is shown, so the list is moved to
		// its end and the test waits until the end is visible before pulling.
		list.setSelection(list.getCount() - 1);
		waitUntil("the list's end on screen", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		pullUp(view);
	}

	@Test
	public void aPullUpInBrowseFetchesTheJobsJustOlderThanTheOldestShown() throws Exception {
		String tag = "" + System.nanoTime();
		// One more job than the first page holds (20, as the My Jobs test asserts), and "Post 1"
		// is created first, so it is the oldest and stays off the first page.
		for (int i = 1; i <= 21; i++)
			createJob("Post " + i + " " + tag, "Lambda Ltd", "Goa", "services", "hr@lambda.example.org", "Lambda HR");
		Home home = signInNewUser(Backend.uniqueEmail("olderjobs"), "Asha Rao");
		ListView list = openJobs(home);
		assertFalse(titles(list).contains("Post 1 " + tag));
		pullUpAtEnd(currentFragment(home));
		waitUntil("the oldest post", () -> titles(list).contains("Post 1 " + tag));
	}

	@Test
	public void aPullUpInMyJobsFetchesTheJobsJustOlderThanTheOldestShown() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("oldermine");
		for (int i = 1; i <= 21; i++)
			createJob("Role " + i + " " + tag, "Kappa Ltd", "Goa", "services", email, "Asha Rao");
		Home home = signInNewUser(email, "Asha Rao");
		openJobs(home);
		click(currentFragment(home).getView(), R.id.btJobTabMyJobs);
		ListView list = waitForList(waitForFragment(home, MyJobs.class));
		// The first page holds exactly 20 of the 21 jobs, leaving the oldest for the pull-up.
		assertEquals(20, titles(list).size());
		pullUpAtEnd(currentFragment(home));
		waitUntil("my oldest job", () -> titles(list).contains("Role 1 " + tag));
	}

	private static long updatedAt(String jobId) throws Exception {
		// The backend's ISO-8601 updatedAt string becomes epoch milliseconds so it can be compared
		// with the longs kept in preferences.
		return Instant.parse(Backend.get("jobs", jobId).getString("updatedAt")).toEpochMilli();
	}

	@Test
	public void myJobsKeepsTheUpdateTimesOfItsNewestAndOldestJobs() throws Exception {
		String tag = "" + System.nanoTime();
		String email = Backend.uniqueEmail("edited");
		String older = createJob("Tester " + tag, "Mu Labs", "Pune", "testing", email, "Joy Das");
		String newer = createJob("Designer " + tag, "Mu Labs", "Pune", "design", email, "Joy Das");
		// the older job is edited after the newer one was posted
		Backend.update("jobs", older, new JSONObject().put("ctc", "15 LPA"));
		Home home = signInNewUser(email, "Joy Das");
		openJobs(home);
		click(currentFragment(home).getView(), R.id.btJobTabMyJobs);
		waitForList(waitForFragment(home, MyJobs.class));
		// Created older at t1 and newer at t2, then older edited at t3: the newest update time is
		// t3, from the older job, and the oldest is t2, from the newer job, so the two keys follow
		// update time, not creation order.
		SharedPreferences prefs = home.getSharedPreferences("global_settings", Context.MODE_PRIVATE);
		assertEquals(updatedAt(older), prefs.getLong("myjobLatestTime", 0));
		assertEquals(updatedAt(newer), prefs.getLong("myjobLastTime", 0));
	}

	@Test
	public void offlineTheSearchedJobsShowOnlyTheStoredOnesThatMatch() throws Exception {
		String tag = "" + System.nanoTime();
		String near = "Tour Guide " + tag, far = "Chef " + tag;
		createJob(near, "Nu Travels", "Agra " + tag, "tourism", "hr@nu.example.org", "Nu HR");
		createJob(far, "Xi Foods", "Surat " + tag, "food", "hr@xi.example.org", "Xi HR");
		Home home = signInNewUser(Backend.uniqueEmail("offlinejobs"), "Ira Bose");
		// Seeing the Chef job online first shows that the offline list later leaves it out because
		// it fails to match the search, not because it was never stored.
		assertTrue(titles(openJobs(home)).contains(far));
		assertEquals(Arrays.asList(near), titles(search(home, "agra " + tag, "", "")));
		// A null active network makes the connectivity service report no connection, so the
		// screens must fall back to stored rows.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Jobs from the drawer again keeps the search
		assertEquals(Arrays.asList(near), titles(openJobs(home)));
	}

	private static String text(View root, int id) {
		// The cast needs a TextView at that id; EditText form fields pass as well, since EditText
		// extends TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
