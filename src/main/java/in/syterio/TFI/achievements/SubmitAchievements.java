/*
 * Shows a title-and-content form and posts it as a new "achievements" record by the signed-in
 * user. onCreateView builds the view once and keeps it; onClick checks the connection and both
 * fields, then copies the text into fields that submitAchievement reads. The save runs in the
 * background, and its callback either reports failure or switches the host, which must be Home, to
 * the achievements list.
 */
package in.syterio.TFI.achievements;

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

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;

/*
 *
 *
 * Fragment for Submitting a New Alumni Achievement
 *
 *
 */
@SuppressLint("NewApi")
public class SubmitAchievements extends Fragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the form and whatever was typed into it survive the
     * fragment being shown again.
     */
    View rootView;
    private EditText mEtAchievementTitle, mEtAchievementContent;
    /**
     * Snapshots of the two fields, taken in onClick just before submitAchievement, which reads
     * these rather than the views.
     */
    private String mAchievementTitle, mAchievementContent;
    private Button mBtSubmitAchievement;
    private final String TAG = "SubmitAchievements";

    public SubmitAchievements() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_submit_achievement, container,
                    false);
            mEtAchievementTitle = (EditText) rootView.findViewById(R.id.achievementTitle);
            mEtAchievementContent = (EditText) rootView.findViewById(R.id.achievementContent);
            mBtSubmitAchievement = (Button) rootView.findViewById(R.id.submitAchievement);
            // The fragment handles the click itself and tells buttons apart by view id in onClick.
            mBtSubmitAchievement.setOnClickListener(this);
        }
        return rootView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitAchievement:
                ConnectionDetector conDet = new ConnectionDetector(getActivity());
                // The connection is checked before the fields, so an offline user sees only the
                // connection message.
                if (!conDet.isConnectingToInternet())
                    Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
                else {
                    // The title is checked before the content, and only empty text fails; a title
                    // made only of spaces passes.
                    if (mEtAchievementTitle.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter achievement title", Toast.LENGTH_SHORT).show();
                    else if (mEtAchievementContent.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter achievement content", Toast.LENGTH_SHORT).show();
                    else {
                        mAchievementTitle = mEtAchievementTitle.getText().toString();
                        mAchievementContent = mEtAchievementContent.getText().toString();
                        submitAchievement();
                    }
                }
                break;
        }
    }

    private void submitAchievement() {
        // Expects a signed-in user; the name comes from the user's "name" field and the email from
        // the account.
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject achievementObject = new ParseObject("achievements");
        achievementObject.put("title", mAchievementTitle);
        achievementObject.put("content", mAchievementContent);
        // Alumni submit under "Alumni"; the college list shows only "College" entries.
        achievementObject.put("type", "Alumni");
        achievementObject.put("userName", user.getString("name"));
        achievementObject.put("userEmail", user.getEmail());
        // The photo is optional. Without it, no userPicUrl is stored.
        ParseFile file = (ParseFile) user.get("photo");
        if (file != null)
            achievementObject.put("userPicUrl", file.getUrl());
        // A new achievement starts with zero likes and zero comments.
        achievementObject.put("numberOfLikes", 0);
        achievementObject.put("numberOfComments", 0);
        // Shown as soon as the save starts, before done reports; if the save then fails, a second
        // toast follows.
        Toast.makeText(getActivity(), "Your achievement has been added successfully", Toast.LENGTH_SHORT).show();
        // Still valid in done after the fragment has left its activity.
        final Context appContext = getActivity().getApplicationContext();
        achievementObject.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // A failed save is told and the form stays; a saved one shows the achievements,
                // unless the user has already left this screen.
                if (e != null) {
                    Toast.makeText(appContext, "Your achievement could not be added", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (getActivity() == null)
                    return;
                Log.e(TAG, "Achievement");
                ((Home) getActivity()).displayView(Fragments.ACHIEVEMENTS.getValue());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title each time this screen comes back to the front.
        getActivity().getActionBar().setTitle("Submit Achievement");
    }
}
