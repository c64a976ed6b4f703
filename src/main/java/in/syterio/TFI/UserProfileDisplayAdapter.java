/*
 * Lists a user's profile details as key/value text rows, each taken from a UserProfileModel in the
 * list passed to the constructor. getCount and getView read that list directly rather than the
 * adapter's own item store.
 */
package in.syterio.TFI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class UserProfileDisplayAdapter extends ArrayAdapter<UserProfileModel> {

	private Context context;
	List<UserProfileModel> data;
	private static LayoutInflater inflater = null;  
	
	public UserProfileDisplayAdapter(Context context, List<UserProfileModel> userData) {
		// No list goes to super, so the base adapter's items stay empty and rows depend on the
		// overridden getCount and data.get.
		super(context, R.layout.fragment_userprofile_row);
		this.context = context;
		this.data = userData;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.fragment_userprofile_row, null);
		
		TextView key 	= (TextView)vi.findViewById(R.id.tvKey);
		TextView value 	= (TextView)vi.findViewById(R.id.tvValue);

		UserProfileModel details = data.get(position);
		key.setText(details.key);
		value.setText(details.Value);
		
		return vi;
	}

}
