/*
 * Shows one news item in full, with its picture, author, relative date, like count and comment
 * count, and lets the user like it, open its comments or view the author. In onAttach the fragment
 * binds the host's callback and registers itself in the Home activity's callback array at slot 12.
 * The first onCreateView asks the host, through getNewsDetails with that same 12, for the item,
 * and then reads newsData at once, so sendNewsDetails must have stored it before the reads that
 * follow. The picture loads through the Picasso target mTarget, which sizes ivNews to the screen
 * width and retries once on failure. Click handling in onClick, the comment-count listener and the
 * like toggle all work on the same newsData object.
 */
package in.syterio.TFI.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.util.GenericFunctions;
import in.syterio.TFI.util.ParallaxScrollView;

import java.util.List;

/**
 * Fragment that shows a single news item with its likes and comments
 */
@SuppressLint("NewApi")
public class DisplayNews extends Fragment implements
		FragmentsCommunicator.ActivityToFragmentCommunicator, View.OnClickListener, ParallaxScrollView.Callbacks
{
	/**
	 * Class members
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	/**
	 * The root view
	 */
	View rootView;
	/**
	 * Views and classes used in the program
	 */
	ImageView ivNewsOwner,ivLike,ivComment,ivNews;
	TextView tvTitle,tvDetails,tvPostedBy,tvLike,tvComment,tvNewsDate,tvNewsLikesAndComments;
	ConnectionDetector conn;
	LikeComments likeComments;
	LinearLayout likesLayout,commentsLayout;
	ParseObject newsData;
	ParallaxScrollView parallaxScrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Keeps this fragment instance across configuration changes, so fields such as rootView
		// and newsData survive and the null check below skips rebuilding the view.
		setRetainInstance(true);
		if (rootView == null) 
		{
			// The view and its bindings are built only on the first call; later calls return the
			// cached rootView unchanged.
			conn=new ConnectionDetector(getActivity());
			/**
			 * Inflate the layout as a view
			 */
	        rootView = inflater.inflate(R.layout.fragment_news_display, container, false);
	        likeComments=new LikeComments();
	        /**
	         * Fetch the news details from the activity
	         */
	        m_fragmentToActivitycallback.getNewsDetails(12);
	        /**
	         * Initialize the layout components
	         */
	        parallaxScrollView=(ParallaxScrollView)rootView.findViewById(R.id.newsDisplay);
	        parallaxScrollView.setCallbacks(this);
	        // On every layout pass the current scroll offset is pushed to onScrollChanged, the
	        // same entry point the scroll view calls through setCallbacks.
	        parallaxScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() 
	            {
	            	onScrollChanged(parallaxScrollView.getScrollY());
	            }

	        });
	        tvTitle=(TextView)rootView.findViewById(R.id.tvTitle);
	        tvDetails=(TextView)rootView.findViewById(R.id.tvDetails);
	        tvPostedBy=(TextView)rootView.findViewById(R.id.tvPostedBy);
	        likesLayout=(LinearLayout)rootView.findViewById(R.id.layoutLikes);
	        likesLayout.setOnClickListener(this);
	        commentsLayout=(LinearLayout)rootView.findViewById(R.id.layoutComments);
	        commentsLayout.setOnClickListener(this);
	        ivLike=(ImageView)rootView.findViewById(R.id.ivLike);
	        ivComment=(ImageView)rootView.findViewById(R.id.ivComment);
	        tvLike=(TextView)rootView.findViewById(R.id.tvLike);
	        tvComment=(TextView)rootView.findViewById(R.id.tvComment);
	        tvNewsDate=(TextView)rootView.findViewById(R.id.tvNewsDate);
	        ivNews=(ImageView)rootView.findViewById(R.id.ivNews);
	        ivNewsOwner=(ImageView)rootView.findViewById(R.id.ivNewsOwner);
	        ivNewsOwner.setOnClickListener(this);
	        // The name test ignores case, so both "Admin" and "ADMIN" show the bundled logo
	        // instead of a user picture.
	        if(newsData.getString("userName").toLowerCase().contentEquals("admin"))
	        {
	        	Picasso.with(getActivity()).load(R.drawable.logo_small).into(ivNewsOwner);
	        }
	        // A non-null, non-empty picture URL is loaded into the same ImageView; that later
	        // Picasso request takes over the view, so for an admin with a URL the logo is
	        // replaced.
	        if(newsData.getString("userPicUrl")!=null && !newsData.getString("userPicUrl").contentEquals(""))
	        {
	        	Picasso.with(getActivity()).load(newsData.getString("userPicUrl")).fit().centerCrop().into(ivNewsOwner);
	        }
	        /**
	         * Set the title details
	         */
	        tvTitle.setText(newsData.getString("title"));
	        // The content is stored as HTML and rendered as styled text rather than shown as raw
	        // markup.
	        tvDetails.setText(Html.fromHtml(newsData.getString("content")));
	        tvPostedBy.setText(newsData.getString("userName"));
	        // The creation time in milliseconds becomes a relative phrase such as "5 minutes ago".
	        tvNewsDate.setText(DateUtils.getRelativeTimeSpanString(newsData.getCreatedAt().getTime()));
	        tvPostedBy.setOnClickListener(this);
	        // The "<n> Likes" format matters: onClick parses the leading number back out of this
	        // text when toggling a like.
	        tvLike.setText(newsData.getInt("numberOfLikes") + " Likes");
	        tvComment.setText(newsData.getInt("numberOfComments") + " Comments");
	        /**
	         * Toggle values if news is liked
	         */
	        if(newsData.getBoolean("liked"))
	        {
	        	tvLike.setTextColor(Color.parseColor("#F00000"));
		        ivLike.setImageResource(R.drawable.likehear_red);
		        ivComment.setImageResource(R.drawable.cmment_bubble_outline);
		        tvComment.setTextColor(Color.parseColor("#604E3C"));
	        }
	        else
	        {
	        	tvLike.setTextColor(Color.parseColor("#604E3C"));
		        ivLike.setImageResource(R.drawable.likeheart);
		        ivComment.setImageResource(R.drawable.cmment_bubble_outline);
		        tvComment.setTextColor(Color.parseColor("#604E3C"));
	        }
	        /**
	         * If image exists then load it else set image view height to 0
	         */
           ParseFile parse_image=(ParseFile) newsData.get("picture");
			// The item's picture is optional; when it is missing, ivNews collapses to zero height
			// and shows only a grey background.
			if(parse_image!=null)
			{
	            Picasso.with(getActivity()).load(parse_image.getUrl()).into(mTarget);
			}
			else
			{
				ivNews.getLayoutParams().height=0;
				ivNews.setBackgroundColor(Color.parseColor("#cccccc"));
			}
			// Click handling uses this instance, so the comment listener set on it is the one that
			// fires.
			likeComments=new LikeComments();
			/**
			 * Set a listener to update the number of comments in the interface
			 */
			likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
				
				@Override
				public void updateComment(int position) 
				{
					// The position argument is ignored; the count is reread from newsData, so the
					// text changes only if numberOfComments was updated on this same object.
					tvComment.setText(newsData.getInt("numberOfComments") + " Comments");
				}
			});
		}
		return rootView;
	}

	 /**
	  * Kept in a field because Picasso holds targets only weakly; a target that is not stored
	  * elsewhere could be collected before the bitmap arrives.
	  */
	 private Target mTarget = new Target() {
		    // Set by the one retry, so a second failure gives up.
		    boolean retried;

		    @Override
		    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) 
		    {
		       try 
		       {
		    	   Log.e("On Bitmap loaded","loaded");
		    	   // The screen width is the starting width, and the height follows the bitmap's
		    	   // aspect ratio.
		    	   Display display = getActivity().getWindowManager().getDefaultDisplay();
		    	   float width=display.getWidth();
		    	   float aspectRatio=(float)bitmap.getHeight()/(float)bitmap.getWidth();
		    	   float height=width*aspectRatio;
		    	   ViewGroup.MarginLayoutParams params = ( ViewGroup.MarginLayoutParams)ivNews.getLayoutParams();
		    	   // Images taller than wide are capped at a square height. For a 1080-wide screen
		    	   // and a 600x1200 bitmap, aspectRatio is 2 and height would be 2160, so height
		    	   // becomes 1080 and width 540. An 800x600 bitmap gives 0.75, so the size is
		    	   // 1080x810.
		    	   if(height>width)
		    	   {
		    		   height=width;
		    		   width=width/aspectRatio;
		    	   }
		    	   params.height=(int)height;
		    	   params.width=(int)width;
		    	   ivNews.setLayoutParams(params);
		    	   ivNews.setImageBitmap(bitmap);
		       } 
		       catch (Exception e) { 
		    	   // Any failure here, for example getActivity() returning null after the fragment
		    	   // detaches, is printed and the image is left unset.
		    	   e.printStackTrace();
		       }
		    }

		    @Override
		    public void onBitmapFailed(Drawable errorDrawable) 
		    {
		    	// The picture is read again from newsData rather than captured, so the retry uses
		    	// the item's current file.
		    	ParseFile myFile=(ParseFile) newsData.get("picture");
				if(myFile!=null && !retried)
				{
					// Retries once at 400x400 into the same target; another failure runs this
					// method again and takes the branch below.
					retried = true;
					Picasso.with(getActivity()).load(myFile.getUrl()).resize(400, 400).into(mTarget);
				}
				else
				{
					// After the retry also fails, or when there is no file, the image area
					// collapses in the same way as when no picture exists at creation.
					ivNews.getLayoutParams().height=0;
					ivNews.setBackgroundColor(Color.parseColor("#cccccc"));
				}
		    }

		    @Override
		    public void onPrepareLoad(Drawable placeHolderDrawable) {
		    	Log.e("On Bitmap loaded","prepare loaded");
		    }
		};
	/**
	 * Of the ActivityToFragmentCommunicator messages, only sendNewsDetails does anything here;
	 * this and the other empty handlers ignore their data.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company,
			String industry, List<String> listLocations)
	{
		
	}

	@Override
	public void sendJobSearchParameters(String location,
			String company, String industry, List<String> listLocations) 
	{
		
	}

	@Override
	public void sendJobDetails(ParseObject jobDetails) 
	{
		
	}

	@Override
	public void sendUserDetails(ParseUser userDetails) 
	{
		
	}

	@Override
	public void sendNewsDetails(ParseObject newsDetails)
	{
		// Every view binding and click handler reads this object, so it has to be set before the
		// first onCreateView builds the view.
		this.newsData=newsDetails;
		
	}

	@Override
	public void sendDiscussionDetails(ParseObject discussionDetails) {
		
	}

	@Override
	public void sendAchievementDetails(ParseObject achievementDetails) {
		
	}

	@Override
	public void sendEventDetails(ParseObject eventDetails) {
		
	}

	@Override
	public void sendEventSearchParameters(String name,
			String location, String date,
			List<String> listLocations) {
		
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try 
		{
			// To get the calling activity's communication interface
            this.m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) (getActivity());
        }
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()
                    + " must implement Fragment to Activity Communicator");
        } 
		try 
		{
			// Register this fragment as the activity's callback
            ((Home) getActivity()).m_callback[12] = this;
        } 
		catch (ClassCastException e) 
		{
            throw new ClassCastException(activity.toString()
                    + " must implement Activity to fragment Communicator");
        }
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Set on every resume, not only at creation, so the title comes back each time this
		// fragment returns to the foreground.
		getActivity().getActionBar().setTitle("News Item");
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		// Tapping either the author name or the author picture leads to the same author lookup.
		case R.id.tvPostedBy:
		case R.id.ivNewsOwner:
			if(!conn.isConnectingToInternet())
                GenericFunctions.noInternetToast(getActivity());
			else
			{
				
				// For admin posts no lookup runs and a toast is shown instead; for other users the
				// profile is fetched by the stored email and passed back through the host
				// callback.
				if(newsData.getString("userName").toLowerCase().contentEquals("admin"))
				{
					Toast.makeText(getActivity(), "Added by admin",Toast.LENGTH_SHORT).show();
				}
				else
					GenericFunctions.getUserDataFromEmail(getActivity(), newsData.getString("userEmail"),m_fragmentToActivitycallback);
			}
			break;
		case R.id.layoutLikes:
			if(!conn.isConnectingToInternet())
                GenericFunctions.noInternetToast(getActivity());
			else
			{
				// The current count is parsed from the label text rather than from newsData, so
				// repeated taps build on what is shown. For example, "12 Likes" splits to "12",
				// and a like sets "13 Likes".
				int number=Integer.valueOf(tvLike.getText().toString().split("\\s+")[0]);
				if(!newsData.getBoolean("liked"))
				{
					// Only the local "liked" flag changes right away; the server side is handled
					// through likeItem, and numberOfLikes in newsData is not touched.
					newsData.put("liked",true);
					likeComments.likeItem(true, "news", newsData.getObjectId());
					tvLike.setTextColor(Color.parseColor("#F00000"));
					ivLike.setImageResource(R.drawable.likehear_red);
					ivComment.setImageResource(R.drawable.cmment_bubble_outline);
					tvComment.setTextColor(Color.parseColor("#604E3C"));
					tvLike.setText((number+1)+" Likes");
				}
				else
				{
					newsData.put("liked",false);
					likeComments.likeItem(false, "news", newsData.getObjectId());
					tvLike.setTextColor(Color.parseColor("#604E3C"));
					ivLike.setImageResource(R.drawable.likeheart);
					ivComment.setImageResource(R.drawable.cmment_bubble_outline);
					tvComment.setTextColor(Color.parseColor("#604E3C"));
					tvLike.setText((number-1)+" Likes");
				}
			}
			break;
		case R.id.layoutComments:
			if(!conn.isConnectingToInternet())
                GenericFunctions.noInternetToast(getActivity());
			else
			{
				// Opens the likes-and-comments screen for this item at list position 0 inside the
				// newsDisplay container, passing the current liked state.
				likeComments.openLikesAndComments(getActivity(), "news", newsData.getObjectId(),newsData.getBoolean("liked"),0,R.id.newsDisplay);
			}
			break;
		}
	}
	

	/**
	 * Receives scroll offsets from the ParallaxScrollView and from the layout listener set in
	 * onCreateView; nothing is done with them here.
	 */
	@Override
	public void onScrollChanged(int scrollY) 
	{
	}

	@Override
	public void onDownMotionEvent() 
	{
	
	}

	@Override
	public void onUpOrCancelMotionEvent() 
	{
	}
	
}
