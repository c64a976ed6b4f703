/*
 * Renders one list row per LikeCommentDetails, choosing a like layout or a comment layout for each
 * row. For a comment row, getView shows the text, a relative time when a date is set, and a light
 * green background on the current user's own comments. Both layouts load the user picture with
 * Picasso when a URL is present and fill a shared name view from userName.
 */
package in.syterio.TFI.likecomments;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import in.syterio.TFI.R;

import java.util.ArrayList;
import java.util.List;

public class LikeCommentAdapter extends ArrayAdapter<LikeCommentDetails> {

	/**
	 * Static, so every instance shares the inflater set by the most recently built adapter.
	 */
	private static LayoutInflater inflater = null;
	
	List<LikeCommentDetails> data;
	private Context context;
	ParseUser user;

	public LikeCommentAdapter(Context context, 
			List<LikeCommentDetails> details) {

		// The layout id given here is not used for rows, since getView below inflates its own
		// layouts.
		super(context, R.layout.fragment_newslist_row, details);
		this.context = context;
		this.data = details;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Captured once at construction; getView compares its email with each comment's userEmail.
		user = ParseUser.getCurrentUser();
	}

	/**
	 * Counts the list given to the constructor, so a caller that appends to that same list and
	 * calls notifyDataSetChanged sees the new rows.
	 */
	public int getCount() {
		return data.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		
		 LikeCommentDetails details = data.get(position);

		 View vi;
		 
		// an empty comment marks a like entry
		if(details.comment.length() == 0){
		
		// convertView is ignored and a new row is inflated on each call, so a like row is never
		// reused for a comment.
		vi = inflater.inflate(R.layout.likes_row, null);
		
		ImageView iv = (ImageView)vi.findViewById(R.id.ivUser);
		if(details.userPic!=null){
			Picasso.with(context).load(details.userPic).fit().centerCrop().into(iv);
		}
		
		}else{

			vi = inflater.inflate(R.layout.comment_row, null);
			
			TextView tvComment = (TextView)vi.findViewById(R.id.tvComment);
			tvComment.setText(details.comment);
			
			TextView tvCommentDate = (TextView)vi.findViewById(R.id.tvCommentDateTime);
			if(details.date!=null){
				tvCommentDate.setText(DateUtils.getRelativeTimeSpanString(details.date.getTime()));
			}
			
			ImageView iv = (ImageView)vi.findViewById(R.id.ivCommentOwner);
			RelativeLayout back = (RelativeLayout)vi.findViewById(R.id.comment_back);
			// The email match is exact and case-sensitive.
			if(user.getEmail().equals(details.userEmail)){
				back.setBackgroundColor(Color.parseColor("#E5FBD5"));
			}
			
			if(details.userPic!=null){
				Picasso.with(context).load(details.userPic).fit().centerCrop().into(iv);
			}
			
			
		}
		
		TextView tvName = (TextView) vi.findViewById(R.id.tvCommentOwnerDescription);
		tvName.setText(details.userName);
		
		tvName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
		
		return vi;
	}

	public ArrayList<LikeCommentDetails> getDataList() {

		return (ArrayList<LikeCommentDetails>) data;

	}
}
