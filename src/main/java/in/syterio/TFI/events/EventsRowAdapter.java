/*
 * Binds each event ParseObject in the given list to a row showing its title, location, date,
 * picture and like and comment counts, and lets the user like a row or open its comments. getView
 * reuses row views through a ViewHolder and stores the bound event as the tag of the comment count
 * TextView. The click listeners and toggleLike read that tag at click time, so they act on
 * whatever event the recycled row shows at that moment. A like updates the row in place, while a
 * comment change reported by LikeComments rebinds every row through notifyDataSetChanged.
 */
package in.syterio.TFI.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

public class EventsRowAdapter extends ArrayAdapter<ParseObject> {

    private Activity activity;
    /**
     * The same list instance is given to the superclass, so callers that change it in place must
     * call notifyDataSetChanged.
     */
    List<ParseObject> data;
    LikeComments likeComments;

    /**
     * Static, so all adapter instances share it, and each constructor call replaces it with one
     * taken from the newest activity.
     */
    private static LayoutInflater inflater=null;

    public EventsRowAdapter(Activity a, List<ParseObject> eventsData) {
        super(a, R.layout.fragment_eventslist_row, eventsData);
        activity = a;
        this.data = eventsData;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One LikeComments per adapter; when it reports a comment change, the listener binds each
        // visible row again from its ParseObject.
        likeComments = new LikeComments();
        likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
            @Override
            public void updateComment(int flag) {

                notifyDataSetChanged();

            }
        });
    }

    public int getCount() {
        return data.size();
    }


    /**
     * Caches a row's child views so a reused row skips findViewById; it is kept as the row view's
     * tag.
     */
    static class ViewHolder {

        protected ImageView ivPic;
        protected TextView tvTitle;
        protected TextView tvContent;
        protected TextView tvDescription;
        protected TextView tvLike;
        protected TextView tvComment;
        protected ImageView layout;
        protected ImageView ivLike;
        protected ImageView ivComment;
        private LinearLayout likeLayout;
        private LinearLayout commentLayout;
    }

    /**
     * Inflates a row only when no reused view is given, then sets every text, colour, image and
     * listener again, because a reused view still carries the previous event's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final int location = position;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_eventslist_row, null);
            holder = new ViewHolder();

            holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDesc);

            holder.ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
            holder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
            holder.ivComment = (ImageView) convertView.findViewById(R.id.ivComment);
            holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
            holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.layoutLikes);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.layoutComments);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copy captured by the click listeners created below.
        final ViewHolder holder_temp = holder;
        ParseObject events = data.get(position);

        holder.tvTitle.setText(events.getString("title"));
        holder.tvContent.setText("Location- "+events.getString("location"));
        holder.tvDescription.setText("Date- "+events.getString("date"));

        // Written as a number, a space and a word; toggleLike parses the number back out of this
        // text, so the number must stay first.
        holder.tvLike.setText(Integer.toString(events.getInt("numberOfLikes"))+" Likes");
        holder.tvComment.setText(Integer.toString(events.getInt("numberOfComments"))+" Comments");

        // Set visible on every bind so a reused row shows them whatever its earlier state was.
        holder.ivLike.setVisibility(View.VISIBLE);
        holder.ivComment.setVisibility(View.VISIBLE);
        holder.tvLike.setVisibility(View.VISIBLE);
        holder.tvComment.setVisibility(View.VISIBLE);

        // Liked rows get the red heart and a red count; both branches set the comment icon and
        // colour the same way.
        if(events.getBoolean("liked")){
            holder.tvLike.setTextColor(Color.parseColor("#F00000"));
            holder.ivLike.setImageResource(R.drawable.likehear_red);
            holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
            holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
        }
        else {
            holder.tvLike.setTextColor(Color.parseColor("#604E3C"));
            holder.ivLike.setImageResource(R.drawable.likeheart);
            holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
            holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
        }

        // The cast sits in a try so a picture field of another type is handled like a missing one,
        // and the fallback image loads.
        ParseFile fileObject = null;
        try {
            fileObject = (ParseFile) events.get("picture");
        }
        catch (Exception e) {

        }

        if (fileObject != null) {
            // fit() and centerCrop() scale the remote image to the ImageView's size and crop what
            // overflows.
            Picasso.with(activity).load(fileObject.getUrl()).fit().centerCrop().into(holder.ivPic);
        }
        else {
            Picasso.with(activity).load(R.drawable.event_logo).into(holder.ivPic);
        }

        // Listeners are replaced on each bind; without a connection only a toast is shown,
        // otherwise the like on this row's holder is flipped.
        holder.likeLayout.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ConnectionDetector conn = new ConnectionDetector(activity);
                        if(!conn.isConnectingToInternet()){
                            GenericFunctions.noInternetToast(activity);
                        }
                        else{
                            toggleLike(holder_temp);
                        }
                    }
                });

        holder.commentLayout.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ConnectionDetector conn = new ConnectionDetector(activity);
                        if(!conn.isConnectingToInternet()){
                            GenericFunctions.noInternetToast(activity);
                        }
                        else{
                            // The tag holds the event bound to this row at click time, set at the
                            // end of getView, while location is the position captured when this
                            // listener was set.
                            ParseObject eventsTemp = (ParseObject) holder_temp.tvComment.getTag();
                            likeComments.openLikesAndComments(activity,"events",eventsTemp.getObjectId(),
                                    eventsTemp.getBoolean("liked"), location, R.id.event_list);
                        }
                    }
                });

        // Set after the listeners and read by both of them and by toggleLike when a click happens.
        holder.tvComment.setTag(data.get(position));

        return convertView;
    }

    /**
     * Flips the liked flag on the event in the holder's tag, sends the new state through
     * likeComments.likeItem and updates the row without a rebind. The count comes from the like
     * text: "12 Likes" splits on whitespace to "12", so a like shows "13 Likes" and an unlike "11
     * Likes".
     */
    protected void toggleLike(ViewHolder holder) {

        ParseObject eventsTemp = (ParseObject) holder.tvComment.getTag();
        int numberOfLikes = Integer.valueOf(holder.tvLike.getText().toString().split("\\s+")[0]);

        if(!eventsTemp.getBoolean("liked")){
            eventsTemp.put("liked", true);
            likeComments.likeItem(true, "events", eventsTemp.getObjectId());
            holder.tvLike.setTextColor(Color.parseColor("#F00000"));
            holder.ivLike.setImageResource(R.drawable.likehear_red);
            holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
            holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
            holder.tvLike.setText((++numberOfLikes)+" Likes");
        }
        else {
            eventsTemp.put("liked", false);
            likeComments.likeItem(false, "events", eventsTemp.getObjectId());
            holder.tvLike.setTextColor(Color.parseColor("#604E3C"));
            holder.ivLike.setImageResource(R.drawable.likeheart);
            holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
            holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
            holder.tvLike.setText((--numberOfLikes)+" Likes");
        }
    }
}
