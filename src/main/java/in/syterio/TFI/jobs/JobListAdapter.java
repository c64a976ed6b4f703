/*
 * Turns a list of Parse job objects into list rows showing the title, company, location and how
 * long ago each job was created. getView recycles rows and keeps each row's looked-up TextViews in
 * a ViewHolder stored as the row's tag.
 */
package in.syterio.TFI.jobs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import in.syterio.TFI.R;

import java.util.List;

public class JobListAdapter extends ArrayAdapter<ParseObject> {

	private Context context;
	List<ParseObject> data;
	/**
	 * Static, so each adapter that is constructed replaces the inflater used by all instances.
	 */
	private static LayoutInflater inflater = null;

	public JobListAdapter(Context context, List<ParseObject> objects) {
		super(context, R.layout.fragment_userlist_row, objects);
		this.context = context;
		// The same list given to super; getCount and getView read it directly, so the row count
		// follows that list.
		data = objects;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views looked up once; a recycled row takes its holder from
		// the tag, so findViewById is not repeated.
		if (row == null) {
			row = inflater.inflate(R.layout.fragment_jobslist_row, null);

			holder = new ViewHolder();
			holder.title = (TextView) row
					.findViewById(R.id.tvTitle);

			holder.company = (TextView) row
					.findViewById(R.id.tvCompany);
			
			holder.location = (TextView) row
					.findViewById(R.id.tvLocation);
			
			holder.postedDate = (TextView)row.findViewById(R.id.tvJobPostedDate);

			row.setTag(holder);
		} else
			holder = (ViewHolder) row.getTag();

		// position indexes the same list whose size getCount returns.
		ParseObject job = data.get(position);

		holder.title.setText(job.getString("title"));
		// Typefaces are set on every bind, so a recycled row always ends up with bold company and
		// location.
		holder.company.setTypeface(Typeface.DEFAULT_BOLD);
		 holder.location.setTypeface(Typeface.DEFAULT_BOLD);
		holder.location.setText("Location: "+job.getString("location"));
		holder.company.setText("Company: "+job.getString("company"));
		// Shows the creation time relative to now, such as "5 minutes ago".
		holder.postedDate.setText(DateUtils.getRelativeTimeSpanString(job.getCreatedAt().getTime()));

		return row;

	}

	/**
	 * Holds the four TextViews of one row.
	 */
	protected static class ViewHolder {
		protected TextView title;
		protected TextView company;
		protected TextView location;
		protected TextView postedDate;

	}

}
