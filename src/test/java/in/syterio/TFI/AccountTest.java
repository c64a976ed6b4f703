package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import in.syterio.TFI.engage.Engage;
import in.syterio.TFI.home.HomeFragment;

/** My account, settings, LinkedIn, get involved, invite, contact the school, shake for feedback. */
public class AccountTest extends AppTestBase {

	private static JSONObject user(String email) throws Exception {
		return Backend.find("_User", new JSONObject().put("email", email)).getJSONObject(0);
	}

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
		assertEquals("9876500001", ((EditText) profile.findViewById(R.id.tvUserProfileContact)).getText().toString());
		assertEquals("Pune", ((TextView) profile.findViewById(R.id.atvUserProfileCurentCity)).getText().toString());

		type(profile, R.id.atvUserProfileOrganization, "New Co");
		click(profile, R.id.btSaveProfile);
		waitForFragment(home, HomeFragment.class);
		waitForUserField(email, "company", "New Co");
		assertEquals("9876500001", user(email).getString("phone"));
	}

	@Test
	public void settingsStoreNotificationChoicesOnTheInstallationAndMapsAccessOnTheUser() throws Exception {
		String email = Backend.uniqueEmail("settings");
		Home home = signInNewUser(email, "Ravi Menon");
		shadowOf(home).clickMenuItem(R.id.action_settings);
		View settings = waitForFragment(home, SettingsFragment.class).getView();
		CheckBox jobs = (CheckBox) settings.findViewById(R.id.cbJobNotifications);
		assertTrue(jobs.isChecked());

		jobs.performClick();
		settings.findViewById(R.id.cbGoogleMaps).performClick();
		waitForUserField(email, "mapAccess", "1");
		waitUntil("JobsNotification = 0 on the installation", () -> {
			JSONArray rows = Backend.find("_Installation", new JSONObject(java.util.Map.of("useremail", email)));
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
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		settings = waitForFragment(home, SettingsFragment.class).getView();
		waitForText(settings, "Authorised");
		JSONObject linked = user(email);
		assertNotNull(linked.getString("linkedin_accesstoken"));
		assertTrue(linked.getString("linkedin_url").endsWith("/linkedin/in/sample-member"));

		shadowOf(home).clickMenuItem(R.id.action_myaccount);
		View profile = waitForFragment(home, ProfileFragment.class).getView();
		click(profile, R.id.tvUserUpdateViaLinkedin);
		EditText phone = (EditText) profile.findViewById(R.id.tvUserProfileContact);
		waitUntil("the LinkedIn phone number", () -> phone.getText().length() > 0);
		assertEquals("+91 98765 43210", phone.getText().toString());
		assertEquals("Pune", ((TextView) profile.findViewById(R.id.atvUserProfileCurentCity)).getText().toString());
		assertEquals("Deccan Data Systems",
				((TextView) profile.findViewById(R.id.atvUserProfileOrganization)).getText().toString());

		shadowOf(home).clickMenuItem(R.id.action_settings);
		settings = waitForFragment(home, SettingsFragment.class).getView();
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
				return "[1,0,0,4]".equals(String.valueOf(user(email).optJSONArray("engage")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		clickDrawerRow(home, 7);
		engage = waitForFragment(home, Engage.class).getView();
		assertTrue(((CheckBox) engage.findViewById(R.id.cbDeliverWorkshop)).isChecked());
		click(engage, R.id.btSavePref);
		assertEquals("Preferences already saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inviteAndContactDialogsStartTheirIntents() throws Exception {
		Home home = signInNewUser(Backend.uniqueEmail("invite"), "Arjun Shah");
		clickDrawerRow(home, 8);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent email = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Join the TFI Alumni", email.getStringExtra(Intent.EXTRA_SUBJECT));

		clickDrawerRow(home, 9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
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
		assertEquals("Please enter date and time of the visit!", ShadowToast.getTextOfLatestToast());

		type(visit, R.id.etVisitDate, "05-Mar-2027");
		click(visit, R.id.btScheduleVisit);
		waitForFragment(home, HomeFragment.class);
		waitUntil("the visit stored", () -> Backend.find("ScheduleAVisit",
				new JSONObject(java.util.Map.of("email", email, "date", "05-Mar-2027", "purpose", "Alumni talk"))).length() == 1);
	}

	@Test
	public void shakingShowsTheFeedbackDialogThatOpensFeedback() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Home home = signInNewUser(Backend.uniqueEmail("shake"), "Leela Nair");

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
		assertTrue(feedback.getBooleanExtra("user_feedback", false));
		assertFalse(home.isFinishing());
	}
}
