/*
 * Binds achievement ParseObjects to list rows, caching each row's views in a ViewHolder stored as
 * the row's tag. A tap on the like area, when online, flips the object's local "liked" flag and
 * calls LikeComments.likeItem. It then recolours the row and moves the shown count by one. A tap
 * on the comment area opens the likes and comments screen through the same LikeComments instance.
 * That instance's update listener calls notifyDataSetChanged, so every visible row is rebound from
 * the ParseObjects.
 */
package in.syterio.TFI.achievements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.R;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.util.GenericFunctions;

import java.util.List;

public class AchievementsRowAdapter extends ArrayAdapter<ParseObject>{

	private Activity context;
	List<ParseObject> data;
	private LayoutInflater inflater = null;
	LikeComments likeComments;

	public AchievementsRowAdapter(Activity context, List<ParseObject> achievementData) {
		super(context, R.layout.fragment_achievementlist_row, achievementData);
		this.context = context;
		data = achievementData;
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// One LikeComments instance serves all rows, so its comment listener is set once here
		// rather than per row.
		likeComments = new LikeComments();
        likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
			
			@Override
			public void updateComment(int position) {
				AchievementsRowAdapter.this.notifyDataSetChanged();
			}
		});
	}
    	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when no recycled view is given; otherwise the holder is read
		// back from the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fragment_achievementlist_row, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			viewHolder.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			viewHolder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
			viewHolder.ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
			viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			viewHolder.ivComment = (ImageView) convertView.findViewById(R.id.ivComment);
			viewHolder.ivAchievement = (ImageView) convertView.findViewById(R.id.ivAchievements);
			viewHolder.likeLayout = (LinearLayout)convertView.findViewById(R.id.layoutLikes);
			viewHolder.commentLayout = (LinearLayout)convertView.findViewById(R.id.layoutComments);
			
			convertView.setTag(viewHolder);
			}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			}
		// A final copy is needed so the click listeners can capture the holder.
		final ViewHolder holder = viewHolder;
		ParseObject achievement = data.get(position);
		viewHolder.tvTitle.setText(achievement.getString("title"));
		// Content is parsed as HTML, so markup in "content" shows as styled text.
		viewHolder.tvContent.setText((Html.fromHtml(achievement.getString("content"))));
		// The creation time is shown relative to now, for example "3 hours ago".
		viewHolder.tvDesc.setText(DateUtils.getRelativeTimeSpanString(achievement.getCreatedAt().getTime()));
		viewHolder.tvLike.setText(achievement.getInt("numberOfLikes") + " Likes");
		viewHolder.tvComment.setText(achievement.getInt("numberOfComments") + " Comments");

		ParseFile fileObject = (ParseFile)achievement.get("picture");
		if (fileObject != null) {
			Picasso.with(context).load(fileObject.getUrl()).fit().centerCrop().into(viewHolder.ivAchievement);
		}
		else
		{
			Picasso.with(context).load(R.drawable.batch_icon).into(viewHolder.ivAchievement);
		}
		
		//if user has already liked, have it in different colour
		if (achievement.getBoolean("liked")) {
			viewHolder.tvLike.setTextColor(Color.parseColor("#F00000"));
			viewHolder.ivLike.setImageResource(R.drawable.likehear_red);
			viewHolder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			viewHolder.tvComment.setTextColor(Color.parseColor("#604E3C"));
		}
		else{
			viewHolder.tvLike.setTextColor(Color.parseColor("#604E3C"));
			viewHolder.ivLike.setImageResource(R.drawable.likeheart);
			viewHolder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			viewHolder.tvComment.setTextColor(Color.parseColor("#604E3C"));		
		}	
		
		// Listeners are replaced on every bind, so they capture this call's position and holder.
		viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectionDetector conn = new ConnectionDetector(context);
				if (!conn.isConnectingToInternet()) {
					GenericFunctions.noInternetToast(context);
				}
				else {
					
					// The tag is the ParseObject set on tvComment at the end of getView, so the
					// click acts on whatever item the recycled row currently shows.
					ParseObject achievementData = (ParseObject) holder.tvComment.getTag();
					// The count is parsed back from the label: "12 Likes" splits on whitespace to
					// "12", becoming 12, then 13 after a like.
					int numberOfLikes = Integer.valueOf(holder.tvLike.getText().toString().split("\\s+")[0]);
					
					// not liked yet? like, otherwise unlike
					if (!achievementData.getBoolean("liked")) {
						achievementData.put("liked", true);
						likeComments.likeItem(true, "achievements", achievementData.getObjectId());
						holder.tvLike.setTextColor(Color.parseColor("#F00000"));
						holder.ivLike.setImageResource(R.drawable.likehear_red);
						holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
						holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
						holder.tvLike.setText(++numberOfLikes + " Likes");
					}
					else
					{
						achievementData.put("liked", false);
						likeComments.likeItem(false, "achievements", achievementData.getObjectId());
						holder.tvLike.setTextColor(Color.parseColor("#604E3C"));
						holder.ivLike.setImageResource(R.drawable.likeheart);
						holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
						holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
						holder.tvLike.setText(--numberOfLikes + " Likes");
					}
				}
			}
		});
		viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectionDetector conn = new ConnectionDetector(context);
				if (!conn.isConnectingToInternet()) {
					GenericFunctions.noInternetToast(context);
				}
				else{
					
					ParseObject achievementClass = (ParseObject) holder.tvComment.getTag();
					// The item's id, its current liked state, the row position and the
					// achievement_list container id go to LikeComments so it can open the likes
					// and comments view for this item.
					likeComments.openLikesAndComments(context, "achievements", achievementClass.getObjectId(), achievementClass.getBoolean("liked"),position,R.id.achievement_list);
				}
			}
		});

		//set object as tag
		viewHolder.tvComment.setTag(data.get(position));
		return convertView;			
	}

	/**
	 * Caches one row's child views so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		protected TextView tvTitle;
		protected TextView tvContent;
		protected TextView tvDesc;
		protected TextView tvLike;
		protected TextView tvComment;
		protected ImageView ivLike;
		protected ImageView ivComment;
		protected ImageView ivAchievement;
		private LinearLayout likeLayout;
		private LinearLayout commentLayout;
	}
}
