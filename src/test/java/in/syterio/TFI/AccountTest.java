/*
 * Drives the account screens of a signed-in Home activity under Robolectric and checks both what
 * they show and what reaches the backend. Each test makes a user with a unique email, so rows left
 * by other tests never match. It then clicks through menus, drawer rows and dialogs and waits for
 * the stored row or toast to appear. user() and waitForUserField() read a user's stored fields
 * back. shake() feeds three strong accelerometer readings, timed by the shakeTime field, to the
 * registered sensor listeners.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import in.syterio.TFI.engage.Engage;
import in.syterio.TFI.home.HomeFragment;

/** My account, settings, LinkedIn, get involved, invite, contact the school, shake for feedback. */
public class AccountTest extends AppTestBase {

	/**
	 * Returns the first stored user whose email matches; with no match, getJSONObject(0) on the
	 * empty result throws and fails the caller.
	 */
	private static JSONObject user(String email) throws Exception {
		return Backend.find("_User", new JSONObject().put("email", email)).getJSONObject(0);
	}

	/**
	 * optString with a null default makes an absent field compare unequal, so the wait keeps
	 * polling until the save lands; a lookup failure is rethrown unchecked and ends the wait.
	 */
	private static void waitForUserField(String email, String key, String value) {
		waitUntil(key + " = " + value, () -> {
			try {
				return value.equals(user(email).optString(key, null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void myAccountLoadsTheStoredProfileAndSavesChanges() throws Exception {
		String email = Backend.uniqueEmail("account");
		Backend.createUser(email, PASSWORD, "Meera Iyer", "Home",
				new JSONObject().put("phone", "9876500001").put("company", "Old Co").put("city", "Pune"));
		Home home = signIn(email, PASSWORD);

		shadowOf(home).clickMenuItem(R.id.action_myaccount);
		View profile = waitForFragment(home, ProfileFragment.class).getView();
		// The form is filled from the stored user: the phone and city given at creation must show
		// before any edit.
		assertEquals("9876500001", ((EditText) profile.findViewById(R.id.tvUserProfileContact)).getText().toString());
		assertEquals("Pune", ((TextView) profile.findViewById(R.id.atvUserProfileCurentCity)).getText().toString());

		type(profile, R.id.atvUserProfileOrganization, "New Co");
		click(profile, R.id.btSaveProfile);
		// Saving returns to HomeFragment, but the screen change alone does not prove the write
		// landed, so the stored value is then polled.
		waitForFragment(home, HomeFragment.class);
		waitForUserField(email, "company", "New Co");
		// The untouched phone must survive the save, so the save may not blank fields the user
		// left alone.
		assertEquals("9876500001", user(email).getString("phone"));
	}

	@Test
	public void settingsStoreNotificationChoicesOnTheInstallationAndMapsAccessOnTheUser() throws Exception {
		String email = Backend.uniqueEmail("settings");
		Home home = signInNewUser(email, "Ravi Menon");
		shadowOf(home).clickMenuItem(R.id.action_settings);
		View settings = waitForFragment(home, SettingsFragment.class).getView();
		CheckBox jobs = (CheckBox) settings.findViewById(R.id.cbJobNotifications);
		// Job notifications start ticked for a new user; one click unticks them.
		assertTrue(jobs.isChecked());

		jobs.performClick();
		settings.findViewById(R.id.cbGoogleMaps).performClick();
		// The maps box is stored on the user row, while the notification choices go to the
		// installation row keyed by the user's email.
		waitForUserField(email, "mapAccess", "1");
		waitUntil("JobsNotification = 0 on the installation", () -> {
			JSONArray rows = Backend.find("_Installation", new JSONObject(java.util.Map.of("useremail", email)));
			// Exactly one installation row may carry this email, and news notifications, left
			// alone, must still read 1.
			return rows.length() == 1 && "0".equals(rows.optJSONObject(0).optString("JobsNotification"))
					&& "1".equals(rows.optJSONObject(0).optString("NewsNotification"));
		});
	}

	@Test
	public void linkedinLinksImportsIntoTheProfileAndUnlinks() throws Exception {
		String email = Backend.uniqueEmail("linkedin");
		Home home = signInNewUser(email, "Kiran Das");
		shadowOf(home).clickMenuItem(R.id.action_settings);
		View settings = waitForFragment(home, SettingsFragment.class).getView();
		assertEquals("Not Authorised", ((TextView) settings.findViewById(R.id.linkedinStatus)).getText().toString());
		click(settings, R.id.btConnectLinkedin);

		// A WebView loads nothing here: follow the authorization page's redirect as a browser would.
		WebView webView = (WebView) waitForFragment(home, LinkedinFragment.class).getView()
				.findViewById(R.id.wvLinkedinIntegration);
		// Fetches the authorization page the WebView was told to load, with redirects off so the
		// 302 and its Location can be handed to the WebView client, which must claim that URL by
		// returning true.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		// The earlier view belongs to the settings screen shown before the LinkedIn screen, so the
		// current one is fetched again.
		settings = waitForFragment(home, SettingsFragment.class).getView();
		waitForText(settings, "Authorised");
		JSONObject linked = user(email);
		// Linking stores the access token and the member's profile URL on the user row.
		assertNotNull(linked.getString("linkedin_accesstoken"));
		assertTrue(linked.getString("linkedin_url").endsWith("/linkedin/in/sample-member"));

		shadowOf(home).clickMenuItem(R.id.action_myaccount);
		View profile = waitForFragment(home, ProfileFragment.class).getView();
		click(profile, R.id.tvUserUpdateViaLinkedin);
		EditText phone = (EditText) profile.findViewById(R.id.tvUserProfileContact);
		// Importing from LinkedIn fills the form asynchronously, so the phone field is waited on
		// before the other fields are read.
		waitUntil("the LinkedIn phone number", () -> phone.getText().length() > 0);
		assertEquals("+91 98765 43210", phone.getText().toString());
		assertEquals("Pune", ((TextView) profile.findViewById(R.id.atvUserProfileCurentCity)).getText().toString());
		assertEquals("Deccan Data Systems",
				((TextView) profile.findViewById(R.id.atvUserProfileOrganization)).getText().toString());

		shadowOf(home).clickMenuItem(R.id.action_settings);
		settings = waitForFragment(home, SettingsFragment.class).getView();
		// Once authorised, the same button unlinks, and the user row then loses the token field
		// altogether.
		click(settings, R.id.btConnectLinkedin);
		waitUntil("the token removed", () -> {
			try {
				return !user(email).has("linkedin_accesstoken");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void getInvolvedSavesTheTickedOptionsOnce() throws Exception {
		String email = Backend.uniqueEmail("engage");
		Home home = signInNewUser(email, "Nisha Kapoor");
		clickDrawerRow(home, 7);
		View engage = waitForFragment(home, Engage.class).getView();
		click(engage, R.id.alpha);
		click(engage, R.id.cbEvents);
		click(engage, R.id.btSavePref);
		waitForFragment(home, HomeFragment.class);
		waitUntil("engage saved", () -> {
			try {
				// The stored array is compared as JSON text, so its order and every value must
				// match; String.valueOf turns an absent array into the text null, which keeps the
				// wait going.
				return "[1,0,0,4]".equals(String.valueOf(user(email).optJSONArray("engage")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		clickDrawerRow(home, 7);
		engage = waitForFragment(home, Engage.class).getView();
		// Reopening loads the saved choices back into the form, and a second save is refused with
		// a toast rather than stored again.
		assertTrue(((CheckBox) engage.findViewById(R.id.cbDeliverWorkshop)).isChecked());
		click(engage, R.id.btSavePref);
		assertEquals("Preferences already saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getInvolvedTellsWhenTheChoicesWereNotSaved() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("engagefail"), "Rohan Mehta");
		clickDrawerRow(home, 7);
		View engage = waitForFragment(home, Engage.class).getView();
		click(engage, R.id.bravo);
		// Ending the session on the backend after the form is filled makes the save fail there,
		// which the form must report.
		Backend.endSession(com.parse.ParseUser.getCurrentUser().getSessionToken());
		click(engage, R.id.btSavePref);
		waitUntil("the failed save reported",
				() -> ShadowToast.showedToast("Your preferences could not be saved. Please try again."));
	}

	@Test
	public void inviteAndContactDialogsStartTheirIntents() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("invite"), "Arjun Shah");
		clickDrawerRow(home, 8);
		// Drawer row 8's dialog, item 1, starts an email intent; getNextStartedActivity hands back
		// started activities in order, so each is read right after its click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent email = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Join the TFI Alumni", email.getStringExtra(Intent.EXTRA_SUBJECT));

		clickDrawerRow(home, 9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Drawer row 9's item 0 dials the school; only the tel: scheme is checked, not the number.
		assertTrue(call.getData().toString().startsWith("tel:"));
	}

	@Test
	public void aVisitNeedsADateAndIsStoredWhenFilled() throws Exception {
		String email = Backend.uniqueEmail("visit");
		Home home = signInNewUser(email, "Farah Khan");
		clickDrawerRow(home, 9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		View visit = waitForFragment(home, ScheduleAVisit.class).getView();
		type(visit, R.id.etVisitTime, "10:30");
		type(visit, R.id.etVisitPurpose, "Alumni talk");
		click(visit, R.id.btScheduleVisit);
		// Without a date the form refuses the request with a toast, and the same form stays in use
		// for the next try.
		assertEquals("Please enter date and time of the visit!", ShadowToast.getTextOfLatestToast());

		type(visit, R.id.etVisitDate, "05-Mar-2027");
		click(visit, R.id.btScheduleVisit);
		waitForFragment(home, HomeFragment.class);
		// One stored visit must match email, date and purpose together; a second copy would fail
		// the length check.
		waitUntil("the visit stored", () -> Backend.find("ScheduleAVisit",
				new JSONObject(java.util.Map.of("email", email, "date", "05-Mar-2027", "purpose", "Alumni talk"))).length() == 1);
	}

	@Test
	public void aFailedLinkedInTokenExchangeIsToldAndTheSecretStaysOutOfTheUrl() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("linkedin.bad"), "Rohan Pillai");
		shadowOf(home).clickMenuItem(R.id.action_settings);
		click(waitForFragment(home, SettingsFragment.class).getView(), R.id.btConnectLinkedin);
		WebView webView = (WebView) waitForFragment(home, LinkedinFragment.class).getView()
				.findViewById(R.id.wvLinkedinIntegration);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		// a code the service does not know: the token request is refused
		String redirect = page.getHeaderField("Location").replaceAll("code=[^&]*", "code=unknown");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		waitUntil("the failure told", () -> ShadowToast.showedToast("LinkedIn authorisation failed. Please try again."));
		// After the refused exchange the app stays on the LinkedIn screen rather than going back
		// to settings.
		assertTrue(currentFragment(home) instanceof LinkedinFragment);
		String secret = home.getString(R.string.linkedin_clientSecret);
		// HTTP client logging must have produced lines, so the scan below does not pass over an
		// empty log; no log line may contain the client secret read from the app's resources.
		assertTrue(ShadowLog.getLogsForTag("httpclient:").size() > 0);
		for (ShadowLog.LogItem log : ShadowLog.getLogs())
			assertFalse(log.msg, log.msg.contains(secret));
	}

	@Test
	public void afterTheSessionEndsAProfileSaveAndAVisitRequestSayTheyFailed() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("ended"), "Sunil Rao");
		// Ending the session right after sign-in makes this user's later writes fail on the
		// backend.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());
		shadowOf(home).clickMenuItem(R.id.action_myaccount);
		View profile = waitForFragment(home, ProfileFragment.class).getView();
		type(profile, R.id.atvUserProfileCurentCity, "Pune");
		type(profile, R.id.atvUserProfileOrganization, "New Co");
		click(profile, R.id.btSaveProfile);
		waitUntil("the failed save told", () -> ShadowToast.showedToast("Your profile could not be saved. Please try again."));

		clickDrawerRow(home, 9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		View visit = waitForFragment(home, ScheduleAVisit.class).getView();
		// All three fields are given, so the toast expected below is the backend failure one and
		// not the missing-date one.
		type(visit, R.id.etVisitDate, "05-Mar-2027");
		type(visit, R.id.etVisitTime, "10:30");
		type(visit, R.id.etVisitPurpose, "Alumni talk");
		click(visit, R.id.btScheduleVisit);
		waitUntil("the failed request told", () -> ShadowToast.showedToast("Your visit request could not be sent. Please try again."));
	}

	@Test
	public void aCancelledCropLeavesTheProfilePhotoUnchanged() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("crop"), "Gita Joshi");
		// a crop output left from an earlier crop
		File earlier = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// The external storage directory may be missing in the test sandbox; without mkdirs the
		// write below would throw.
		earlier.getParentFile().mkdirs();
		Files.write(earlier.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(home).clickMenuItem(R.id.action_myaccount);
		ProfileFragment profile = waitForFragment(home, ProfileFragment.class);
		RegisterTest.registerCropApp(home);
		click(profile.getView(), R.id.civUserProfileImage);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent pick = RegisterTest.nextStartedForResult(home).intent;
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(earlier)));
		idle();
		Intent crop = RegisterTest.nextStartedForResult(home).intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// Cancelling returns RESULT_CANCELED with no data; imageChanged must stay false even
		// though a crop output file from before is present.
		shadowOf(home).receiveResult(crop, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(profile.imageChanged);
	}

	@Test
	public void theShakeDialogComesBackAfterItClosesOrWasHiddenAndShakesStopWithHome() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		String email = Backend.uniqueEmail("shake.again");
		Backend.createUser(email, PASSWORD, "Vikram Bose", "Home", null);
		// Built through a controller so the test can pause, stop, restart and destroy the activity
		// itself.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class, signInIntent(email, PASSWORD)).setup();
		// Waits for the first screen and for every start-up dialog to close, so no dialog from
		// start-up is open when the shakes begin.
		waitUntil("Home's first screen", () -> currentFragment(controller.get()) != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

		controller.pause().stop();
		// While stopped, the activity must not react to a shake.
		assertNull(shake(sensors, accelerometer));
		controller.start().resume();
		// Back closes the dialog, and the next shake must bring it up again.
		shake(sensors, accelerometer).onBackPressed();
		idle();
		// The positive button also closes it, and a later shake must still show it.
		shake(sensors, accelerometer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(shake(sensors, accelerometer));

		controller.pause().stop().destroy();
		// Destroying the activity must leave no listener registered with the sensor manager.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/**
	 * Kept across shake() calls so event timestamps keep rising: each shake's three readings lie 1
	 * ms apart, inside the detector's half-second window, and never earlier than the last shake's.
	 */
	private long shakeTime;

	/** Shakes the device; returns the feedback dialog that this shake brought up, or null. */
	private AlertDialog shake(SensorManager sensors, Sensor accelerometer) {
		// Clearing recorded dialogs makes getLatestAlertDialog() return only a dialog opened by
		// this shake, or null.
		ShadowDialog.reset();
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 20, 5, 9.8f }).setTimestamp(shakeTime += 1000000L).build());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog, or one with another title, counts as no feedback dialog.
		return dialog != null && dialog.isShowing() && "Send Feedback".equals(String.valueOf(shadowOf(dialog).getTitle()))
				? dialog : null;
	}

	@Test
	public void shakingShowsTheFeedbackDialogThatOpensFeedback() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Home home = signInNewUser(Backend.uniqueEmail("shake"), "Leela Nair");

		// Timestamps of 1, 2 and 3 ms put all three readings in one window, and each reading's
		// magnitude is about 22.8, above the threshold of 13.
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 20, 5, 9.8f }).setTimestamp(1000000L * (i + 1)).build());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Send Feedback", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent feedback = shadowOf(home).getNextStartedActivity();
		assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());
		// The feedback activity is started with user_feedback set, and Home stays open behind it.
		assertTrue(feedback.getBooleanExtra("user_feedback", false));
		assertFalse(home.isFinishing());
	}
}
