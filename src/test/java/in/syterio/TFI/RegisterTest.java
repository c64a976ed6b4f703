/*
 * Robolectric tests of the sign-up and first-login flows, plus the feedback and contact-admin
 * form, driven through the app's activities against the backend. Users are created straight in the
 * backend with a state string ("Home", "SignUpByAdmin" or "FirstLogin"), and that state decides
 * which screen signing in leads to. Each test then launches the started intents one by one,
 * checking the target activity and its extras, typing into the fields and reading the results back
 * from the backend. Some tests end the session on the server before acting, to check that failures
 * are reported. The helpers wait for dialogs and backend rows and fake the gallery and crop apps.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import in.syterio.TFI.beforeHome.AfterFirstLogin;
import in.syterio.TFI.beforeHome.Login;
import in.syterio.TFI.beforeHome.Register;
import in.syterio.TFI.beforeHome.ResetPassword;
import in.syterio.TFI.beforeHome.UserProfile;
import in.syterio.TFI.util.GenericFunctions;

/** Register, first-login password reset and profile setup, feedback and contact admin. */
public class RegisterTest extends AppTestBase {

	@Test
	public void aNewEmailRegistersAndThenSignsIn() throws Exception {
		// The mixed-case address checks that registration stores it in lower case, which is why
		// the user is looked up lower-cased below.
		String email = Backend.uniqueEmail("Reg.New");
		Register register = openRegister();
		fillRegister(register, email);
		click(register, R.id.btSignup);

		// A successful sign-up starts Login and finishes Register.
		Intent next = waitForStartedActivity(register);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(register.isFinishing());
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		JSONObject user = findUser(email.toLowerCase());
		assertEquals("Meera Iyer", user.getString("name"));
		assertEquals("2007", user.getString("yearOfPassing"));

		// the address was stored in lower case; signing in with it as typed leads to the first-login screen
		assertEquals(AfterFirstLogin.class.getName(),
				signInIntent(email, PASSWORD).getComponent().getClassName());
	}

	@Test
	public void anEmailAlreadyRegisteredGetsTheDialogAndOkLeadsToLogin() throws Exception {
		String email = Backend.uniqueEmail("reg.again");
		// A user stored in the backend beforehand makes this sign-up hit an address already in
		// use.
		Backend.createUser(email, PASSWORD, "Meera Iyer", "Home", null);
		Register register = openRegister();
		fillRegister(register, email);
		click(register, R.id.btSignup);

		AlertDialog dialog = waitForAlertDialog();
		View content = dialog.getWindow().getDecorView();
		assertNotNull(findText(content, "Signup Message!"));
		// The message is built from the format string with the school name and admin email filled
		// in, so the check uses the same resources.
		assertNotNull(findText(content, register.getString(R.string.register_alreadyregistered,
				register.getString(R.string.school_name), register.getString(R.string.admin_email))));
		// While the dialog is up, nothing has been started; only OK leads to Login.
		assertNull(shadowOf(register).getNextStartedActivity());

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// idle runs the work the button click posted before the started activity is checked.
		idle();
		assertEquals(Login.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signupWithoutACohortIsRefused() throws Exception {
		// fillRegister is not used here, so the cohort spinner stays on its prompt.
		String email = Backend.uniqueEmail("reg.nocohort");
		Register register = openRegister();
		type(register, R.id.etSignupFullName, "Meera");
		type(register, R.id.etSignupLastName, "Iyer");
		type(register, R.id.etSignupEmail, email);
		type(register, R.id.etSignupPassword, PASSWORD);
		click(register, R.id.btSignup);

		assertEquals("Please select Cohort!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());
		// No _User row means the refusal happened before anything was sent to the backend.
		assertEquals(0, Backend.find("_User", new JSONObject().put("username", email)).length());
	}

	@Test
	public void anAdminCreatedUserSetsANewPasswordAtFirstSignIn() throws Exception {
		String email = Backend.uniqueEmail("reg.admin");
		// Users created by an admin carry "SignUpByAdmin" and must pick a new password before
		// going on.
		Backend.createUser(email, PASSWORD, "Kiran Das", "SignUpByAdmin", null);
		Intent next = signInIntent(email, PASSWORD);
		assertEquals(ResetPassword.class.getName(), next.getComponent().getClassName());
		ResetPassword reset = launch(next);

		type(reset, R.id.etPassword, "newpass42");
		type(reset, R.id.etConfirmPassword, "newpass24");
		click(reset, R.id.btResetPassword);
		assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
		// On a mismatch, only the confirm field is cleared; the first password is kept for another
		// try.
		assertEquals("", ((EditText) reset.findViewById(R.id.etConfirmPassword)).getText().toString());
		assertEquals("newpass42", ((EditText) reset.findViewById(R.id.etPassword)).getText().toString());

		type(reset, R.id.etConfirmPassword, "newpass42");
		click(reset, R.id.btResetPassword);
		assertEquals(AfterFirstLogin.class.getName(), waitForStartedActivity(reset).getComponent().getClassName());
		// Once the reset succeeds, the user's state moves to "FirstLogin", so the next sign-in
		// goes to the welcome screen instead of the reset screen again.
		assertEquals("FirstLogin", findUser(email).getString("boolean"));

		ParseUser.logOut();
		// Signing in again with the new password proves it was stored on the server.
		assertEquals(AfterFirstLogin.class.getName(), signInIntent(email, "newpass42").getComponent().getClassName());
	}

	@Test
	public void theFirstLoginProfileIsSavedAndItsCityIsSuggestedToTheNextUser() throws Exception {
		// Taking the remainder keeps the suffix to at most eight digits. City and company names
		// are unique per run, so exactly one suggestion row is expected for each.
		long n = System.nanoTime() % 100000000L;
		String city = "Tarnagar" + n, company = "Acme Looms " + n, email = Backend.uniqueEmail("reg.profile");
		Backend.createUser(email, PASSWORD, "Nisha Pal", "FirstLogin", null);
		UserProfile profile = openProfileSetup(email);

		// pick a photo: the gallery answers with a PNG, the crop app writes its output where asked
		registerCropApp(profile);
		click(profile, R.id.civUserProfileImage);
		// Item 0 of the photo dialog starts the gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		IntentForResult pick = nextStartedForResult(profile);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(profile.getCacheDir(), "picked.png");
		writePng(picked);
		// The pick result carries a file Uri to a real PNG, so the app has something to hand on to
		// cropping.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		IntentForResult crop = nextStartedForResult(profile);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// Request code 3 is the code the app asked the crop step to answer with.
		assertEquals(3, crop.requestCode);
		// The crop app is expected to write where EXTRA_OUTPUT points, so the PNG is written at
		// that path before the result arrives.
		writePng(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		ImageView photo = (ImageView) profile.findViewById(R.id.civUserProfileImage);
		waitUntil("the cropped photo shown", () -> photo.getDrawable() != null);

		type(profile, R.id.tvUserProfileContact, "9876543210");
		type(profile, R.id.atvUserProfileCountry, "India");
		type(profile, R.id.atvUserProfileCurentCity, city);
		type(profile, R.id.atvUserProfileOrganization, company);
		click(profile, R.id.btSaveProfile);
		assertEquals(Home.class.getName(), waitForStartedActivity(profile).getComponent().getClassName());
		// the app counts the photo upload and the user save; Home re-reads the user once both are done
		waitUntil("the photo and user saves", () -> GenericFunctions.fetchProfile == 2);

		// A lambda can only capture effectively final locals, so a one-element array carries the
		// user read inside the wait out to the assertions.
		final JSONObject[] saved = new JSONObject[1];
		// Waiting for both the "Home" state and the photo covers the two saves finishing in either
		// order.
		waitUntil("the profile saved", () -> (saved[0] = findUser(email)).optString("boolean").equals("Home")
				&& saved[0].has("photo"));
		assertEquals(city, saved[0].getString("city"));
		assertEquals(company, saved[0].getString("company"));
		assertEquals("India", saved[0].getString("country"));
		assertEquals("9876543210", saved[0].getString("phone"));
		// "__type" of "File" shows the photo was stored as an uploaded file, not as text.
		assertEquals("File", saved[0].getJSONObject("photo").getString("__type"));
		// These rows are added after the save, so they are waited for rather than read once.
		waitUntil("the city suggestion row", () -> rows("autocomplete_city", "city", city).length() == 1);
		waitUntil("the company suggestion row", () -> rows("autocomplete_company", "company", company).length() == 1);

		// a second user with the same country typing the city's first letters is offered it
		ParseUser.logOut();
		String second = Backend.uniqueEmail("reg.profile2");
		Backend.createUser(second, PASSWORD, "Ravi Sen", "FirstLogin", null);
		UserProfile next = openProfileSetup(second);
		type(next, R.id.atvUserProfileCountry, "India");
		AutoCompleteTextView cityField = (AutoCompleteTextView) next.findViewById(R.id.atvUserProfileCurentCity);
		// the field's suggestion list (its drop-down needs a shown window, which Robolectric does not give)
		ListAdapter suggestions = cityField.getAdapter();
		// Flipped by the observer once the adapter reports filtered results, whether it gained
		// rows or was invalidated.
		final boolean[] answered = new boolean[1];
		suggestions.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				answered[0] = true;
			}

			@Override
			public void onInvalidated() {
				answered[0] = true;
			}
		});
		// Dropping the last two characters makes a prefix; for example "Tarnagar1234" becomes
		// "Tarnagar12". Only this run's city can match it, so the suggestions should hold exactly
		// that one.
		cityField.setText(city.substring(0, city.length() - 2));
		waitUntil("the city suggestions", () -> answered[0]);
		assertEquals(1, suggestions.getCount());
		assertEquals(city, suggestions.getItem(0));
	}

	@Test
	public void backFromTheProfileFormReturnsToTheWelcomeWhoseSkipGoesHome() throws Exception {
		String email = Backend.uniqueEmail("reg.skip");
		Backend.createUser(email, PASSWORD, "Tara Bose", "FirstLogin", null);
		UserProfile profile = openProfileSetup(email);
		profile.onBackPressed();
		assertTrue(profile.isFinishing());
		AfterFirstLogin welcome = launch(shadowOf(profile).getNextStartedActivity());

		click(welcome, R.id.btSkipProfile);
		assertEquals(Home.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aUserWithALinkedInTokenGetsTheFormFilledFromLinkedIn() throws Exception {
		String email = Backend.uniqueEmail("reg.linkedin");
		// The access token stored on the user is what lets the profile form fetch LinkedIn data.
		Backend.createUser(email, PASSWORD, "Dev Kulkarni", "FirstLogin",
				new JSONObject().put("linkedin_accesstoken", linkedInToken()));
		AfterFirstLogin welcome = launch(signInIntent(email, PASSWORD));
		click(welcome, R.id.btSetupProfile);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// With a token, the welcome screen passes Skip "0", where openProfileSetup expects "1" for
		// users without one.
		assertEquals("0", next.getStringExtra("Skip"));
		UserProfile profile = launch(next);

		AutoCompleteTextView company = (AutoCompleteTextView) profile.findViewById(R.id.atvUserProfileOrganization);
		// The fields fill in asynchronously, so the wait is on the company before the other fields
		// are read.
		waitUntil("the LinkedIn data", () -> company.getText().length() > 0);
		assertEquals("Deccan Data Systems", company.getText().toString());
		assertEquals("Pune", ((EditText) profile.findViewById(R.id.atvUserProfileCurentCity)).getText().toString());
		assertEquals("India", ((EditText) profile.findViewById(R.id.atvUserProfileCountry)).getText().toString());
		assertEquals("+91 98765 43210", ((EditText) profile.findViewById(R.id.tvUserProfileContact)).getText().toString());
		ImageView photo = (ImageView) profile.findViewById(R.id.civUserProfileImage);
		waitUntil("the LinkedIn picture", () -> photo.getDrawable() != null);
	}

	@Test
	public void feedbackFromHomeNeedsADescriptionAndIsStored() throws Exception {
		String email = Backend.uniqueEmail("reg.feedback"), title = "Loved it " + System.nanoTime();
		Home home = signInNewUser(email, "Asha Rao");
		shadowOf(home).clickMenuItem(R.id.action_feedback);
		Feedback feedback = launch(shadowOf(home).getNextStartedActivity());
		assertEquals("Feedback", feedback.getActionBar().getTitle());
		// For a signed-in user the email field stays hidden and the account's email is used, as
		// the stored row shows below.
		assertEquals(View.GONE, feedback.findViewById(R.id.etFeedbackEmail).getVisibility());

		type(feedback, R.id.etFeedbackTitle, title);
		click(feedback, R.id.btFeedbackSubmit);
		assertEquals("Write your feedback before sending.", ShadowToast.getTextOfLatestToast());
		// A refused submit keeps the activity open so the text typed so far is not lost.
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.etFeedbackDescription, "The news feed is great.");
		click(feedback, R.id.btFeedbackSubmit);
		assertTrue(feedback.isFinishing());
		waitUntil("the feedback row", () -> rows("feedback", "title", title).length() == 1);
		JSONObject row = rows("feedback", "title", title).getJSONObject(0);
		assertEquals(email, row.getString("email"));
		assertEquals("The news feed is great.", row.getString("description"));
	}

	@Test
	public void contactAdminFromRegisterNeedsAnEmailAndIsStored() throws Exception {
		String email = Backend.uniqueEmail("reg.contact"), title = "Cannot register " + System.nanoTime();
		Register register = openRegister();
		// Contact Admin is reached from the sign-up screen, which finishes as it starts the form.
		click(register, R.id.tvContactAdmin);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertTrue(register.isFinishing());
		Feedback contact = launch(next);
		assertEquals("Contact Admin", contact.getActionBar().getTitle());
		// With no one signed in, the email field is shown and becomes required.
		assertEquals(View.VISIBLE, contact.findViewById(R.id.etFeedbackEmail).getVisibility());

		type(contact, R.id.etFeedbackTitle, title);
		type(contact, R.id.etFeedbackDescription, "My batch is missing.");
		click(contact, R.id.btFeedbackSubmit);
		assertEquals("Email is necessary for us to respond back", ShadowToast.getTextOfLatestToast());
		assertFalse(contact.isFinishing());

		type(contact, R.id.etFeedbackEmail, email);
		click(contact, R.id.btFeedbackSubmit);
		assertTrue(contact.isFinishing());
		waitUntil("the contactAdmin row", () -> rows("contactAdmin", "title", title).length() == 1);
		JSONObject row = rows("contactAdmin", "title", title).getJSONObject(0);
		assertEquals(email, row.getString("email"));
		assertEquals("My batch is missing.", row.getString("description"));
		// The message must go only to contactAdmin, so the same title is absent from feedback.
		assertEquals(0, rows("feedback", "title", title).length());
	}

	@Test
	public void feedbackWithNoOneSignedInIsStoredAndAFailedSendIsTold() throws Exception {
		String title = "Shaken out " + System.nanoTime();
		// The "user_feedback" extra opens the feedback form with no one signed in.
		Feedback feedback = launch(new Intent(RuntimeEnvironment.getApplication(), Feedback.class)
				.putExtra("user_feedback", true));
		type(feedback, R.id.etFeedbackTitle, title);
		// Only a description is needed here; the title field is left as is and the form still
		// sends.
		type(feedback, R.id.etFeedbackDescription, "Nobody was signed in.");
		click(feedback, R.id.btFeedbackSubmit);
		assertTrue(feedback.isFinishing());
		waitUntil("the feedback row", () -> rows("feedback", "title", title).length() == 1);

		// a signed-in user whose session has ended on the server
		signInNewUser(Backend.uniqueEmail("reg.feedback.ended"), "Asha Rao");
		// Ending the session on the server makes the next backend call from this client fail.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());
		feedback = launch(new Intent(RuntimeEnvironment.getApplication(), Feedback.class).putExtra("user_feedback", true));
		type(feedback, R.id.etFeedbackDescription, "Lost on the way.");
		click(feedback, R.id.btFeedbackSubmit);
		waitUntil("the failure told", () -> ShadowToast.showedToast("Sorry, it could not be sent. Please try again."));
	}

	@Test
	public void aPasswordResetThatFailsClosesItsDialogAndSaysSo() throws Exception {
		String email = Backend.uniqueEmail("reg.reset.ended");
		Backend.createUser(email, PASSWORD, "Kiran Das", "SignUpByAdmin", null);
		ResetPassword reset = launch(signInIntent(email, PASSWORD));
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());
		type(reset, R.id.etPassword, "newpass42");
		type(reset, R.id.etConfirmPassword, "newpass42");
		click(reset, R.id.btResetPassword);
		waitUntil("the failure told", () -> ShadowToast.showedToast("Password could not be reset. Please try again."));
		// The progress dialog must be gone even though the reset failed, and nothing is started.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	@Test
	public void aProfileSavedBeforeTheLinkedInPictureArrivesGoesOnAndAFailedSaveIsTold() throws Exception {
		String email = Backend.uniqueEmail("reg.linkedin.early");
		Backend.createUser(email, PASSWORD, "Dev Kulkarni", "FirstLogin",
				new JSONObject().put("linkedin_accesstoken", linkedInToken()));
		// the member's picture is not in Picasso's memory from an earlier test
		Context context = RuntimeEnvironment.getApplication();
		// The picture URL is built by swapping "v1/" in the API address for "media/member.png".
		// Dropping it from Picasso's memory cache forces a network load, so the picture is still
		// pending when Save is pressed.
		Picasso.with(context).invalidate(context.getString(R.string.linkedin_api_url).replace("v1/", "media/member.png"));
		AfterFirstLogin welcome = launch(signInIntent(email, PASSWORD));
		click(welcome, R.id.btSetupProfile);
		UserProfile profile = launch(shadowOf(welcome).getNextStartedActivity());
		AutoCompleteTextView company = (AutoCompleteTextView) profile.findViewById(R.id.atvUserProfileOrganization);
		waitUntil("the LinkedIn data", () -> company.getText().length() > 0);
		// The session is ended only after the LinkedIn fields have arrived, so just the save
		// fails.
		Backend.endSession(ParseUser.getCurrentUser().getSessionToken());

		// the picture is still on its way (its result waits for the main thread)
		assertNull(((ImageView) profile.findViewById(R.id.civUserProfileImage)).getDrawable());
		click(profile, R.id.btSaveProfile);
		// Saving goes on to Home without waiting for the picture, and the failure is reported by a
		// toast afterwards.
		assertEquals(Home.class.getName(), waitForStartedActivity(profile).getComponent().getClassName());
		waitUntil("the failed save told", () -> ShadowToast.showedToast("Your profile could not be saved. Please try again."));
	}

	private static Register openRegister() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Register is reached the same way a user reaches it, from the Login screen's link.
		click(login, R.id.tvRegister);
		return launch(shadowOf(login).getNextStartedActivity());
	}

	private static void fillRegister(Register register, String email) {
		type(register, R.id.etSignupFullName, "Meera");
		type(register, R.id.etSignupLastName, "Iyer");
		type(register, R.id.etSignupEmail, email);
		type(register, R.id.etSignupPassword, PASSWORD);
		// position 0 is the "Select Cohort" prompt; 3 is 2007 (the spinner reports the pick as it lays out)
		((Spinner) register.findViewById(R.id.spClass)).setSelection(3);
		idle();
	}

	/** A token of the LinkedIn stand-in, got as the app's LinkedIn sign-in gets one (code, then token). */
	private static String linkedInToken() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String clientId = context.getString(R.string.linkedin_clientId), redirect = context.getString(R.string.linkedin_redirect);
		HttpURLConnection authorize = (HttpURLConnection) new URL(context.getString(R.string.linkedin_authorization_url)
				+ "?response_type=code&state=s&client_id=" + clientId + "&redirect_uri=" + Uri.encode(redirect)).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code");
		HttpURLConnection token = (HttpURLConnection) new URL(context.getString(R.string.linkedin_access_token_url)
				+ "?grant_type=authorization_code&code=" + code + "&redirect_uri=" + Uri.encode(redirect) + "&client_id="
				+ clientId + "&client_secret=" + context.getString(R.string.linkedin_clientSecret)).openConnection();
		return new JSONObject(new String(token.getInputStream().readAllBytes(), "UTF-8")).getString("access_token");
	}

	/** Signs in as a first-login user and opens the profile form from the welcome screen. */
	private static UserProfile openProfileSetup(String email) throws Exception {
		AfterFirstLogin welcome = launch(signInIntent(email, PASSWORD));
		click(welcome, R.id.btSetupProfile);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), next.getComponent().getClassName());
		// Skip "1" marks the welcome screen's path for a user without a LinkedIn token.
		assertEquals("1", next.getStringExtra("Skip"));
		return launch(next);
	}

	/** Takes the latest activity started for a result off both of Robolectric's started lists. */
	static IntentForResult nextStartedForResult(Activity activity) {
		// This drops the plain entry for the same start, so a later getNextStartedActivity does
		// not return the picker or crop intent.
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static void registerCropApp(Activity activity) {
		Intent crop = new Intent("com.android.camera.action.CROP");
		crop.setType("image/*");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.crop";
		info.activityInfo.name = "org.example.crop.CropActivity";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "org.example.crop";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(crop, info);
	}

	private static void writePng(File file) throws Exception {
		// The crop output path can lie in a folder that does not exist yet, so parent folders are
		// created first.
		file.getParentFile().mkdirs();
		// This writes a small 64 by 64 image in a single colour, just enough to decode as a real
		// PNG.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, 0x2E7D32);
		ImageIO.write(image, "png", file);
	}

	private static AlertDialog waitForAlertDialog() {
		final AlertDialog[] dialog = new AlertDialog[1];
		// ProgressDialog extends AlertDialog, so a progress dialog shown during sign-up would
		// otherwise be taken for the message dialog.
		waitUntil("a dialog", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& !(dialog[0] instanceof ProgressDialog) && dialog[0].isShowing());
		return dialog[0];
	}

	private static JSONObject findUser(String email) {
		try {
			// With no matching row, getJSONObject(0) throws, and the exception is rethrown
			// unchecked.
			return Backend.find("_User", new JSONObject().put("username", email)).getJSONObject(0);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Rows of className with key = value; none while the backend is still adding the class or its column. */
	private static JSONArray rows(String className, String key, String value) {
		try {
			return Backend.find(className, new JSONObject().put(key, value));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		} catch (IllegalStateException e) {
			// Only a message containing "-> 500" counts as not there yet; any other failure is
			// rethrown.
			if (e.getMessage().contains("-> 500"))
				return new JSONArray();
			throw e;
		}
	}
}
