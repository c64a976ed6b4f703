/*
 * Collects a campus visit request (purpose, date, time and details) and sends it with the current
 * Parse user's profile to the Parse Cloud function scheduleAVisit. The date and time fields open
 * picker dialogs both on focus and on click. Each picker's listener writes a formatted value back
 * into its field. The submit button checks that date, time and purpose are filled, starts the
 * cloud call in the background, and then thanks the user and returns to Home.
 */
package in.syterio.TFI;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class ScheduleAVisit extends Fragment implements View.OnClickListener {
	static final int DATE_DIALOG_ID = 999;

	EditText etVisitPurpose;
	EditText etVisitDate;
	EditText etVisitTime;
	EditText etVisitDetails;

	Button btScheduleAVisit;

	View rootView;
	String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "June",
			"July", "Aug", "Sep", "Oct", "Nov", "Dec" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.schedule_visit, container, false);

		etVisitTime = (EditText) rootView.findViewById(R.id.etVisitTime);
		etVisitDate = (EditText) rootView.findViewById(R.id.etVisitDate);
		etVisitDetails = (EditText) rootView.findViewById(R.id.etVisitDetails);
		etVisitPurpose = (EditText) rootView.findViewById(R.id.etVisitPurpose);
		btScheduleAVisit = (Button) rootView.findViewById(R.id.btScheduleVisit);

		btScheduleAVisit.setOnClickListener(this);
		// Opening on focus covers the first tap, which gives an EditText focus without delivering
		// a click. The click listener in onClick handles later taps while focus stays.
		etVisitDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					DateDialogFragment ddf = DateDialogFragment
							.newInstance(getActivity());
					ddf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

						@Override
						public void dateDialogFragmentDateSet(Calendar date) {
							// The pattern gives the day, the short month name in the default
							// locale, and a four-digit year, separated by hyphens; this text is
							// sent as is as "date".
							SimpleDateFormat df = new SimpleDateFormat(
									"dd-MMM-yyyy");
							String formattedDate = df.format(date.getTime());
							etVisitDate.setText(formattedDate);
						}
					});
					ddf.show(getFragmentManager(), "date picker dialog fragment");
				}
			}
		});
		etVisitTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					TimeDialogFragment tdf = TimeDialogFragment
							.newInstance(getActivity());
					tdf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

						@Override
						public void dateDialogFragmentDateSet(Calendar date) {
							// "00" pads each value to two digits, and HOUR_OF_DAY is 24-hour, so 9
							// h 5 min shows as 09:05 and 14 h 30 min as 14:30.
							NumberFormat f = new DecimalFormat("00");
							etVisitTime.setText(f.format(date.get(Calendar.HOUR_OF_DAY)) + ":"
									+ f.format(date.get(Calendar.MINUTE)));

						}
					});
					tdf.show(getFragmentManager(), "Time picker dialog fragment");
				}
			}
		});
		// Handles taps while the field already has focus, when the focus listener does not fire
		// again.
		etVisitDate.setOnClickListener(this);
		etVisitTime.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.etVisitDate:
			DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity());
			ddf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

				@Override
				public void dateDialogFragmentDateSet(Calendar date) {
					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
					String formattedDate = df.format(date.getTime());
					etVisitDate.setText(formattedDate);

				}
			});
			ddf.show(getFragmentManager(), "date picker dialog fragment");
			break;
		case R.id.etVisitTime:
			TimeDialogFragment tdf = TimeDialogFragment.newInstance(getActivity());
			tdf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

				@Override
				public void dateDialogFragmentDateSet(Calendar date) {
					NumberFormat f = new DecimalFormat("00");
					etVisitTime.setText(f.format(date.get(Calendar.HOUR_OF_DAY)) + ":"
							+ f.format(date.get(Calendar.MINUTE)));

				}
			});
			tdf.show(getFragmentManager(), "Time picker dialog fragment");
			break;
		case R.id.btScheduleVisit:
			// Date and time are checked before purpose, so with all three empty the date-and-time
			// message shows. Details are optional and never checked.
			if (!(etVisitDate.getText().length() == 0)
					&& !(etVisitTime.getText().length() == 0)) {
				if (!(etVisitPurpose.getText().length() == 0)) {

					HashMap<String, Object> params = new HashMap<String, Object>();
					ParseUser currentUser = ParseUser
							.getCurrentUser();

					// The visitor's identity comes from the Parse user, not the form; "batch" is
					// taken from the yearOfPassing field.
					params.put("name",
							currentUser.getString("name"));
					params.put("email",
							currentUser.getEmail());
					params.put("phone",
							currentUser.getString("phone"));
					params.put("batch",
							currentUser.getString("yearOfPassing"));
					params.put("purpose", etVisitPurpose.getText()
							.toString());
					params.put("date", etVisitDate.getText()
							.toString());
					params.put("time", etVisitTime.getText()
							.toString());
					params.put("details",
							etVisitDetails.getText().toString());

					// Fire-and-forget: the toast and navigation below run at once without waiting
					// for the result; a failure is told afterwards in a toast.
					final Context context = getActivity().getApplicationContext();
					ParseCloud.callFunctionInBackground("scheduleAVisit",
							params, new FunctionCallback<String>() {

								@Override
								public void done(String retVal,
										ParseException errs) {
									// Only a failed call gets a response; a success is ignored
									// because the thank-you toast below has already appeared.
									if (!(errs == null)) {
										Log.e("Error", errs.getMessage());
										Toast.makeText(context,
												"Your visit request could not be sent. Please try again.",
												Toast.LENGTH_LONG).show();
									}

								}
							});

					// Runs right after the call is started, before any result, so the user always
					// sees thanks and moves to Home.
					Toast.makeText(
							getActivity(),
							"Thank you. Look forward to seeing you back on campus",
							Toast.LENGTH_LONG).show();
					((Home) getActivity()).displayView(Fragments.HOME
							.getValue());
				} else {
					Toast.makeText(getActivity(),
							"Please enter the purpose of the visit!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(),
						"Please enter date and time of the visit!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the action bar title on each resume.
		getActivity().getActionBar().setTitle("Schedule Visit");

	}

}
