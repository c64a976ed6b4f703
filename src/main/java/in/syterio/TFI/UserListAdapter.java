/*
 * Shows a list of Parse users, one inflated row per user, with name, cohort, location,
 * organization and a photo. getCount and getView both read the data list passed to the
 * constructor, and each row is filled from that user's string fields and "photo" file.
 */
package in.syterio.TFI;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<ParseUser> {
			
	private Context context;
	List<ParseUser> data;
	private static LayoutInflater inflater = null;  
	
	public UserListAdapter(Context context, List<ParseUser> userData) {
		super(context, R.layout.fragment_userlist_row, userData);
		this.context = context;
		this.data = userData;
		// The inflater is a static field, so every constructed adapter overwrites it with one
		// taken from its own context.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row with no parent, so convertView is never reused.
		View vi = inflater.inflate(R.layout.fragment_userlist_row, null);
		
		TextView name 		= (TextView)vi.findViewById(R.id.tvCommentOwnerDescription);
		TextView batch 		= (TextView)vi.findViewById(R.id.tvBatch);

		TextView location 	= (TextView)vi.findViewById(R.id.tvCity);
		TextView company	= (TextView)vi.findViewById(R.id.tvCompany);
		ImageView ivUser 	= (ImageView)vi.findViewById(R.id.ivUser);
		
		ParseUser user = data.get(position);
		name.setText(user.getString("name"));		
		company.setTypeface(Typeface.DEFAULT_BOLD);
		location.setTypeface(Typeface.DEFAULT_BOLD);
						
		batch.setText("Cohort: " + user.getString("yearOfPassing"));
		// A missing city still shows the label, padded with spaces; for example, city "Pune" gives
		// "Location: Pune".
		if (user.getString("city") == null) {
			location.setText("Location :              ");
		}else{
			location.setText("Location: " + user.getString("city"));
		}
		if (user.getString("company") == null) {
			company.setText("Organization: ");
		}else{
			company.setText("Organization: " + user.getString("company"));
		}	
		
		ParseFile fileObject = (ParseFile)user.get("photo");
		// With no photo file, the bundled career drawable is loaded instead, so recycled image
		// views never keep an old picture.
		if (fileObject != null) {
			Picasso.with(context).load(fileObject.getUrl()).into(ivUser);
		} else {
			Picasso.with(context).load(R.drawable.career).into(ivUser);
		}
		return vi;
	}

}
