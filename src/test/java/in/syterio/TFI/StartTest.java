/*
 * Creates a backend account, then drives the Login screen through a wrong-password attempt
 * followed by the correct password, checks that Home opens with its drawer filled, and logs out
 * again. The steps depend on order: the retry reuses the same Login activity, so the first attempt
 * must leave it open without starting anything.
 */
package in.syterio.TFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import in.syterio.TFI.beforeHome.Login;
import in.syterio.TFI.home.HomeFragment;

public class StartTest extends AppTestBase {

	@Test
	public void signInAfterAWrongPasswordLandsOnHomeAndLogOutReturnsToLogin() throws Exception {
		String email = Backend.uniqueEmail("start");
		Backend.createUser(email, PASSWORD, "Asha Rao", "Home", null);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.etLoginEmail, email);
		type(login, R.id.etLoginPassword, "wrong-password");
		click(login, R.id.btLogin);
		// Sign-in answers asynchronously, so the test polls until any toast appears rather than
		// checking at once.
		waitUntil("the wrong-password message", () -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(login.isFinishing());
		// No started activity proves the failed attempt did not navigate.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.etLoginPassword, PASSWORD);
		click(login, R.id.btLogin);
		Intent next = waitForStartedActivity(login);
		assertEquals(Home.class.getName(), next.getComponent().getClassName());

		Home home = launch(next);
		waitForFragment(home, HomeFragment.class);
		ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
		// The drawer is expected to hold ten entries, with the second (index 1) titled "Find
		// Alumni".
		assertEquals(10, drawer.getAdapter().getCount());
		assertEquals("Find Alumni", ((NavDrawerItem) drawer.getAdapter().getItem(1)).getTitle());

		shadowOf(home).clickMenuItem(R.id.action_logout);
		Intent back = waitForStartedActivity(home);
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Logging out must also clear the current Parse user, not just return to Login.
		assertNull(ParseUser.getCurrentUser());
	}
}
