/*
 * Feeds a list of news ParseObjects to a list view, one row per item, with each row showing the
 * title, HTML content, relative date, picture, like count, comment count and like state. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag. On every bind it stores the
 * row's current ParseObject in the tag of tvComment, so the like and comment click handlers act on
 * whatever item the row shows at tap time. Like taps go through toggleLike. Comment taps open the
 * likes-and-comments screen through one LikeComments instance shared by all rows, whose
 * comment-update listener refreshes the whole list.
 */
package in.syterio.TFI.news;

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

public class NewsRowAdapter extends ArrayAdapter<ParseObject>
{
    /**
     * This adapter's own inflater, from the activity that made it.
     */
    private LayoutInflater inflater=null;
    private Activity activity;
    List<ParseObject> data;
    LikeComments likeComments;


    public NewsRowAdapter(Activity activity,List<ParseObject> newsData) 
    {
    	// ArrayAdapter keeps the passed list itself, and data refers to that same list, so
    	// getCount and getView see the same items.
    	super(activity, R.layout.fragment_newslist_row,newsData);
        this.activity = activity;
        data=newsData;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One LikeComments serves every row, so one listener covers comment updates for all items.
        likeComments=new LikeComments();
        likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
			
			@Override
			public void updateComment(int position)
			{
				// The position is ignored; every visible row is rebound from data.
				notifyDataSetChanged();
			}
		});
    }

    @Override
    public int getCount() 
    {
        return data.size();
    }
    static class ViewHolder
    {
        protected TextView tvTitle;
        protected TextView tvContent;
        protected TextView tvDate;
        protected TextView tvLike,tvComment;
        protected ImageView ivLike,ivComment;
        protected ImageView ivNews;
        private LinearLayout likeLayout,commentLayout;
    }
   
    @Override
    public View getView(final int position, View vi, ViewGroup parent) 
    {
    	final int location=position;
        ViewHolder holder_temp;
        View convertView = vi;
        // Inflation and the findViewById lookups happen only for new rows; recycled rows reuse the
        // holder already stored in their tag.
        if (vi==null)
       {
        	
        	convertView = inflater.inflate(R.layout.fragment_newslist_row, null);
            final ViewHolder holder= new ViewHolder();
            holder.tvTitle=(TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvContent=(TextView) convertView.findViewById(R.id.tvContent);
            holder.tvDate=(TextView) convertView.findViewById(R.id.tvDesc);
            holder.tvLike=(TextView) convertView.findViewById(R.id.tvLike);
            holder.ivLike=(ImageView)convertView.findViewById(R.id.ivLike);
            holder.tvComment=(TextView) convertView.findViewById(R.id.tvComment);
            holder.ivComment=(ImageView)convertView.findViewById(R.id.ivComment);
            holder.ivNews=(ImageView)convertView.findViewById(R.id.ivNews);
            holder.likeLayout=(LinearLayout)convertView.findViewById(R.id.layoutLikes);
            holder.commentLayout=(LinearLayout)convertView.findViewById(R.id.layoutComments);
            convertView.setTag( holder);
        }
        holder_temp=(ViewHolder)convertView.getTag();
        ParseObject newsClass=data.get(position);
        holder_temp.tvTitle.setText(newsClass.getString("title"));
        holder_temp.tvContent.setText(Html.fromHtml(newsClass.getString("content")));
        holder_temp.tvDate.setText(DateUtils.getRelativeTimeSpanString(newsClass.getCreatedAt().getTime()));
        holder_temp.tvLike.setText(newsClass.getInt("numberOfLikes") + " Likes");
        holder_temp.tvComment.setText(newsClass.getInt("numberOfComments") + " Comments");
        // The picture is optional; the fallback drawable in the else branch also replaces whatever
        // image a recycled row showed before.
        ParseFile myFile=(ParseFile) newsClass.get("picture");
		if(myFile!=null)
		{
			Picasso.with(activity).load(myFile.getUrl()).fit().centerCrop().into(holder_temp.ivNews);
        }
		else
		{
			Picasso.with(activity).load(R.drawable.news).into(holder_temp.ivNews);
		}   
        // Both branches set every like and comment style, so a recycled row never keeps the
        // previous item's look.
        if(newsClass.getBoolean("liked"))
        {
        	holder_temp.tvLike.setTextColor(Color.parseColor("#F00000"));
        	holder_temp.ivLike.setImageResource(R.drawable.likehear_red);
        	holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
        	holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
        }
        else
        {
        	holder_temp.tvLike.setTextColor(Color.parseColor("#604E3C"));
        	holder_temp.ivLike.setImageResource(R.drawable.likeheart);
        	holder_temp.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
        	holder_temp.tvComment.setTextColor(Color.parseColor("#604E3C"));
        }
        final ViewHolder holderFinal=holder_temp;
        
        holder_temp.likeLayout.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v)
			{
				// Connectivity is checked at tap time, not at bind time.
				ConnectionDetector conn=new ConnectionDetector(activity);
				if(!conn.isConnectingToInternet())
	                GenericFunctions.noInternetToast(activity);
				else
				{
					toggleLike(holderFinal);
				}
			}
		});
        holder_temp.commentLayout.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v)
			{
				ConnectionDetector conn=new ConnectionDetector(activity);
				if(!conn.isConnectingToInternet())
	                GenericFunctions.noInternetToast(activity);
				else
				{
					// The item comes from the tag, which the latest bind set, rather than from a
					// variable captured in this listener.
					ParseObject newsClass=(ParseObject)holderFinal.tvComment.getTag();
					likeComments.openLikesAndComments(activity, "news", newsClass.getObjectId(),newsClass.getBoolean("liked"),location, R.id.newsBrowse);
				}
			}
		});
        
        // Set on every bind because recycled rows change item; both click handlers and toggleLike
        // depend on it.
        holder_temp.tvComment.setTag(data.get(position));
        return convertView;
    }

	/**
	 * Flips the item's local "liked" flag, reports the change through likeItem, and updates the
	 * row's look. The new count comes from the shown label, so "7 Likes" becomes "8 Likes" on a
	 * like and "6 Likes" on an unlike. numberOfLikes itself is not changed.
	 */
	private void toggleLike(ViewHolder holder) 
	{
		ParseObject newsData=(ParseObject)holder.tvComment.getTag();
		int number=Integer.valueOf(holder.tvLike.getText().toString().split("\\s+")[0]);
		if(!newsData.getBoolean("liked"))
		{
			newsData.put("liked",true);
			likeComments.likeItem(true, "news", newsData.getObjectId());
			holder.tvLike.setTextColor(Color.parseColor("#F00000"));
			holder.ivLike.setImageResource(R.drawable.likehear_red);
			holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
			holder.tvLike.setText((number+1)+" Likes");
		}
		else
		{
			newsData.put("liked",false);
			likeComments.likeItem(false, "news", newsData.getObjectId());
			holder.tvLike.setTextColor(Color.parseColor("#604E3C"));
			holder.ivLike.setImageResource(R.drawable.likeheart);
			holder.ivComment.setImageResource(R.drawable.cmment_bubble_outline);
			holder.tvComment.setTextColor(Color.parseColor("#604E3C"));
			holder.tvLike.setText((number-1)+" Likes");
		}
	}
}
