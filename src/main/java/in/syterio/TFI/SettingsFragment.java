/*
 * Shows and edits the current user's LinkedIn link, map access and per-category push notification
 * preferences. Map access and the LinkedIn link are stored on the ParseUser. The six notification
 * flags are stored on the device's ParseInstallation, each as the string "1" or "0", with the
 * user's email written alongside on every change. onCreateView loads the stored values into the
 * widgets once, and onCheckedChanged writes each toggle back with a background save. The LinkedIn
 * button either opens the LinkedIn fragment or, when a link exists, removes it.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

@SuppressLint("NewApi")
public class SettingsFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	Button btLinkedin;
	TextView tvLinkedinStatus;
	CheckBox cbGoogleMaps, cbPeopleNotifications, cbAchievementNotifications,
			cbJobsNotification, cbEventNotifications, cbNewsNotifications,
			cbDiscussionNotifications;
	/**
	 * Read by setInitialCheckOnLoad, so it must be assigned before those calls in onCreateView.
	 */
	ParseInstallation inst;

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		// With setRetainInstance(true), the view and its widget state are built once and reused on
		// later calls.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_settings, container,
					false);
			btLinkedin = (Button) rootView.findViewById(R.id.btConnectLinkedin);
			tvLinkedinStatus = (TextView) rootView
					.findViewById(R.id.linkedinStatus);
			cbGoogleMaps = (CheckBox) rootView.findViewById(R.id.cbGoogleMaps);
			cbJobsNotification = (CheckBox) rootView
					.findViewById(R.id.cbJobNotifications);
			cbEventNotifications = (CheckBox) rootView
					.findViewById(R.id.cbEventNotifications);
			cbNewsNotifications = (CheckBox) rootView
					.findViewById(R.id.cbNewsNotifications);
			cbAchievementNotifications = (CheckBox) rootView
					.findViewById(R.id.cbAchievementNotifications);
			cbDiscussionNotifications = (CheckBox) rootView
					.findViewById(R.id.cbDiscussionNotifications);
			cbPeopleNotifications = (CheckBox) rootView
					.findViewById(R.id.cbPeopleNotifications);
			TextView allowLinkedinAccess = (TextView) rootView
					.findViewById(R.id.allowLinkedinAccess);
			allowLinkedinAccess
					.setText("*Allow LinkedIn Access for a better experience with "
							+ getString(R.string.app_name));

			btLinkedin.setOnClickListener(this);
			// Listeners are attached before stored values are applied. Each box restored to
			// checked therefore fires onCheckedChanged and saves its "1" again, while boxes left
			// unchecked fire nothing.
			cbGoogleMaps.setOnCheckedChangeListener(this);
			cbJobsNotification.setOnCheckedChangeListener(this);
			cbEventNotifications.setOnCheckedChangeListener(this);
			cbNewsNotifications.setOnCheckedChangeListener(this);
			cbAchievementNotifications.setOnCheckedChangeListener(this);
			cbDiscussionNotifications.setOnCheckedChangeListener(this);
			cbPeopleNotifications.setOnCheckedChangeListener(this);
			ParseUser user = ParseUser.getCurrentUser();

			// Linked status depends only on whether the linkedin field is present, not on its
			// value or on linkedin_expires.
			if (user.getString("linkedin") == null) {
				tvLinkedinStatus.setText("Not Authorised");
				btLinkedin.setText("Login to LinkedIn");
			} else {
				tvLinkedinStatus.setText("Authorised");
				btLinkedin.setText("Logout from LinkedIn");
			}

			// Only the exact string "1" checks the box; a missing field or any other value leaves
			// it unchecked.
			if (user.getString("mapAccess") != null) {
				if (user.getString("mapAccess").contentEquals("1")) {
					cbGoogleMaps.setChecked(true);
				} else {
					cbGoogleMaps.setChecked(false);
				}
			} else {
				cbGoogleMaps.setChecked(false);
			}

			inst = ParseInstallation.getCurrentInstallation();

			setInitialCheckOnLoad("EventsNotification", cbEventNotifications);
			setInitialCheckOnLoad("JobsNotification", cbJobsNotification);
			setInitialCheckOnLoad("NewsNotification", cbNewsNotifications);
			setInitialCheckOnLoad("AchievementsNotification",
					cbAchievementNotifications);
			setInitialCheckOnLoad("DiscussionsNotification",
					cbDiscussionNotifications);
			setInitialCheckOnLoad("PeopleNotification", cbPeopleNotifications);
		}
		return rootView;
	}

	/**
	 * Applies the same rule to one installation field: only "1" checks the box, while null or any
	 * other string unchecks it.
	 */
	private void setInitialCheckOnLoad(String type, CheckBox checkBox) {
		if (inst.getString(type) != null) {
			if (inst.getString(type).contentEquals("1")) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		} else {
			checkBox.setChecked(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cbGoogleMaps:
			if (isChecked) {
				ParseUser user = ParseUser.getCurrentUser();
				user.put("mapAccess", "1");
				user.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {

					}
				});
			} else {
				ParseUser user = ParseUser.getCurrentUser();
				user.put("mapAccess", "0");
				user.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {

					}
				});
			}
			break;
		case R.id.cbJobNotifications:
			if (isChecked) {
				updateInstallationSettings("JobsNotification", "1");
			} else {
				updateInstallationSettings("JobsNotification", "0");
			}
			break;
		case R.id.cbEventNotifications:
			if (isChecked) {
				updateInstallationSettings("EventsNotification", "1");
			} else {
				updateInstallationSettings("EventsNotification", "0");
			}
			break;
		case R.id.cbNewsNotifications:
			if (isChecked) {
				updateInstallationSettings("NewsNotification", "1");
			} else {
				updateInstallationSettings("NewsNotification", "0");
			}
			break;
		case R.id.cbAchievementNotifications:
			if (isChecked) {
				updateInstallationSettings("AchievementsNotification", "1");
			} else {
				updateInstallationSettings("AchievementsNotification", "0");
			}
			break;

		case R.id.cbDiscussionNotifications:
			if (isChecked) {
				updateInstallationSettings("DiscussionsNotification", "1");
			} else {
				updateInstallationSettings("DiscussionsNotification", "0");
			}
			break;

		case R.id.cbPeopleNotifications:
			if (isChecked) {
				updateInstallationSettings("PeopleNotification", "1");
			} else {
				updateInstallationSettings("PeopleNotification", "0");
			}
			break;
		}
	}

	private void updateInstallationSettings(String type, String value) {
		// Fetches the current installation again rather than using the inst field, so it works no
		// matter when onCreateView ran.
		ParseInstallation inst = ParseInstallation.getCurrentInstallation();
		inst.put(type, value);
		// The email is rewritten on every toggle, so the installation always carries the current
		// user's address.
		inst.put("useremail", ParseUser.getCurrentUser().getEmail());

		inst.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// The button's own label decides the branch, so these literals must match the texts set in
		// onCreateView and in the logout branch.
		if (btLinkedin.getText().toString().contentEquals("Login to LinkedIn")) {
			ConnectionDetector conDet = new ConnectionDetector(getActivity());
			if (conDet.isConnectingToInternet()) {
				((Home) getActivity()).displayView(Fragments.LINKEDIN.getValue());
			} else {
				Toast.makeText(getActivity(),
						"No Internet connection available", Toast.LENGTH_SHORT)
						.show();

			}
		} else {
			// Updates the UI at once and removes the linkedin, token and expiry fields, which is
			// enough for the status check in onCreateView; linkedin_url is left in place.
			tvLinkedinStatus.setText("Not Authorised");
			btLinkedin.setText("Login to LinkedIn");
			ParseUser user = ParseUser.getCurrentUser();
			user.remove("linkedin");
			user.remove("linkedin_accesstoken");
			user.remove("linkedin_expires");
			user.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {

				}
			});

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the action bar title on each resume.
		getActivity().getActionBar().setTitle("Settings");

	}

}
