/*
 * Feeds a chooser dialog one row per crop app: the platform's dialog-item layout with the app's
 * icon left of its label.
 */
package in.syterio.TFI.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the crop app chooser: each app's icon beside its label.
 */
public class CropingOptionAdapter extends ArrayAdapter<CropingOption> {

	public CropingOptionAdapter(Context context, ArrayList<CropingOption> options) {
		super(context, android.R.layout.select_dialog_item, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		// The base adapter has already set the row's text from the item's toString(), so the title
		// here replaces it.
		CropingOption option = getItem(position);
		view.setText(option.title);
		view.setCompoundDrawablesWithIntrinsicBounds(option.icon, null, null, null);
		return view;
	}
}
