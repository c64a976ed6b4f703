/*
 * Wraps a 24-hour TimePickerDialog in a DialogFragment: newInstance stores the context, the
 * listener set through setDateDialogFragmentListener gets the picked time as a Calendar, and
 * nothing is sent if no listener was set.
 */
package in.syterio.TFI;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog, opened on the current time, that hands the picked time to its listener.
 */
public class TimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private Context context;
	private FragmentsCommunicator.DateDialogFragmentListener listener;

	public static TimeDialogFragment newInstance(Context context) {
		TimeDialogFragment fragment = new TimeDialogFragment();
		fragment.context = context;
		return fragment;
	}

	public void setDateDialogFragmentListener(FragmentsCommunicator.DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		return new TimePickerDialog(context, this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Starts from now, so the result carries today's date and the current seconds; only hour
		// and minute are replaced, for example 14 and 5 for a pick of 14:05.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minute);
		if (listener != null)
			listener.dateDialogFragmentDateSet(time);
	}
}
