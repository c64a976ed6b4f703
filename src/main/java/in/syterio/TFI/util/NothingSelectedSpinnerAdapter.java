package in.syterio.TFI.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner's adapter with a prompt at position 0. Positions 1..n show the inner items, and
 * getItemId(p) is p - 1, the inner index. The prompt shows on the closed spinner and the dropdown
 * title in the open list.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private final ArrayAdapter<String> adapter;
	private final Context context;
	private final String prompt;
	private final String dropdownPrompt;

	public NothingSelectedSpinnerAdapter(ArrayAdapter<String> adapter, int layout, Context context,
			String prompt, String dropdownPrompt) {
		this.adapter = adapter;
		this.context = context;
		this.prompt = prompt;
		this.dropdownPrompt = dropdownPrompt;
	}

	@Override
	public int getCount() {
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_spinner_item, position == 0 ? prompt : adapter.getItem(position - 1), parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_spinner_dropdown_item,
				position == 0 ? dropdownPrompt : adapter.getItem(position - 1), parent);
	}

	private View row(int layout, String text, ViewGroup parent) {
		TextView view = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		view.setText(text);
		return view;
	}
}
