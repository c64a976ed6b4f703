/*
 * Collects a title and body for a new discussion, checks connectivity and that both fields are
 * non-empty, then builds a "discussion" ParseObject stamped with the current user's name and email
 * and zero like and comment counts. The object is saved in the background; the success toast
 * appears before the save finishes. When the save completes, a failure shows a second toast and
 * leaves the form as it is, while a success asks Home to show the discussion board if the fragment
 * is still attached. An analytics event is recorded each time the form view is built.
 */
package in.syterio.TFI.discussion;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;

import java.util.HashMap;
import java.util.Map;

/*
 *
 *
 * Fragment for Submitting a New Discussion Thread or question
 *
 *
 */
@SuppressLint("NewApi")
public class SubmitDiscussion extends Fragment implements View.OnClickListener {

    /**
     * Non-null on a repeat onCreateView for the same instance, so the form and its typed text are
     * reused rather than inflated again.
     */
    View rootView;
    private EditText mEtDiscussionTitle, mEtDiscussionContent;
    /**
     * Copied from the inputs at click time; submitDiscussion reads these fields, not the
     * EditTexts.
     */
    private String mDiscussionTitle, mDiscussionContent;
    private Button mBtSubmitDiscussion;
    private final String TAG = "SubmitDiscussion";

    public SubmitDiscussion() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (rootView == null) {
            // The event is tagged with the current user's email, so a logged-in user is required
            // here.
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail());
            ParseAnalytics.trackEventInBackground("submit_discussion", dimensions);
            rootView = inflater.inflate(R.layout.fragment_submit_discussion, container,
                    false);
            mEtDiscussionTitle = (EditText) rootView.findViewById(R.id.discussionTitle);
            mEtDiscussionContent = (EditText) rootView.findViewById(R.id.discussionContent);
            mBtSubmitDiscussion = (Button) rootView.findViewById(R.id.submitDiscussion);
            mBtSubmitDiscussion.setOnClickListener(this);
        }
        return rootView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitDiscussion:
                ConnectionDetector conDet = new ConnectionDetector(getActivity());
                if (!conDet.isConnectingToInternet())
                    Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
                else {
                    // Only emptiness is checked; a title of spaces passes.
                    if (mEtDiscussionTitle.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter news title", Toast.LENGTH_SHORT).show();
                    else if (mEtDiscussionContent.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter news Content", Toast.LENGTH_SHORT).show();
                    else {
                        // Both values must be in place before submitDiscussion runs, since it
                        // reads only these fields.
                        mDiscussionTitle = mEtDiscussionTitle.getText().toString();
                        mDiscussionContent = mEtDiscussionContent.getText().toString();
                        submitDiscussion();
                    }
                }
                break;
        }
    }

    private void submitDiscussion() {
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject discussionObject = new ParseObject("discussion");
        discussionObject.put("title", mDiscussionTitle);
        discussionObject.put("content", mDiscussionContent);
        // DisplayDiscussion shows this name, compares it with "admin", and uses ownerEmail to look
        // up the poster's profile.
        discussionObject.put("discussionOwner", user.getString("name"));
        discussionObject.put("ownerEmail", user.getEmail());
        // Both counts start at 0 and are read back with getInt when the post is displayed.
        discussionObject.put("numberOfLikes", 0);
        discussionObject.put("numberOfComments", 0);
        // Shown before the save completes, so after a failed save this toast is followed by the
        // failure toast.
        Toast.makeText(getActivity(), "Your discussion topic has been added successfully", Toast.LENGTH_SHORT).show();
        // Still valid in done after the fragment has left its activity.
        final Context appContext = getActivity().getApplicationContext();
        discussionObject.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // A failed save is told and the form stays, with what was typed; a saved one
                // shows the discussion board, unless the user has already left this screen.
                if (e != null) {
                    Toast.makeText(appContext, "Your discussion topic could not be added", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without an attached activity there is no Home to navigate with, so the result is
                // dropped after the error check.
                if (getActivity() == null)
                    return;
                Log.e(TAG, "Discussion");
                ((Home) getActivity()).displayView(Fragments.DISCUSSION_BOARD.getValue());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on each resume so the action bar names this screen when the user returns to it.
        getActivity().getActionBar().setTitle("Submit Discussion");
    }
}
