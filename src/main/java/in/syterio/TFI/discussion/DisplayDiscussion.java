/*
 * Shows one discussion post (title, content, owner, like and comment counts) and handles taps on
 * the likes area, the comments area and the owner name. In onAttach the host activity is cast to
 * the fragment-to-activity callback, and the fragment registers itself in slot 13 of Home's
 * m_callback array. onCreateView then asks the activity for discussion 13's details and reads
 * discussionData at once, so the activity must have delivered it through sendDiscussionDetails
 * before that call returns. The liked state lives in discussionData's "liked" field, while the
 * visible like count lives only in tvLike's text. Every other send* callback is left empty.
 */
package in.syterio.TFI.discussion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.likecomments.LikeComments;
import in.syterio.TFI.util.GenericFunctions;

import java.util.List;

@SuppressLint("NewApi")
public class DisplayDiscussion extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,
		View.OnClickListener {
	View rootView;
	ParseObject discussionData;
	LinearLayout likesLayout, commentsLayout;
	ImageView ivLike, ivComment;
	TextView tvLike, tvComment, tvDetails, tvTitle, tvPostedBy,
			tvDiscussionsLikesAndComments;
	ConnectionDetector conn;
	LikeComments likeComments;

	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment instance survives configuration changes, so rootView and the other fields
		// keep their values and the null check below skips rebuilding.
		setRetainInstance(true);
		// Only the first call inflates and binds; later calls return the same view with whatever
		// like state it last showed.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_discussion_display,
					container, false);
			conn = new ConnectionDetector(getActivity());
			likeComments = new LikeComments();
			// Index 13 matches the slot this fragment fills in Home.m_callback during onAttach;
			// the lines below dereference discussionData, so it has to be set by the time this
			// returns.
			m_fragmentToActivitycallback
					.getDiscussionDetails(13);
			tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
			tvDetails = (TextView) rootView.findViewById(R.id.tvDetails);
			tvPostedBy = (TextView) rootView.findViewById(R.id.tvPostedBy);
			tvTitle.setText(discussionData.getString("title").trim());
			tvDetails.setText(discussionData.getString("content"));
			tvPostedBy.setText(discussionData.getString("discussionOwner"));
			likesLayout = (LinearLayout) rootView
					.findViewById(R.id.layoutLikes);
			likesLayout.setOnClickListener(this);
			commentsLayout = (LinearLayout) rootView
					.findViewById(R.id.layoutComments);
			commentsLayout.setOnClickListener(this);
			ivLike = (ImageView) rootView.findViewById(R.id.ivLike);
			ivComment = (ImageView) rootView.findViewById(R.id.ivComment);
			tvLike = (TextView) rootView.findViewById(R.id.tvLike);
			tvComment = (TextView) rootView.findViewById(R.id.tvComment);
			// The counts are read once from the object; later like taps change only this label,
			// never numberOfLikes.
			tvLike.setText(String.valueOf(discussionData.getInt("numberOfLikes"))
					+ " Likes");
			tvComment.setText(String.valueOf(discussionData
					.getInt("numberOfComments")) + " Comments");
			// Show whether the post is liked
			if (discussionData.getBoolean("liked")) {
				// A liked post gets red text and the red heart; both branches give the comment
				// icon and text the same look.
				tvLike.setTextColor(Color.parseColor("#F00000"));
				ivLike.setImageResource(R.drawable.likehear_red);
				ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				tvComment.setTextColor(Color.parseColor("#604E3C"));
			} else {
				tvLike.setTextColor(Color.parseColor("#604E3C"));
				ivLike.setImageResource(R.drawable.likeheart);
				ivComment.setImageResource(R.drawable.cmment_bubble_outline);
				tvComment.setTextColor(Color.parseColor("#604E3C"));
			}
			tvPostedBy.setOnClickListener(this);
			// The listener below is attached to this instance, which replaces the one made earlier
			// and is the one onClick uses.
			likeComments = new LikeComments();
			likeComments
					.setCommentUpdateListener(new LikeComments.UpdateCommentNumberInterface() {

						@Override
						public void updateComment(int position) {
							// The position argument is not used; the label is re-read from
							// numberOfComments, so it shows whatever that field holds when
							// LikeComments calls back.
							tvComment.setText(String.valueOf(discussionData
									.getInt("numberOfComments")) + " Comments");
						}
					});

		}
		return rootView;
	}

	@Override
	public void sendNewsDetails(ParseObject details) {

	}

	@Override
	public void sendAchievementDetails(ParseObject details) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject details) {
		// Both onCreateView and onClick read the post from this reference.
		discussionData = details;
	}

	@Override
	public void sendEventDetails(ParseObject details) {

	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {

	}

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation, List<String> currentCity) {

	}

	@Override
	public void sendUserDetails(ParseUser userDetails) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback fails here and is rethrown with a
			// clearer message.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}
		// Placing this fragment in slot 13 is what lets Home reach sendDiscussionDetails; a host
		// that is not Home fails the cast and is rethrown.
		try {
			((Home) getActivity()).m_callback[13] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void onClick(View v) {

		// Each of the three targets first checks connectivity and shows the no-internet toast
		// instead of acting when offline.
		switch (v.getId()) {

		case R.id.layoutLikes: {
			if (!conn.isConnectingToInternet()) {
				GenericFunctions.noInternetToast(getActivity());
			} else {
				// The count is parsed back from the label: "12 Likes" splits into "12" and
				// "Likes", giving 12, which becomes "13 Likes" on a like or "11 Likes" on an
				// unlike.
				String[] separated = tvLike.getText().toString().split("\\s+");
				int nLikes = Integer.valueOf(separated[0]);
				if (discussionData.getBoolean("liked") == false) {
					// The local flag flips before the request, so the next tap takes the other
					// branch even though the server call is not awaited here.
					discussionData.put("liked", true);

					likeComments.likeItem(true, "discussion",
							discussionData.getObjectId());
					tvLike.setTextColor(Color.parseColor("#F00000"));
					ivLike.setImageResource(R.drawable.likehear_red);
					ivComment.setImageResource(R.drawable.cmment_bubble_outline);
					tvComment.setTextColor(Color.parseColor("#604E3C"));
					tvLike.setText(String.valueOf(++nLikes) + " Likes");
				} else {
					discussionData.put("liked", false);
					likeComments.likeItem(false, "discussion",
							discussionData.getObjectId());
					tvLike.setTextColor(Color.parseColor("#604E3C"));
					ivLike.setImageResource(R.drawable.likeheart);
					ivComment.setImageResource(R.drawable.cmment_bubble_outline);
					tvComment.setTextColor(Color.parseColor("#604E3C"));
					tvLike.setText(String.valueOf(--nLikes) + " Likes");
				}
			}
			break;
		}
		case R.id.layoutComments: {
			if (!conn.isConnectingToInternet())
				GenericFunctions.noInternetToast(getActivity());
			else {
				// Opens the likes-and-comments screen for this discussion, passing the current
				// liked flag along with 0 and R.id.newsDisplay.
				likeComments.openLikesAndComments(getActivity(),
						"discussion", discussionData.getObjectId(),
						discussionData.getBoolean("liked"), 0, R.id.newsDisplay);
			}
			break;
		}
		case R.id.tvPostedBy: {
			if (!conn.isConnectingToInternet()) {
				GenericFunctions.noInternetToast(getActivity());
			} else {
				// The owner name is compared case-insensitively, so "Admin" also gets the toast;
				// any other owner is looked up by ownerEmail and the result goes back through the
				// activity callback.
				if (discussionData.getString("discussionOwner").toLowerCase()
						.contentEquals("admin")) {
					Toast.makeText(getActivity(), "Added by admin",
							Toast.LENGTH_SHORT).show();
				} else {
					GenericFunctions.getUserDataFromEmail(getActivity(),
							discussionData.getString("ownerEmail"),
							m_fragmentToActivitycallback);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void sendJobSearchParameters(String location,
			String company,
			String industry,
			List<String> listLocations) {
		
	}

	@Override
	public void sendJobDetails(ParseObject details) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so the action bar shows this screen's title when the user returns to
		// it.
		getActivity().getActionBar().setTitle("Discussion");
	}
}
