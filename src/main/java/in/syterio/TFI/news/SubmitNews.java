/*
 * Shows a title-and-content form and posts it as a new "news" record by the signed-in user,
 * logging a "submit_news" analytics event when the view is first built. onClick checks the
 * connection and both fields, then copies the text into fields read by submitNews. The background
 * save either reports failure or switches the host, which must be Home, to the news list.
 */
package in.syterio.TFI.news;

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
import com.parse.ParseFile;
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
 * Fragment for Submitting a News item
 *
 *
 */
@SuppressLint("NewApi")
public class SubmitNews extends Fragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the view is built and the analytics event sent only once
     * per fragment instance.
     */
    View rootView;
    private EditText mEtNewsTitle, mEtNewsContent;
    /**
     * Snapshots taken in onClick just before submitNews, which reads these rather than the views.
     */
    private String mNewsTitle, mNewsContent;
    private Button mBtSubmitNews;
    private final String TAG = "SubmitNews";

    public SubmitNews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            Map<String, String> dimensions = new HashMap<String, String>();
            // Needs a signed-in user, as submitNews does.
            dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail());
            ParseAnalytics.trackEventInBackground("submit_news", dimensions);
            rootView = inflater.inflate(R.layout.fragment_submit_news, container,
                    false);
            mEtNewsTitle = (EditText) rootView.findViewById(R.id.newsTitle);
            mEtNewsContent = (EditText) rootView.findViewById(R.id.newsContent);
            mBtSubmitNews = (Button) rootView.findViewById(R.id.submitNews);
            // The fragment handles the click itself and tells buttons apart by view id in onClick.
            mBtSubmitNews.setOnClickListener(this);
        }
        return rootView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitNews:
                ConnectionDetector conDet = new ConnectionDetector(getActivity());
                // The connection is checked before any field, so an offline user sees only that
                // message.
                if (!conDet.isConnectingToInternet())
                    Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
                else {
                    // The title is checked before the content; only empty text fails, so a title
                    // of spaces passes.
                    if (mEtNewsTitle.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter news title", Toast.LENGTH_SHORT).show();
                    else if (mEtNewsContent.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter news Content", Toast.LENGTH_SHORT).show();
                    else {
                        mNewsTitle = mEtNewsTitle.getText().toString();
                        mNewsContent = mEtNewsContent.getText().toString();
                        submitNews();
                    }
                }
                break;
        }
    }

    private void submitNews() {
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject newsObject = new ParseObject("news");
        newsObject.put("title", mNewsTitle);
        newsObject.put("content", mNewsContent);
        // The poster's name, email and photo are what DisplayNews shows and uses for its profile
        // lookup.
        newsObject.put("userName", user.getString("name"));
        newsObject.put("userEmail", user.getEmail());
        // Without a stored photo, no userPicUrl is written.
        ParseFile file = (ParseFile) user.get("photo");
        if (file != null)
            newsObject.put("userPicUrl", file.getUrl());
        // New news starts with zero likes and zero comments.
        newsObject.put("numberOfLikes", 0);
        newsObject.put("numberOfComments", 0);
        // Shown when the save starts, before done reports; if the save then fails, a second toast
        // follows.
        Toast.makeText(getActivity(), "Your news has been added successfully", Toast.LENGTH_SHORT).show();
        // Still valid in done after the fragment has left its activity.
        final Context appContext = getActivity().getApplicationContext();
        newsObject.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // A failed save is told and the form stays; a saved one shows the news, unless
                // the user has already left this screen.
                if (e != null) {
                    Toast.makeText(appContext, "Your news could not be added", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (getActivity() == null)
                    return;
                Log.e(TAG, "News");
                ((Home) getActivity()).displayView(Fragments.NEWS.getValue());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title each time this screen returns to the front.
        getActivity().getActionBar().setTitle("Submit News");
    }
}
