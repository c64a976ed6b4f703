package in.syterio.TFI.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator.FragmentToActivityCommunicator;
import in.syterio.TFI.Home;

/**
 * Helpers shared by the screens.
 */
public class GenericFunctions {

	/**
	 * Raised once by the photo step and once by the user save of a profile edit; HomeFragment
	 * re-fetches the user when it reads 2.
	 */
	public static int fetchProfile = 0;

	public static void noInternetToast(Context context) {
		Toast.makeText(context, "No internet connection. Please try again later.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks the user up by email, hands it to the activity and opens their profile.
	 */
	public static void getUserDataFromEmail(final Activity activity, String email,
			final FragmentToActivityCommunicator callback) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo("email", email);
		query.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (user == null) {
					Toast.makeText(activity, "User not found", Toast.LENGTH_SHORT).show();
					return;
				}
				callback.setUserDetails(user);
				((Home) activity).displayView(Fragments.DETAIL_USER_PROFILE.getValue());
			}
		});
	}
}
