/*
 * Shows a feed of ParseObject rows in a list, where each row's "type" string (event, news or
 * achievement) names a key holding the nested object to display. getView inflates or recycles a
 * row view, caches its child views in a holder, and fills title, content, description, counts and
 * picture according to the type. It then attaches two click listeners. The like listener flips the
 * nested object's local "liked" flag, reports the change through LikeComments and adjusts the
 * count shown. The comment listener opens the likes-and-comments view, and LikeComments' update
 * callback redraws the list.
 */
package in.syterio.TFI.home;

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

public class HomeRowAdapter extends ArrayAdapter<ParseObject> {

	/**
	 * Static, so every adapter instance shares it; each constructor call reassigns it from the
	 * newest Activity.
	 */
	private static LayoutInflater inflater = null;
	private Activity context;
	/**
	 * The same list handed to the ArrayAdapter superclass; getCount and getView read it directly,
	 * so changes to this list show up only after notifyDataSetChanged.
	 */
	List<ParseObject> data;
	/**
	 * One instance per adapter, shared by the like and comment listeners of every row.
	 */
	LikeComments likeComments;

	public HomeRowAdapter(Activity context, List<ParseObject> homeData) {
		super(context, R.layout.fragment_home_row, homeData);
		this.context = context;
		data = homeData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		likeComments = new LikeComments();
		// The callback ignores the position it receives and redraws every visible row, which
		// rebinds counts and liked colors from the ParseObjects' fields.
		likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface(){

			@Override
			public void updateComment(int position) {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final homeViewHolder holder;
		if (convertView == null) {
			// A null parent means the row root's layout params from the XML are not applied.
			convertView = inflater.inflate(R.layout.fragment_home_row, null);
			holder = new homeViewHolder();

			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			holder.tvDescription = (TextView) convertView
					.findViewById(R.id.tvDesc);
			holder.ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
			holder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
			holder.ivComment = (ImageView) convertView
					.findViewById(R.id.ivComment);
			holder.tvComment = (TextView) convertView
					.findViewById(R.id.tvComment);
			holder.likeLayout = (LinearLayout) convertView
					.findViewById(R.id.layoutLikes);
			holder.commentLayout = (LinearLayout) convertView
					.findViewById(R.id.layoutComments);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);

			// The holder rides on the view so a recycled convertView skips the findViewById
			// lookups below.
			convertView.setTag(holder);
		} else {
			holder = (homeViewHolder) convertView.getTag();
		}
		// The same holder object under a second name; the anonymous listeners below use it to
		// change this row's views when clicked.
		final homeViewHolder holder_temp = holder;
		// Final so the listeners can read it; each bind creates new listeners, so a recycled view
		// always acts on the item at its current position.
		final ParseObject homeList = data.get(position);

		// Both areas are forced visible on every bind, since a recycled view may come from any
		// earlier row.
		holder.likeLayout.setVisibility(View.VISIBLE);
		holder.commentLayout.setVisibility(View.VISIBLE);

		// A type matching none of the three strings leaves the text and images from whatever row
		// last used this view.
		if (homeList.getString("type").contentEquals("event")) {

			ParseObject events = homeList.getParseObject("event");

			holder.tvTitle.setText(events.getString("title"));
			holder.tvContent.setText("Location - " + events.getString("location"));
			holder.tvDescription.setText("Date - " + events.getString("date"));
			// Counts are written as "<number> Likes"; the like listener parses the number back out
			// by splitting on whitespace, so this format must stay in step with that parsing.
			holder.tvLike.setText("" +events.getInt("numberOfLikes")+" Likes");

			holder.tvComment.setText(""
					+ events.getInt("numberOfComments")+" Comments");
			holder.tvType.setText("Event");

			// Setting up comments and likes
			holder.ivLike.setVisibility(View.VISIBLE);
			holder.ivComment.setVisibility(View.VISIBLE);
			holder.tvLike.setVisibility(View.VISIBLE);
			holder.tvComment.setVisibility(View.VISIBLE);

			// "liked" is read from the nested object; the like listener updates it locally, so a
			// later rebind shows the toggled state.
			if (events.getBoolean("liked")) {
				holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
				holder_temp.ivLike.setImageResource(R.drawable.likehear_red);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
            } else {
                holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
                holder_temp.ivLike.setImageResource(R.drawable.likeheart);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
            }

			ParseFile fileObject = null;
			// If "picture" holds something other than a ParseFile, the cast throws, fileObject
			// stays null and the default event logo is loaded.
			try {
				fileObject = (ParseFile) events.get("picture");
			} catch (Exception ex) {

			}
			// fit() with centerCrop() scales the remote image to fill the ImageView and crops the
			// overflow.
			if (fileObject != null)
				Picasso.with(context).load(fileObject.getUrl()).fit()
						.centerCrop().into(holder.ivPic);
			else
				Picasso.with(context).load(R.drawable.event_logo)
						.into(holder.ivPic);

		} else if (homeList.getString("type").contentEquals("news")) {

			ParseObject news = homeList.getParseObject("news");

			holder.tvTitle.setText(news.getString("title"));
			holder.tvContent.setText(Html.fromHtml(news.getString("content")));
			holder.tvType.setText("News");
			// Shows the creation time relative to now, such as "5 minutes ago", instead of a
			// stored date field.
			holder.tvDescription.setText(DateUtils
					.getRelativeTimeSpanString(news.getCreatedAt().getTime()));
			holder.tvLike.setText(""
					+news.getInt("numberOfLikes")+" Likes");
			holder.tvComment.setText(""
							 + news.getInt("numberOfComments")+" Comments");

			// Unlike the event branch, this cast is not guarded, and a null picture falls back to
			// the news drawable.
			ParseFile file = (ParseFile) news.get("picture");
			if (file != null)
				Picasso.with(context).load(file.getUrl()).fit().centerCrop()
						.into(holder.ivPic);
			else
				Picasso.with(context).load(R.drawable.news).into(holder.ivPic);

			// Setting up comments and likes

			if (news.getBoolean("liked")) {
				holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
				holder_temp.ivLike.setImageResource(R.drawable.likehear_red);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
			} else {
				holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
				holder_temp.ivLike.setImageResource(R.drawable.likeheart);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
			}

			holder.ivLike.setVisibility(View.VISIBLE);
			holder.ivComment.setVisibility(View.VISIBLE);
			holder.tvLike.setVisibility(View.VISIBLE);
			holder.tvComment.setVisibility(View.VISIBLE);

		} else if (homeList.getString("type").contentEquals("achievement")) {

			ParseObject achievement = homeList.getParseObject("achievement");

			holder.tvTitle.setText(achievement.getString("title"));
			holder.tvContent.setText(Html.fromHtml(achievement
					.getString("content")));
			holder.tvType.setText("Achievement");
			holder.tvDescription
					.setText(DateUtils.getRelativeTimeSpanString(achievement
							.getCreatedAt().getTime()));
			holder.tvLike.setText(""
					+ achievement.getInt("numberOfLikes")+" Likes");
			holder.tvComment.setText(""
					+ achievement.getInt("numberOfComments")+" Comments");

			ParseFile file = (ParseFile) achievement.get("picture");
			if (file != null)
				Picasso.with(context).load(file.getUrl()).fit().centerCrop()
						.into(holder.ivPic);
			else
				Picasso.with(context).load(R.drawable.batch_icon)
						.into(holder.ivPic);

			// Setting up comments and likes
			if (achievement.getBoolean("liked")) {
				holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
				holder_temp.ivLike.setImageResource(R.drawable.likehear_red);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
			} else {
				holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
				holder_temp.ivLike.setImageResource(R.drawable.likeheart);

				holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
			}

			holder.ivLike.setVisibility(View.VISIBLE);
			holder.ivComment.setVisibility(View.VISIBLE);
			holder.tvLike.setVisibility(View.VISIBLE);
			holder.tvComment.setVisibility(View.VISIBLE);

		}

		// Replaces any listener left on a recycled view, so a click always refers to this bind's
		// homeList and holder.
		holder.likeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectionDetector conn = new ConnectionDetector(context);
				// Without a connection only a toast is shown; neither the flag, the server call
				// nor the count changes.
				if (!conn.isConnectingToInternet())
					GenericFunctions.noInternetToast(context);
				else {
					// The tag is set at the end of getView to data.get(position), the same object
					// as homeList; it is read at click time.
					ParseObject homeTemp = (ParseObject) holder_temp.tvComment
							.getTag();
					if (homeList.getString("type").contentEquals("achievement")) {

					
						ParseObject achievementData = homeTemp.getParseObject("achievement");
						
						// The count comes from the displayed text, not the stored field: "12
						// Likes" splits into ["12", "Likes"], giving 12, and a like then shows "13
						// Likes".
						int numberOfLikes = (Integer.valueOf((holder_temp.tvLike.getText().toString().split("\\s+"))[0]));  //Getting Number Of Likes
						if (!achievementData.getBoolean("liked")) { // If not liked
							
							// The flag is changed locally before the request so the next click on
							// this row toggles back.
							achievementData.put("liked", true);
							// The collection name passed is plural ("achievements"), while the key
							// inside the feed row is singular.
							likeComments.likeItem(true, "achievements", achievementData.getObjectId()); // liking the achievements
							
							holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
							holder_temp.ivLike.setImageResource(R.drawable.likehear_red);

							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));

							// Only the TextView holds the new count; the object's "numberOfLikes"
							// is not changed here, so a rebind shows the stored value again.
							holder_temp.tvLike.setText((++numberOfLikes) +" Likes"); // Increasing likes

						} else {

							achievementData.put("liked", false);
							likeComments.likeItem(false, "achievements", achievementData.getObjectId());  // unliking the achievements

							holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
							holder_temp.ivLike.setImageResource(R.drawable.likeheart);

							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));

							// Pre-decrement: "13 Likes" becomes "12 Likes".
							holder_temp.tvLike.setText((--numberOfLikes)+" Likes");  // Decreasing likes

						}

					} else if (homeList.getString("type").contentEquals("news")) {

						ParseObject newsData = homeTemp.getParseObject("news");
						
						int numberOfLikes = (Integer.valueOf((holder_temp.tvLike.getText().toString().split("\\s+"))[0]));  //Getting Number Of Likes
						// Same toggle as the achievement case, using the "news" key and
						// collection.
						if (!newsData.getBoolean("liked")) { // If not liked
							
							newsData.put("liked", true);
							likeComments.likeItem(true, "news", newsData.getObjectId());
							
							holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
							holder_temp.ivLike.setImageResource(R.drawable.likehear_red);
							
							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
							
							holder_temp.tvLike.setText((++numberOfLikes) +" Likes"); // Increasing likes

						} else {

							newsData.put("liked", false);
                            likeComments.likeItem(false, "news", newsData.getObjectId());  // unliking the news
							
							holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
							holder_temp.ivLike.setImageResource(R.drawable.likeheart);

							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
							
							holder_temp.tvLike.setText((--numberOfLikes)+" Likes");  // Decreasing likes

						}

					} else if (homeList.getString("type").contentEquals("event")) {

						ParseObject eventData = homeTemp.getParseObject("event");
						
						int numberOfLikes = (Integer.valueOf((holder_temp.tvLike.getText().toString().split("\\s+"))[0]));  //Getting Number Of Likes
						// Same toggle again, with the singular key "event" and the plural
						// collection "events".
						if (!eventData.getBoolean("liked")) {  // If Event Is Not Liked
							
							eventData.put("liked", true);
							likeComments.likeItem(true, "events", eventData.getObjectId()); // Liking the Event
							
							holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
							holder_temp.ivLike.setImageResource(R.drawable.likehear_red);

							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));

							holder_temp.tvLike.setText((++numberOfLikes) +" Likes");

						} else {  // If Event Is already Liked

							eventData.put("liked", false);
							likeComments.likeItem(false, "events", eventData.getObjectId());  // unliking the event

							holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
							holder_temp.ivLike.setImageResource(R.drawable.likeheart);

							holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
							holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));

							holder_temp.tvLike.setText((--numberOfLikes)+" Likes");  // Decrementing Number Of Likes
						}

					}
				}
			}
		});

		// Like the like listener, this is recreated per bind so position matches the item shown.
		holder.commentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ConnectionDetector conn = new ConnectionDetector(context);
				if (!conn.isConnectingToInternet())
					GenericFunctions.noInternetToast(context);
				else {
					ParseObject homeTemp = (ParseObject) holder_temp.tvComment.getTag();
					if (homeList.getString("type").contentEquals("achievement")) { 

						ParseObject achievementClass = homeTemp.getParseObject("achievement");
						
						// Passes the current liked flag, the row position and the list's id so
						// LikeComments can open with the right state and later report which row's
						// comment count changed.
						likeComments.openLikesAndComments(context, "achievements", achievementClass.getObjectId(),
								achievementClass.getBoolean("liked"), position, R.id.home_list);  // Opening likes and comments
						

					} else if (homeList.getString("type").contentEquals("news")) {

						ParseObject newsClass = homeTemp.getParseObject("news");

						// For news the key and the collection name are both "news".
						likeComments.openLikesAndComments(context, "news", newsClass.getObjectId(), newsClass.getBoolean("liked"), position, R.id.home_list);

					} else if (homeList.getString("type").contentEquals("event")) {

						ParseObject eventsTemp = homeTemp.getParseObject("event");
						
							// Same call for events: key "event", collection "events".
							likeComments.openLikesAndComments(context, "events", eventsTemp.getObjectId(), eventsTemp.getBoolean("liked"), position, R.id.home_list);
					}
				}
			}
		});

		// Row item is stored on tvComment for the click listeners
		holder.tvComment.setTag(data.get(position));

		// The returned view now holds the bound content and fresh listeners for this position.
		return convertView;
	}

	/**
	 * Caches one row's child views; likeLayout and commentLayout are the click targets, tvLike's
	 * text holds the like count the like listener parses, and tvComment's tag holds the row's
	 * ParseObject.
	 */
	static class homeViewHolder {
		private LinearLayout likeLayout;
		private LinearLayout commentLayout;

		protected ImageView ivPic;
		protected TextView tvTitle;
		protected TextView tvContent;
		protected TextView tvDescription;
		protected ImageView ivLike;
		protected TextView tvLike;
		protected ImageView ivComment;
		protected TextView tvComment;
		private TextView tvType;

	}

}
