/*
 * Posts a new "events" record, or saves changes to one handed over for editing, from a form of
 * title, location, date, time, details and an optional picture. onAttach registers the fragment in
 * Home.m_callback[20] and keeps the host as its FragmentToActivityCommunicator. onCreateView then
 * asks the host for event details, which arrive through sendEventDetails and decide between new
 * and edit mode. Date and time come from picker dialogs as formatted text and the picture from an
 * image-pick result. onClick validates the form before submitEvent saves in the background and
 * shows the events list.
 */
package in.syterio.TFI.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.DateDialogFragment;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.TimeDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 *
 *
 * Fragment for Submitting a New Event, or editing one's own event
 *
 *
 */
@SuppressLint("NewApi")
public class SubmitEvent extends Fragment implements View.OnClickListener,
        FragmentsCommunicator.ActivityToFragmentCommunicator {

    /**
     * Kept across onCreateView calls, so the form is built and filled only once per fragment
     * instance.
     */
    View rootView;
    private EditText mEtEventTitle, mEtEventLocation, mEtEventDate, mEtEventTime, mEtEventDetails;
    private ImageView mIvEventPicture;
    private Button mBtPostEvent;
    /**
     * The picked image, null until a pick succeeds; when editing, leaving it null keeps the
     * event's stored picture, because no new file is put.
     */
    private Bitmap mPicture;
    /**
     * The event handed over by the activity: null for a new event, or the event to change when it
     * carries "edit" = true.
     */
    private ParseObject mEventDetails;
    /**
     * Set once in onCreateView when the handed-over event is marked for editing; it chooses
     * between updating mEventDetails and creating a new record.
     */
    private boolean edit = false;
    /**
     * The host activity, set in onAttach, which runs before onCreateView uses it.
     */
    private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;

    public SubmitEvent() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            // Logged under "submit_event" with the user's email, and only when the view is first
            // built.
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("userEmail", ParseUser.getCurrentUser().getEmail());
            ParseAnalytics.trackEventInBackground("submit_event", dimensions);
            rootView = inflater.inflate(R.layout.fragment_submit_event, container, false);
            mEtEventTitle = (EditText) rootView.findViewById(R.id.etSubmitEventTitle);
            mEtEventLocation = (EditText) rootView.findViewById(R.id.etSubmitEventLocation);
            mEtEventDate = (EditText) rootView.findViewById(R.id.etSubmitEventDate);
            mEtEventDate.setOnClickListener(this);
            mEtEventTime = (EditText) rootView.findViewById(R.id.etSubmitEventTime);
            mEtEventTime.setOnClickListener(this);
            mEtEventDetails = (EditText) rootView.findViewById(R.id.etSubmitEventDetails);
            mIvEventPicture = (ImageView) rootView.findViewById(R.id.ivSubmitEventPicture);
            mIvEventPicture.setOnClickListener(this);
            mBtPostEvent = (Button) rootView.findViewById(R.id.btPostEvent);
            mBtPostEvent.setOnClickListener(this);
            // 20 is this fragment's slot in Home.m_callback (see onAttach)
            m_fragmentToActivitycallback.getEventDetails(20);
            // mEventDetails is non-null here only if the host answered getEventDetails by calling
            // sendEventDetails before returning; without "edit" = true, the form stays empty and a
            // new event is made.
            if (mEventDetails != null && mEventDetails.getBoolean("edit")) {
                edit = true;
                mEtEventTitle.setText(mEventDetails.getString("title"));
                mEtEventLocation.setText(mEventDetails.getString("location"));
                // Date and time are stored as text, in the same formats the pickers write.
                mEtEventDate.setText(mEventDetails.getString("date"));
                mEtEventTime.setText(mEventDetails.getString("time"));
                mEtEventDetails.setText(mEventDetails.getString("details"));
            }
        }
        return rootView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etSubmitEventDate:
                // Tapping the date field opens a picker whose result replaces the field's text.
                DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity());
                ddf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

                    @Override
                    public void dateDialogFragmentDateSet(Calendar date) {
                        // English month names, as the calendar intent in DisplayEvents parses them
                        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                        mEtEventDate.setText(df.format(date.getTime()));
                    }
                });
                ddf.show(getFragmentManager(), "date picker dialog fragment");
                break;
            case R.id.etSubmitEventTime:
                TimeDialogFragment tdf = TimeDialogFragment.newInstance(getActivity());
                tdf.setDateDialogFragmentListener(new FragmentsCommunicator.DateDialogFragmentListener() {

                    @Override
                    public void dateDialogFragmentDateSet(Calendar date) {
                        // The 24-hour text means 9:05 in the evening becomes "21:05".
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        mEtEventTime.setText(df.format(date.getTime()));
                    }
                });
                tdf.show(getFragmentManager(), "Time picker dialog fragment");
                break;
            // Tapping the picture opens any app that can pick an image.
            case R.id.ivSubmitEventPicture:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(photoPickerIntent, 1);
                break;
            case R.id.btPostEvent:
                ConnectionDetector conDet = new ConnectionDetector(getActivity());
                // Offline is checked first; the required fields are then checked in the order
                // title, location, date, and only the first empty one is named.
                if (!conDet.isConnectingToInternet())
                    Toast.makeText(getActivity(), "No Internet connection available", Toast.LENGTH_SHORT).show();
                else {
                    // Time, details and picture may be left empty.
                    if (mEtEventTitle.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter event title", Toast.LENGTH_SHORT).show();
                    else if (mEtEventLocation.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter event location", Toast.LENGTH_SHORT).show();
                    else if (mEtEventDate.getText().length() == 0)
                        Toast.makeText(getActivity(), "Please enter event date", Toast.LENGTH_SHORT).show();
                    else
                        submitEvent();
                }
                break;
        }
    }

    private void submitEvent() {
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject eventObject;
        if (edit) {
            // The handed-over object itself is changed and saved, so it keeps its id and its like
            // and comment counts.
            eventObject = mEventDetails;
            // "edit" only marked the hand-over from DisplayEvents; it is not saved.
            eventObject.revert("edit");
        } else {
            // A new event starts with zero likes and zero comments.
            eventObject = new ParseObject("events");
            eventObject.put("numberOfLikes", 0);
            eventObject.put("numberOfComments", 0);
        }
        // Fields are read straight from the views at submit time; on an edit they overwrite the
        // stored values even when left empty, so a cleared time is saved as "".
        eventObject.put("title", mEtEventTitle.getText().toString());
        eventObject.put("location", mEtEventLocation.getText().toString());
        eventObject.put("date", mEtEventDate.getText().toString());
        eventObject.put("time", mEtEventTime.getText().toString());
        eventObject.put("details", mEtEventDetails.getText().toString());
        // The poster's name and email are what DisplayEvents shows, and what MyEvents filters on.
        eventObject.put("userName", user.getString("name"));
        eventObject.put("userEmail", user.getEmail());
        // The bitmap is re-encoded as JPEG at quality 90 and attached under the name "event.jpg".
        if (mPicture != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mPicture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            eventObject.put("picture", new ParseFile("event.jpg", stream.toByteArray()));
        }
        // Shown as soon as the save starts; the wording follows edit mode.
        Toast.makeText(getActivity(), edit ? "Your event has been updated"
                : "Your event has been added successfully", Toast.LENGTH_SHORT).show();
        eventObject.saveInBackground(new SaveCallback() {

            // Whatever the result, done switches the host, cast to Home, to the events list.
            @Override
            public void done(ParseException e) {
                ((Home) getActivity()).displayView(Fragments.EVENTS.getValue());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 1 counts; a cancelled pick keeps the earlier
        // picture.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // Loads the full-size image from the returned URI through the content resolver; if
                // the image cannot be read, mPicture keeps its earlier value.
                mPicture = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                mIvEventPicture.setImageBitmap(mPicture);
            } catch (IOException e) {
                Toast.makeText(getActivity(), "Error while loading image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // By this point getActivity() returns the activity passed in; a host without the
            // interface fails here, at once.
            m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
        }
        // Slot 20 must match the index passed to getEventDetails in onCreateView.
        try {
            ((Home) getActivity()).m_callback[20] = this;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
        }
    }

    @Override
    public void sendEventDetails(ParseObject details) {
        // Only this hand-over is used, and it must arrive before the check in onCreateView to take
        // effect.
        mEventDetails = details;
    }

    /**
     * The other hand-overs from the host carry nothing this form needs and are ignored.
     */
    @Override
    public void sendUserDetails(ParseUser userDetails) {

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

    }

    @Override
    public void sendSearchParameters(String name, String batch, String country, String city,
                                     String company, String higherEducation, List<String> currentCity) {

    }

    @Override
    public void sendJobSearchParameters(String location, String company, String industry,
                                        List<String> listLocations) {

    }

    @Override
    public void sendEventSearchParameters(String name, String location, String date,
                                          List<String> listLocations) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title whenever the screen returns to the front; the title is the
        // same for new and edited events.
        getActivity().getActionBar().setTitle("Submit Event");
    }
}
