/*
 * Binds each discussion ParseObject to a row with title, content, relative creation time and like
 * and comment counts, and handles taps on the like and comment areas. The data list is the one
 * BrowseDiscussion fills, and getCount reads its size directly. A like tap flips the object's
 * local "liked" value, updates the row's label and colours, and calls LikeComments.likeItem. A
 * comment tap opens LikeComments for that object, and LikeComments' comment-update callback
 * redraws all rows via notifyDataSetChanged. Both taps first check the connection and only show a
 * toast when offline.
 */
package in.syterio.TFI.discussion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.R;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.util.GenericFunctions;

import java.util.List;

public class DiscussionRowAdapter extends ArrayAdapter<ParseObject> {
	
	/**
	 * This adapter's own inflater, from the activity that made it.
	 */
	private LayoutInflater mInflater = null;
	private LikeComments mLikeComments;
	private Activity mContext;
	private List<ParseObject> mData;
	
	/**
	 * Keeps the caller's list by reference, so rows change when the caller refills it and
	 * notifies.
	 */
	public DiscussionRowAdapter(Activity context, List<ParseObject> discussionData) {
		super(context, R.layout.fragment_discussionlist_row, discussionData);
		mContext = context;
		mData = discussionData;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLikeComments = new LikeComments();
		// Any comment-count change reported by LikeComments redraws every visible row; the
		// position argument is not used.
		mLikeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
			@Override
			public void updateComment(int position) {
				notifyDataSetChanged();
			}
		});
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int location = position;
		ViewHolder viewHolder;
		// Views are looked up once per new row and cached in the tag; recycled rows reuse the
		// cached holder.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_discussionlist_row, parent, false);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDesc);
			viewHolder.ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
			viewHolder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
			viewHolder.ivComment = (ImageView) convertView.findViewById(R.id.ivComment);
			viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			viewHolder.likeLayout = (LinearLayout) convertView.findViewById(R.id.layoutLikes);
			viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.layoutComments);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The row's ParseObject is kept on tvComment's tag; both click handlers and toggleLike
		// read it back at click time, so a recycled row acts on the object it currently shows.
		viewHolder.tvComment.setTag(mData.get(position));
		ParseObject discussion = mData.get(position);
		viewHolder.tvTitle.setText(discussion.getString("title"));
		viewHolder.tvContent.setText(discussion.getString("content"));
		// Time is relative to the object's creation, not its last update, so edits do not change
		// this label.
		viewHolder.tvDate.setText(DateUtils
				.getRelativeTimeSpanString(discussion.getCreatedAt().getTime()));
		viewHolder.tvLike.setText(discussion.getInt("numberOfLikes") + " Likes");
		viewHolder.tvComment.setText(discussion.getInt("numberOfComments") + " Comments");
		
		// Only the like label and heart depend on "liked"; the comment icon and colour are the
		// same either way.
		if(discussion.getBoolean("liked")){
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
		
		// Listeners are replaced on every bind, capturing this holder and position.
		final ViewHolder holderTemp = viewHolder;
		viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ConnectionDetector conn = new ConnectionDetector(mContext);
				if (!conn.isConnectingToInternet()) {
					GenericFunctions.noInternetToast(mContext);
				} else {
					toggleLike(holderTemp);
				}
			}
		});
		
		viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ConnectionDetector conn = new ConnectionDetector(mContext);
				if (!conn.isConnectingToInternet()) {
					GenericFunctions.noInternetToast(mContext);
				} else {
					ParseObject discussionClass = (ParseObject) holderTemp.tvComment.getTag();
					// Passes the object id, its current "liked" state, the bound position and the
					// list's view id R.id.discussion_list.
					mLikeComments.openLikesAndComments(mContext, "discussion", discussionClass.getObjectId(), discussionClass.getBoolean("liked"), location, R.id.discussion_list); 
				}
			}
		});
		
		viewHolder.tvComment.setTag(mData.get(position));
		return convertView;
	}

	/**
	 * Toggles the like state of the row's object locally, then updates that row without a redraw.
	 */
	private void toggleLike(ViewHolder viewHolder) {
		
		ParseObject discussionData = (ParseObject) viewHolder.tvComment.getTag();
		// The count comes from the label text: "5 Likes" splits to "5", so a like shows "6 Likes"
		// and an unlike "4 Likes".
		int numberOfLikes = Integer.valueOf(viewHolder.tvLike.getText().toString().split("\\s+")[0]);
		if(discussionData.getBoolean("liked") == false){
			discussionData.put("liked", true);
			mLikeComments.likeItem(true, "discussion", discussionData.getObjectId());
			viewHolder.tvLike.setTextColor(Color.parseColor("#F00000"));
			viewHolder.ivLike.setImageResource(R.drawable.likehear_red);
			viewHolder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			viewHolder.tvComment.setTextColor(Color.parseColor("#604E3C"));
			viewHolder.tvLike.setText(++numberOfLikes + " Likes");
		}
		else{
			discussionData.put("liked", false);
			mLikeComments.likeItem(false, "discussion", discussionData.getObjectId());
			viewHolder.tvLike.setTextColor(Color.parseColor("#604E3C"));
			viewHolder.ivLike.setImageResource(R.drawable.likeheart);
			viewHolder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			viewHolder.tvComment.setTextColor(Color.parseColor("#604E3C"));
			viewHolder.tvLike.setText(--numberOfLikes + " Likes");
		}
	}

	/**
	 * Sized from the shared list, not the copy held by ArrayAdapter.
	 */
	@Override
	public int getCount() {
		return mData.size();
	}
	
	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	static class ViewHolder {
		protected TextView tvTitle;
		protected TextView tvContent;
		protected TextView tvDate;
		protected TextView tvLike;
		protected ImageView ivLike;
		protected ImageView ivComment;
		protected TextView tvComment;
		private LinearLayout likeLayout;
		private LinearLayout commentLayout;
	}
}
