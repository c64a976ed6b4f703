/*
 * Wraps a DatePickerDialog in a DialogFragment. newInstance stores the context the dialog is built
 * with, setDateDialogFragmentListener supplies the receiver, and onDateSet turns the picked day
 * into a Calendar for that receiver; with no listener set, the pick is dropped.
 */
package in.syterio.TFI;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog, opened on today's date, that hands the picked date to its listener.
 */
public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private Context context;
	private FragmentsCommunicator.DateDialogFragmentListener listener;

	public static DateDialogFragment newInstance(Context context) {
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.context = context;
		return fragment;
	}

	public void setDateDialogFragmentListener(FragmentsCommunicator.DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		return new DatePickerDialog(context, this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		// The month is zero-based as the picker gives it, so March arrives as 2; set changes only
		// year, month and day, so the current time of day stays in the result.
		date.set(year, month, day);
		if (listener != null)
			listener.dateDialogFragmentDateSet(date);
	}
}
