/*
 * Handles likes and comments on a record of any Parse class, named by class name (type) and
 * objectId (eventId). likeItem changes the record's numberOfLikes counter and adds or removes the
 * user's row in the likes class. Each open method queries the comment or likes class, maps every
 * row to LikeCommentDetails, and shows the result through LikeCommentAdapter in a dialog or
 * floating popup. Posting a comment saves a comment row, appends it to the shared details list so
 * the open view updates at once, and raises numberOfComments by one. The listener must be set
 * through setCommentUpdateListener before a comment is posted with a position other than -1.
 */
package in.syterio.TFI.likecomments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.util.FloatingView;

import java.util.ArrayList;
import java.util.List;

public class LikeComments {

	/**
	 * Rows of the view opened last; each comment open call replaces it, and posting a comment
	 * appends to it, so it stays the same list the adapter shows.
	 */
	List<LikeCommentDetails> details;
	LikeCommentAdapter commentAdapter;
	LikeCommentAdapter likeAdapter;
	UpdateCommentNumberInterface listener;
	
	/**
	 * Tells a caller the list position of the item that got a comment, so it can refresh its own
	 * count.
	 */
	public interface UpdateCommentNumberInterface {

		public void updateComment(int position);
	}


	/**
	 * Starts two independent background queries, one that changes the counter and one that adds or
	 * removes the user's likes row. They are not ordered relative to each other, and errors are
	 * not reported to the caller.
	 */
	public void likeItem(final boolean like, final String type,
			final String eventId) {

		final ParseUser user = ParseUser.getCurrentUser();
		
		ParseQuery<ParseObject> queryEvent = ParseQuery.getQuery(type);
		queryEvent.whereEqualTo("objectId", eventId);
		queryEvent.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				// Acts only when exactly one record matches the id; zero or several matches change
				// nothing.
				if (e == null && objects.size() == 1) {

					ParseObject obj = objects.get(0);
				
					if (like) {

						obj.increment("numberOfLikes");

					} else {

						// Unliking subtracts one; for example, 5 likes becomes 4.
						obj.increment("numberOfLikes",-1);
					}

					obj.saveInBackground();
				}
			}
		});
		
		
		if(like){
			
			ParseQuery<ParseObject> query2 = ParseQuery.getQuery("likes");
			query2.whereEqualTo("eventId",eventId);
			query2.whereEqualTo("eventType", type);
			query2.whereEqualTo("userEmail", user.getEmail());
			
			query2.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					
					// A likes row is written only when the user has none for this item, so liking
					// twice still leaves a single row for this user.
					if(e == null && objects.size()==0){
						
						final ParseObject likes = new ParseObject("likes");
						likes.put("eventId", eventId);
						likes.put("eventType", type);
						likes.put("userEmail",user.getEmail());
						likes.put("userName",user.getString("name"));
						
						likes.saveInBackground();
					}
					
				}
			});
			
		}else{
			
			ParseQuery<ParseObject> query2 = ParseQuery.getQuery("likes");
			query2.whereEqualTo("eventId",eventId);
			query2.whereEqualTo("eventType", type);
			query2.whereEqualTo("userEmail", user.getEmail());
			
			query2.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					
					// Deletes only when exactly one row matches; with none or with duplicates,
					// nothing is removed.
					if(e == null && objects.size()==1){
					
					ParseObject object = objects.get(0);
					
					object.deleteInBackground(new DeleteCallback() {
						
						@Override
						public void done(ParseException e) {
						}
					});
						
					}
					
				}
			});
		}


	}


	public void setCommentUpdateListener(UpdateCommentNumberInterface updateCommentNumber){
		
		listener = updateCommentNumber;
	}
	
	
	/**
	 * Shows a progress indicator, loads all comments for the item oldest first, then opens a
	 * Dialog with the list and an input box.
	 */
	public void openComment(final Context context, final String type,
			final String eventId,final TextView etNumComment, final int position) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("comment");
		query.whereEqualTo("eventId", eventId);
		query.whereEqualTo("eventType", type);
		query.orderByAscending("createdAt");

		final ShowProgressDialog showDialog = new ShowProgressDialog();
		showDialog.showProgressBar(context, "Loading Comments. Please wait!");
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				LikeCommentDetails object;

				// The progress indicator is dismissed before returning, so it does not stay on
				// screen after a failure.
				if (e != null) {
					showDialog.dismissProgressBar();
					Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
					return;
				}

				// A fresh list on each open, so the adapter and the add-comment handler below both
				// work on the rows just loaded.
				details = new ArrayList<LikeCommentDetails>();

				for (int i = 0; i < objects.size(); i++) {

					object = new LikeCommentDetails();
					object.comment = objects.get(i).getString("comment");
					object.userName = objects.get(i).getString("userName");
					object.userEmail = objects.get(i).getString("userEmail");
					object.userPic = objects.get(i).getString("userPicUrl");
					details.add(object);
					
				}

				final ArrayAdapter<LikeCommentDetails> adapter = new LikeCommentAdapter(context, details);
				
				showDialog.dismissProgressBar();


				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.comment_dialog);
				dialog.setTitle("Comments");

				ListView lv = (ListView) dialog.findViewById(R.id.lvComment);

				lv.setAdapter(adapter);
				final EditText etComment = (EditText)dialog.findViewById(R.id.etComment);
				Button btAddComment = (Button)dialog.findViewById(R.id.btAddComment);
				
				btAddComment.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						if(etComment.getText().length()==0){
							
							Toast.makeText(context, "Blank comment not allowed!", Toast.LENGTH_SHORT).show();
							
						}else{
							
							// A position of -1 means the caller has no list item to refresh; on
							// this path the listener is called before the save is attempted.
							if(position!=-1){
							listener.updateComment(position);
							}
							
						String comment = etComment.getText().toString();
						ParseUser user = ParseUser.getCurrentUser();
						
						ParseObject objComment = new ParseObject("comment");
						objComment.put("eventId", eventId);
						objComment.put("eventType",type);
						objComment.put("userName", user.getString("name"));
						objComment.put("userEmail", user.getEmail());
						objComment.put("comment", comment);
						
						Toast.makeText(context, "Comment added", Toast.LENGTH_SHORT).show();
						// Saved in the background while the row is added locally at once; the
						// toast above does not wait for the save.
						objComment.saveInBackground();
						
						// The local row gets no userPic, so it shows without a picture.
						LikeCommentDetails likeComment = new LikeCommentDetails();
						likeComment.comment = comment;
						likeComment.userName = user.getString("name");
						likeComment.userEmail = user.getEmail();
						
						details.add(likeComment);
						adapter.notifyDataSetChanged();
						
						etComment.setText("");
						
						// Looks up the commented record again by id to raise its numberOfComments
						// by one.
						ParseQuery<ParseObject> query = ParseQuery.getQuery(type);
						query.whereEqualTo("objectId", eventId);

						query.findInBackground(new FindCallback<ParseObject>() {

							@Override
							public void done(List<ParseObject> objects, ParseException e) {

								if (e == null && objects.size() == 1) {

									ParseObject obj = objects.get(0);
									
									obj.increment("numberOfComments");
									obj.saveInBackground();
								}
							}
						});
						
						
					}
					}
				});
				
				dialog.show();
				
			}
		});
	}

	
	/**
	 * Same load-and-post flow as openComment, but the list appears in a popup through
	 * FloatingView.onShowPopup with viewID, and the adapter is kept in commentAdapter.
	 */
	public void openLikesAndComments(final Activity activity, final String type,
			final String eventId,final boolean like, final int position,final int viewID) {

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View inflatedView = layoutInflater.inflate(R.layout.comment_popup_layout, null, false);
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("comment");
		query.whereEqualTo("eventId", eventId);
		query.whereEqualTo("eventType", type);
		query.orderByAscending("createdAt");

		final ShowProgressDialog showDialog = new ShowProgressDialog();
		showDialog.showProgressBar(activity, "");
		// At most 1000 comments are fetched, so any beyond that are not shown.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				LikeCommentDetails object;

				if (e != null) {
					showDialog.dismissProgressBar();
					Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show();
					return;
				}

				details = new ArrayList<LikeCommentDetails>();

				for (int i = 0; i < objects.size(); i++) {

					object = new LikeCommentDetails();
					object.comment = objects.get(i).getString("comment");
					object.userName = objects.get(i).getString("userName");
					object.userEmail = objects.get(i).getString("userEmail");
					object.userPic = objects.get(i).getString("userPicUrl");
					details.add(object);
					
				}

			     
				commentAdapter = new LikeCommentAdapter(activity, details);
				
				showDialog.dismissProgressBar();
				
				ListView listView=(ListView)inflatedView.findViewById(R.id.likesAndCommentsListView);
				listView.setAdapter(commentAdapter);
				
				// Shown only after the list is filled, so the popup opens with the loaded comments
				// already in place.
				FloatingView.onShowPopup(activity, inflatedView, viewID);
				
				final EditText etComment = (EditText)inflatedView.findViewById(R.id.writeComment);
				ImageView textView = (ImageView)inflatedView.findViewById(R.id.tvAddComment);
				textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						if(etComment.getText().length()==0){
							
							Toast.makeText(activity, "Blank comment not allowed!", Toast.LENGTH_SHORT).show();
							
						}else{
					
						String comment = etComment.getText().toString();
						ParseUser user = ParseUser.getCurrentUser();
						
						ParseObject objComment = new ParseObject("comment");
						objComment.put("eventId", eventId);
						objComment.put("eventType",type);
						objComment.put("userName", user.getString("name"));
						objComment.put("userEmail", user.getEmail());
						objComment.put("comment", comment);
						
						// Unlike openComment, this path also stores the poster's photo URL, when
						// the user has a photo, in both the saved row and the local row.
						ParseFile file = (ParseFile)ParseUser.getCurrentUser().get("photo");
						
						if(file!=null){
							objComment.put("userPicUrl", file.getUrl());
						}
						
						Toast.makeText(activity, "Comment Posted", Toast.LENGTH_SHORT).show();
						objComment.saveInBackground();
						
						LikeCommentDetails likeComment = new LikeCommentDetails();
						likeComment.comment = comment;
						likeComment.userName = user.getString("name");
						likeComment.userEmail = user.getEmail();
						
						if(file!=null){
							likeComment.userPic = file.getUrl();
						}
						
						details.add(likeComment);
						commentAdapter.notifyDataSetChanged();
						
						etComment.setText("");
						
						ParseQuery<ParseObject> query = ParseQuery.getQuery(type);
						query.whereEqualTo("objectId", eventId);

						query.findInBackground(new FindCallback<ParseObject>() {

							@Override
							public void done(List<ParseObject> objects, ParseException e) {

								if (e == null && objects.size() == 1) {

									ParseObject obj = objects.get(0);
									
									obj.increment("numberOfComments");
									obj.saveInBackground();
									
									// Here the listener is called only after the record is found,
									// so a failed lookup leaves the caller's count unchanged.
									if(position!=-1){
									listener.updateComment(position);
									}
								}
							}
						});
						
						
					}
					}
				});
				

				
			}
		});
	}
	
	/**
	 * Loads the likes rows oldest first and shows them in a Dialog using the like layout.
	 */
	public void openLikes(final Context context, final String type,
			final String eventId) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("likes");
		query.whereEqualTo("eventId", eventId);
		query.whereEqualTo("eventType", type);
		query.orderByAscending("createdAt");

		final ShowProgressDialog showDialog = new ShowProgressDialog();
		showDialog.showProgressBar(context, "Loading Likes. Please wait!");
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				LikeCommentDetails object;

				if (e != null) {
					showDialog.dismissProgressBar();
					Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
					return;
				}

				// A local list rather than the details field, so opening likes does not replace
				// the rows a comment view may be appending to.
				List<LikeCommentDetails> details = new ArrayList<LikeCommentDetails>();

				for (int i = 0; i < objects.size(); i++) {

					object = new LikeCommentDetails();
					// The empty comment makes the adapter pick the like layout; userPic stays
					// null, so no picture is loaded.
					object.comment = "";
					object.userName = objects.get(i).getString("userName");
					object.userEmail = objects.get(i).getString("userEmail");
					details.add(object);
					
				}

				ArrayAdapter<LikeCommentDetails> adapter = new LikeCommentAdapter(context,details);
				
				showDialog.dismissProgressBar();

				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.likes_dialog);
				dialog.setTitle("Likes");

				ListView lv = (ListView) dialog.findViewById(R.id.lvLikes);
				// The dialog is shown before the adapter is set, and the list fills in once
				// setAdapter runs.
				dialog.show();

				lv.setAdapter(adapter);
				
			}
		});
	}
}
