/*
 * Shows one achievement in a retained fragment, filling title, HTML content, poster, relative
 * date, picture and like and comment counts from a ParseObject. onAttach registers the fragment in
 * the Home activity's callback slot 14. onCreateView then asks the activity for details 14 and
 * reads achievementData, which sendAchievementDetails stores, so that data must already be set
 * when the view is first built. Taps on the poster, likes and comments check connectivity first,
 * then open the poster's profile, toggle the like locally and through LikeComments, or open the
 * comments screen.
 */
package in.syterio.TFI.achievements;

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
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.util.GenericFunctions;
import in.syterio.TFI.util.ParallaxScrollView;

import java.util.List;

@SuppressLint("NewApi")
public class DisplayAchievements extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,View.OnClickListener, ParallaxScrollView.Callbacks{

	View rootView;
	ParallaxScrollView parallaxScrollView;
	TextView tvTitle,tvContent,tvPostedBy,tvAchievementType,tvAchievementDate,tvLike,tvComment;
	LinearLayout likesLayout;
	LinearLayout commentsLayout;
	ImageView ivAchievement,ivAchievementOwner,ivLike,ivComment;
	ParseObject achievementData;
	ConnectionDetector conn;

	LikeComments likeComments;
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	ShowProgressDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Because the instance is retained and rootView is kept, a later onCreateView returns the
		// same inflated view and skips all the setup below.
		this.setRetainInstance(true);
		if(rootView==null)
		{
			rootView = inflater.inflate(R.layout.fragment_achievement_display, container, false);
			dialog = new ShowProgressDialog();
			conn = new ConnectionDetector(getActivity());
			likeComments = new LikeComments();
			// Everything after this call reads achievementData without a null check, so it depends
			// on sendAchievementDetails having run during or before this request.
			m_fragmentToActivitycallback.getAchievementDetails(14);
			tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
			tvContent = (TextView) rootView.findViewById(R.id.tvDetails);
			tvPostedBy = (TextView) rootView.findViewById(R.id.tvPostedBy);
			tvAchievementType=(TextView) rootView.findViewById(R.id.tvAchievementType);
			ivAchievement = (ImageView) rootView.findViewById(R.id.ivAchievement);
			ivAchievementOwner = (ImageView) rootView.findViewById(R.id.ivAchievementOwner);
			ivAchievementOwner.setOnClickListener(this);
			// The lowercase comparison makes "Admin" or "ADMIN" match too, and the app logo is
			// shown for such posts. A non-empty userPicUrl, handled next, replaces it.
			if(achievementData.getString("userName").toLowerCase().contentEquals("admin"))
			{
				Picasso.with(getActivity()).load(R.drawable.logo_small).into(ivAchievementOwner);
			}
			if(achievementData.getString("userPicUrl")!=null && !achievementData.getString("userPicUrl").contentEquals(""))
			{
				Picasso.with(getActivity()).load(achievementData.getString("userPicUrl")).fit().centerCrop().into(ivAchievementOwner);
			}
			tvAchievementDate = (TextView) rootView.findViewById(R.id.tvAchievementDate);
			tvTitle.setText(achievementData.getString("title"));
			// The content is stored as HTML, so tags are rendered as formatted text rather than
			// shown literally.
			tvContent.setText(Html.fromHtml(achievementData.getString("content")));
			tvPostedBy.setText(achievementData.getString("userName"));
			tvPostedBy.setOnClickListener(this);
			// Prints the creation time relative to now, for example "3 hours ago".
			tvAchievementDate.setText(DateUtils.getRelativeTimeSpanString(achievementData.getCreatedAt().getTime()));
			parallaxScrollView = (ParallaxScrollView) rootView.findViewById(R.id.achievementsDisplay);
			parallaxScrollView.setCallbacks(this);
			// Each layout pass reports the current scroll offset through onScrollChanged, which is
			// empty in this class.
			parallaxScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					onScrollChanged(parallaxScrollView.getScrollY());
				}
			});
			ParseFile file = (ParseFile) achievementData.get("picture");
			if(file!=null)
			{
				Picasso.with(getActivity()).load(file.getUrl()).into(mTarget);
			}
			else
			{
				// With no picture the image view is collapsed to zero height, so the grey
				// background only fills that collapsed space.
				ivAchievement.getLayoutParams().height = 0;
				ivAchievement.setBackgroundColor(Color.parseColor("#cccccc"));
			}
			likesLayout = (LinearLayout) rootView.findViewById(R.id.layoutLikes);
			likesLayout.setOnClickListener(this);
			commentsLayout = (LinearLayout) rootView.findViewById(R.id.layoutComments);
			commentsLayout.setOnClickListener(this);
			ivLike = (ImageView) rootView.findViewById(R.id.ivLike);
			ivComment = (ImageView) rootView.findViewById(R.id.ivComment);
			tvLike = (TextView) rootView.findViewById(R.id.tvLike);
			tvComment = (TextView) rootView.findViewById(R.id.tvComment);
			// The "N Likes" format matters: onClick parses the number back out of this text by
			// taking the first space-separated word.
			tvLike.setText(achievementData.getInt("numberOfLikes") +" Likes");
			tvComment.setText(achievementData.getInt("numberOfComments") +" Comments");
			// Only the like colour and icon depend on the liked flag. The comment icon and colour
			// are the same in both branches.
			if(achievementData.getBoolean("liked"))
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
			likeComments=new LikeComments();
			// The listener ignores the position it receives and re-reads numberOfComments from
			// achievementData, so the label only changes if that field has already been updated.
			likeComments.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {
				@Override
				public void updateComment(int postion) 
				{
					tvComment.setText(achievementData.getInt("numberOfComments") +" Comments");
				}
			});
		}
		return rootView;
	}

	/**
	 * Kept as a field so the fragment holds a strong reference to the Picasso target while the
	 * image loads. Both the first load and the retry deliver into this same object.
	 */
	private Target mTarget = new Target()
	{
		// Set by the one retry, so a second failure gives up.
		boolean retried;

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable)
		{	
			Log.e("On Bitmap loaded", "prepare loaded");	
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) 
		{
			try
			{
				Log.e("On Bitmap loaded", "loaded");
				// The screen width in pixels becomes the starting target width.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				float targetWidth = (float) width;
				// Height over width of the bitmap. For an 800x1200 bitmap on a 1080-pixel-wide
				// screen the ratio is 1.5, giving a target height of 1620.
				float ratio = ((float) bitmap.getHeight())/((float) bitmap.getWidth());
				float targetHeight = targetWidth * ratio;
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ivAchievement.getLayoutParams();
				// Cap the height at the screen width and scale the width to keep the aspect ratio
				if(targetHeight > targetWidth)
				{
					// Continuing the example, 1620 exceeds 1080, so the height becomes 1080 and
					// the width becomes 1080/1.5 = 720. A 1200x800 bitmap (ratio about 0.667)
					// instead keeps a width of 1080 and gets a height of 720.
					targetHeight = targetWidth;
					targetWidth = targetHeight/ratio;
				}
				layoutParams.height = (int) targetHeight;
				layoutParams.width = (int) targetWidth;
				ivAchievement.setLayoutParams(layoutParams);
				ivAchievement.setImageBitmap(bitmap);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable)
		{
			Log.e("Bitmap failed", "Hello");
			ParseFile file = (ParseFile) achievementData.get("picture");
			if(file!=null && !retried)
			{
				// The one retry loads a 400x400 version into the same target, so a success still
				// goes through the scaling in onBitmapLoaded, and a failure takes the branch below.
				retried = true;
				Picasso.with(getActivity()).load(file.getUrl()).resize(400, 400).into(mTarget);
			}
			else
			{
				ivAchievement.getLayoutParams().height = 0;
				ivAchievement.setBackgroundColor(Color.parseColor("#cccccc"));
			}
		}
	};

	/**
	 * Does nothing. Of the activity-to-fragment callbacks in this class, only
	 * sendAchievementDetails stores data.
	 */
	@Override
	public void sendSearchParameters(String name, String batch,
			String country, String city, String company,
			String higherEducation, List<String> currentCity) {

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast is done on getActivity(), which is the attached activity at this point, so
			// a non-implementing host fails here with a clearer message.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator)getActivity();
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+" must implement Fragment to Activity Communicator");
		}
		try
		{
			((Home)getActivity()).m_callback[14] = this;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+" must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void sendUserDetails(ParseUser userDetails) {

	}

	@Override
	public void sendJobSearchParameters(String location, String company,
			String industry, List<String> listLocations) {

	}

	@Override
	public void sendJobDetails(ParseObject details) {

	}

	@Override
	public void sendNewsDetails(ParseObject details) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject details) {

	}

	@Override
	public void sendAchievementDetails(ParseObject details) {
		// Replaces the shown object by reference only. Views already filled in onCreateView are
		// not refreshed by this call.
		achievementData = details;
	}

	@Override
	public void sendEventDetails(ParseObject details) {

	}

	@Override
	public void sendEventSearchParameters(String name,
			String location, String date, List<String> listLocations) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the action bar title on every resume, because other screens of the activity may
		// have changed it.
		getActivity().getActionBar().setTitle("Achievement");
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ivAchievementOwner:
		case R.id.tvPostedBy:
			// Each case returns early with a toast when offline, so no network call or state
			// change happens then.
			if(!conn.isConnectingToInternet())
			{
				GenericFunctions.noInternetToast(getActivity());
				break;
			}
			if(achievementData.getString("userName").toLowerCase().contentEquals("admin"))
			{
				Toast.makeText(getActivity(), "Added by admin", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Non-admin posts look up the poster by email and hand the result to the activity
				// callback.
				GenericFunctions.getUserDataFromEmail(getActivity(), achievementData.getString("userEmail"), m_fragmentToActivitycallback);
			}
			break;
		case R.id.layoutLikes:
			if(!conn.isConnectingToInternet())
			{
				GenericFunctions.noInternetToast(getActivity());
				break;
			}
			// Reads the current count from the label rather than from achievementData, so repeated
			// toggles stay consistent on screen. For example, "5 Likes" parses to 5 and a like
			// shows "6 Likes".
			int tempLikes = Integer.valueOf(tvLike.getText().toString().split("\\s+")[0]);
			if(!achievementData.getBoolean("liked"))
			{
				Log.e("Liked", "Liked");
				// The liked flag is flipped on the local object first, so the next tap takes the
				// opposite branch even before LikeComments finishes its remote update.
				achievementData.put("liked", true);
				likeComments.likeItem(true, "achievements", achievementData.getObjectId());
				tvLike.setTextColor(Color.parseColor("#F00000"));
				ivLike.setImageResource(R.drawable.likehear_red);
				ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				tvComment.setTextColor(Color.parseColor("#604E3C"));
				tvLike.setText((++tempLikes) +" Likes");
			}
			else
			{
				Log.e("Not Liked", "Not Liked");
				achievementData.put("liked", false);
				likeComments.likeItem(false, "achievements", achievementData.getObjectId());
				tvLike.setTextColor(Color.parseColor("#604E3C"));
				ivLike.setImageResource(R.drawable.likeheart);
				ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				tvComment.setTextColor(Color.parseColor("#604E3C"));
				tvLike.setText((--tempLikes) +" Likes");
			}
			break;
		case R.id.layoutComments:
			if(!conn.isConnectingToInternet())
			{
				GenericFunctions.noInternetToast(getActivity());
				break;
			}
			// Passes the current liked state and R.id.achievementsDisplay to LikeComments, along
			// with -1 where other callers may pass a list position.
			likeComments.openLikesAndComments(getActivity(), "achievements", 
					achievementData.getObjectId(), achievementData.getBoolean("liked"), -1, R.id.achievementsDisplay);
			break;
		}
	}

	/**
	 * Empty, so neither the parallax callbacks nor the layout listener from onCreateView change
	 * anything on scroll.
	 */
	@Override
	public void onScrollChanged(int scrollPosition) 
	{

	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent() {

	}
}
