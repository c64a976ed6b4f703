package in.syterio.TFI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import in.syterio.TFI.beforeHome.Login;
import in.syterio.TFI.home.HomeFragment;

/**
 * Base of the app's tests: they run the app's own screens under Robolectric against the running
 * backend (stubs/backend). Parse's static state is reset after each test.
 * To run one class while other test files are being edited, compile only it beside this base:
 * mvn -B -o test -Dbuild.dir=/tmp/build-AREA -Dtest=MyTest -Dtest.compile.include=in/syterio/TFI/MyTest.java
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String PASSWORD = "secret123";

	@After
	public void resetParse() {
		// Work still in flight belongs to this test: its callbacks run here, while Parse is still
		// set up, and not in the next test.
		waitUntil("the test's background work", () -> !ParseTestReset.busy()
				&& !ParseTestReset.busy(AsyncTask.THREAD_POOL_EXECUTOR) && shadowOf(Looper.getMainLooper()).isIdle());
		ParseTestReset.reset();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, a frame at a time, until the condition holds; fails after 30 s. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Starts an activity as Android would for this intent (resumed and visible). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent waitForStartedActivity(Activity from) {
		final Intent[] next = new Intent[1];
		waitUntil("an activity started from " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens Login, signs in with the app's own form and returns the started activity's intent. */
	public static Intent signInIntent(String email, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.etLoginEmail, email);
		type(login, R.id.etLoginPassword, password);
		click(login, R.id.btLogin);
		return waitForStartedActivity(login);
	}

	/**
	 * Signs in through Login and returns the Home screen it leads to, once its first fragment has
	 * loaded (its modal progress dialog keeps a person from going on before that).
	 */
	public static Home signIn(String email, String password) throws Exception {
		Home home = launch(signInIntent(email, password));
		waitUntil("Home's first screen", () -> currentFragment(home) != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return home;
	}

	/** Creates a user who has set up a profile, signs in and returns Home. */
	public static Home signInNewUser(String email, String name) throws Exception {
		Backend.createUser(email, PASSWORD, name, "Home", null);
		return signIn(email, PASSWORD);
	}

	/** Creates a user who has set up a profile, signs in, then opens Home with the device offline. */
	public static Home signInNewUserOffline(String email, String name) throws Exception {
		Backend.createUser(email, PASSWORD, name, "Home", null);
		Intent signedIn = signInIntent(email, PASSWORD);
		setOnline(false);
		Home home = launch(signedIn);
		waitForFragment(home, HomeFragment.class);
		return home;
	}

	public static Fragment currentFragment(Home home) {
		return home.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Waits until Home shows a fragment of that class and returns it. */
	@SuppressWarnings("unchecked")
	public static <F extends Fragment> F waitForFragment(Home home, Class<F> type) {
		waitUntil(type.getSimpleName() + " on screen", () -> type.isInstance(currentFragment(home))
				&& currentFragment(home).getView() != null);
		return (F) currentFragment(home);
	}

	/** Taps row position of Home's drawer, as a person would. */
	public static void clickDrawerRow(Home home, int position) {
		ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
		ListAdapter adapter = drawer.getAdapter();
		drawer.performItemClick(adapter.getView(position, null, drawer), position, adapter.getItemId(position));
		idle();
	}

	/** Taps the item at position of a list (header rows included), as a person would. */
	public static void clickListItem(ListView list, int position) {
		waitUntil("list row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("view " + id, view);
		view.performClick();
		idle();
	}

	public static void click(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("view " + id, view);
		view.performClick();
		idle();
	}

	/** The first visible TextView under root whose text contains the given text, or null. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits until a visible view under root shows the text, and returns it. */
	public static TextView waitForText(View root, String text) {
		final TextView[] found = new TextView[1];
		waitUntil("text \"" + text + "\"", () -> (found[0] = findText(root, text)) != null);
		return found[0];
	}

	/** The objects a list shows, header row left out. */
	public static List<ParseObject> rows(ListView list) {
		List<ParseObject> rows = new ArrayList<ParseObject>();
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			rows.add((ParseObject) list.getAdapter().getItem(i));
		return rows;
	}

	/** The titles of the objects a list shows. */
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (ParseObject row : rows(list))
			titles.add(row.getString("title"));
		return titles;
	}

	/** Whether an image view shows a loaded, non-empty bitmap. */
	public static boolean showsBitmap(ImageView view) {
		Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return shown != null && shown.getWidth() > 0;
	}

	/** Drags down from the top of the list, as a person pulls for newer items. */
	public static void pullDown(PullToRefreshListView view) {
		drag(view, 5, 305);
	}

	/** Drags up from the bottom of the list, as a person pulls for older items. */
	public static void pullUp(PullToRefreshListView view) {
		drag(view, view.getHeight() - 5, view.getHeight() - 305);
	}

	private static void drag(PullToRefreshListView view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
		idle();
	}

	/** Turns the device's network connection off or on, as the app's ConnectionDetector sees it. */
	public static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
}
