/*
 * Lets the user pick ways to get involved and stores the choices on the current ParseUser as a
 * four-slot integer list under "engage". Each slot holds its own code when chosen and 0 otherwise:
 * slot 0 holds 1, slot 1 holds 2, slot 2 holds 3 and slot 3 holds 4. onCreateView loads the stored
 * list into the checkboxes and into a separate comparison list, prevData. onCheckedChanged edits
 * data in place as boxes change. Save writes to the user only when data differs from prevData.
 * Tapping one of the four rows flips its checkbox, which then runs the same change handler.
 */
package in.syterio.TFI.engage;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.util.GenericFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class Engage extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	View rootView;
	CheckBox cbDeliverWorkshop, cbMentor, cbInternships, cbEvents,
			cbContribute;
	Button btSavePref;
	ParseUser user;
	/**
	 * data is the list that is edited and saved, and stays null until a box changes if the user
	 * has no stored list; prevData is built element by element as the baseline for the save
	 * comparison.
	 */
	ArrayList<Integer> data, prevData;
	RelativeLayout alpha, bravo, charlie, delta;
	ConnectionDetector conn;
	// number of engage parameters
	int number_of_engage_parameters = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps data and prevData across configuration changes along with the built view.
		setRetainInstance(true);
		if (rootView == null) {
			conn = new ConnectionDetector(getActivity());
			Map<String, String> dimensions= new HashMap<String, String>();
			dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail());
			ParseAnalytics.trackEventInBackground("engage", dimensions);
			rootView = inflater.inflate(R.layout.fragment_engagewithus,
					container, false);
			alpha = (RelativeLayout) rootView.findViewById(R.id.alpha);
			alpha.setOnClickListener(this);
			
			bravo = (RelativeLayout) rootView.findViewById(R.id.bravo);
			bravo.setOnClickListener(this);
			
			charlie = (RelativeLayout) rootView.findViewById(R.id.charlie);
			charlie.setOnClickListener(this);
			
			delta = (RelativeLayout) rootView.findViewById(R.id.delta);
			delta.setOnClickListener(this);
			
			cbDeliverWorkshop = (CheckBox) rootView
					.findViewById(R.id.cbDeliverWorkshop);
			cbDeliverWorkshop.setOnCheckedChangeListener(this);
			cbMentor = (CheckBox) rootView.findViewById(R.id.cbMentor);
			cbMentor.setOnCheckedChangeListener(this);
			cbInternships = (CheckBox) rootView
					.findViewById(R.id.cbInternships);
			cbInternships.setOnCheckedChangeListener(this);
			cbEvents = (CheckBox) rootView.findViewById(R.id.cbEvents);
			cbEvents.setOnCheckedChangeListener(this);
			cbContribute = (CheckBox) rootView.findViewById(R.id.cbContribute);
			cbContribute.setOnCheckedChangeListener(this);
			btSavePref = (Button) rootView.findViewById(R.id.btSavePref);
			btSavePref.setOnClickListener(this);
			user = ParseUser.getCurrentUser();
			// Null when the user has no "engage" field yet; a stored list must have at least four
			// entries, or the reads below fail.
			data = (ArrayList<Integer>) user.get("engage");
			if (data == null) {
				// data has not been updated for engage in user data
				prevData = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					prevData.add(0);
			} else {
				prevData = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					prevData.add(data.get(i));
				// A box is ticked only when its slot holds its own code; for example, stored
				// [1,0,3,0] ticks the workshop and internships boxes. The listeners are already
				// attached, so each setChecked(true) rewrites the same value into data.
				int check = data.get(0);
				if (check == 1)
					cbDeliverWorkshop.setChecked(true);
				check = data.get(1);
				if (check == 2)
					cbMentor.setChecked(true);
				check = data.get(2);
				if (check == 3)
					cbInternships.setChecked(true);
				check = data.get(3);
				if (check == 4)
					cbEvents.setChecked(true);
			}
		}
		return rootView;
	}
	
	public void onResume()
	{
		super.onResume();
		// Set on each resume so the action bar shows this screen's title when the user comes back.
		getActivity().getActionBar().setTitle("Get Involved");
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		switch (cb.getId()) {
		case R.id.cbDeliverWorkshop:
			// Creates an all-zero list the first time a box changes for a user with nothing
			// stored.
			if (data == null) {
				data = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					data.add(0);
			}
			// remove(int) drops the slot by index and add puts the new value back at that index,
			// so the list keeps four entries; checking mentor on [1,0,0,0] gives [1,2,0,0].
			data.remove(0);
			if (isChecked) {
				data.add(0, 1);
			} else
				data.add(0, 0);
			break;

		case R.id.cbMentor:
			if (data == null) {
				data = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					data.add(0);
			}

			data.remove(1);
			if (isChecked)
				data.add(1, 2);
			else
				data.add(1, 0);
			break;

		case R.id.cbInternships:
			if (data == null) {
				data = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					data.add(0);
			}

			data.remove(2);
			if (isChecked)
				data.add(2, 3);
			else
				data.add(2, 0);
			break;

		case R.id.cbEvents:
			if (data == null) {
				data = new ArrayList<Integer>();
				for (int i = 0; i < number_of_engage_parameters; i++)
					data.add(0);
			}

			data.remove(3);
			if (isChecked)
				data.add(3, 4);
			else
				data.add(3, 0);

			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSavePref: {
			if (!conn.isConnectingToInternet())
			{
				GenericFunctions.noInternetToast(getActivity());
			}
			else
			{
				if (data == null) {
					Toast.makeText(getActivity(), "Nothing to be saved",
							Toast.LENGTH_LONG).show();
				} else {

					int i = 0;
					if (prevData != null) {
						// The loop stops at the first slot that differs, so i reaches the slot
						// count only when all slots match; with prevData [0,0,0,0] and data
						// [0,2,0,0] it breaks at 1 and the save goes ahead.
						for (i = 0; i < number_of_engage_parameters; i++) {
							if (data.get(i) != prevData.get(i))
								break;
						}
					}
					// A slot count here means nothing changed since loading, so no save is made.
					if (i != number_of_engage_parameters) {
						// data not same while saving the data
						user.put("engage", data);

						// The toast and navigation below do not wait for this save; a failure is
						// logged and reported to the user.
						final Context appContext = getActivity().getApplicationContext();
						user.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (e != null) {
									Log.e("Error", e.getMessage());
									Toast.makeText(appContext, "Your preferences could not be saved. Please try again.", Toast.LENGTH_LONG).show();
								}
							}
						});
						Toast.makeText(
								getActivity(),
								"Thanks! Your preferences have been saved. You will be contacted by the admin soon.",
								Toast.LENGTH_LONG).show();
						((Home)getActivity()).displayView(Fragments.HOME.getValue());
					} else {
						// data already saved
						Toast.makeText(getActivity(),
								"Preferences already saved!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		}
		// Flipping the checkbox fires onCheckedChanged, which updates the matching slot in data.
		case R.id.alpha:
			cbDeliverWorkshop.setChecked(!cbDeliverWorkshop.isChecked());
			break;
		case R.id.bravo:
			cbMentor.setChecked(!cbMentor.isChecked());
			break;
		case R.id.charlie:
			cbInternships.setChecked(!cbInternships.isChecked());
			break;
		case R.id.delta:
			cbEvents.setChecked(!cbEvents.isChecked());
			break;
		}
	}
}
