/*
 * Shows one user's profile with buttons to call or email that user. On attach it keeps the host
 * activity as a FragmentToActivityCommunicator and registers itself in slot 2 of Home's m_callback
 * array. onCreateView asks the activity for the user with getUserDetails(2) and reads userDetails
 * right after, so sendUserDetails must run during that call. The photo is fetched by Picasso into
 * mTarget, which sizes the image to the screen width and retries once at 400x400 on failure. The
 * call and email buttons are hidden when the shown email equals the logged-in user's.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

@SuppressLint("NewApi")
public class DetailUserProfileFragment extends Fragment implements View.OnClickListener,
        FragmentsCommunicator.ActivityToFragmentCommunicator
{
    /**
     * Profile being shown; set only by sendUserDetails and needed before LoadProfile runs in
     * onCreateView.
     */
    ParseUser userDetails;

    ImageView ivUserProfileImage;
    TextView tvUserProfileName, tvUserProfileBatch, tvUserProfileEmail, tvUserProfileContact, tvUserProfileCompany,
            tvUserProfileCountry, tvUserProfileCurentCity, tvUserProfileIndustry, tvUserProfileAddlEmail,
            tvUserProfileUniversity;

    Button btCallUser, btEmailUser;

    Bitmap bmp;

    /** Whether the photo's one resized reload after a failed load was made. */
    boolean photoRetried;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_detail_user_profile, container, false);

        ivUserProfileImage = (ImageView) rootView.findViewById(R.id.civUserProfileImage);
        tvUserProfileName = (TextView) rootView.findViewById(R.id.tvUserProfileName);
        tvUserProfileBatch = (TextView) rootView.findViewById(R.id.tvUserProfileBatch);
        tvUserProfileEmail = (TextView) rootView.findViewById(R.id.tvUserProfileEmail);
        tvUserProfileContact = (TextView) rootView.findViewById(R.id.tvUserProfileContact);
        tvUserProfileCompany = (TextView) rootView.findViewById(R.id.tvUserProfileCompany);
        tvUserProfileCountry = (TextView) rootView.findViewById(R.id.tvUserProfileCountry);
        tvUserProfileCurentCity = (TextView) rootView.findViewById(R.id.tvUserProfileCurentCity);
        tvUserProfileIndustry = (TextView) rootView.findViewById(R.id.tvUserProfileIndustry);
        tvUserProfileAddlEmail = (TextView) rootView.findViewById(R.id.tvUserProfileAddlEmail);
        tvUserProfileUniversity = (TextView) rootView.findViewById(R.id.tvUserProfileUniversity);

        btCallUser = (Button) rootView.findViewById(R.id.btCallUser);
        btCallUser.setOnClickListener(this);
        btEmailUser = (Button) rootView.findViewById(R.id.btEmailUser);
        btEmailUser.setOnClickListener(this);

        // Index 2 matches the slot this fragment fills in Home's m_callback during onAttach;
        // userDetails is read just below, so it has to be delivered within this call.
        m_fragmentToActivitycallback.getUserDetails(2);


        // Trying to check the current profile is the currently Logged in user's profile
        ParseUser user = ParseUser.getCurrentUser();

        // contentEquals compares the emails exactly, case included; a match means the viewer is on
        // their own profile, so the buttons become invisible but keep their space.
        if (user.getEmail().contentEquals(userDetails.getEmail()))
        {
            btCallUser.setVisibility(View.INVISIBLE);
            btEmailUser.setVisibility(View.INVISIBLE);
        }

        LoadProfile();

        return rootView;
    }

    /**
     * Copies each profile column into its TextView; a missing column passes null to setText, which
     * shows empty text.
     */
    private void LoadProfile()
    {

        tvUserProfileName.setText(userDetails.getString("name"));

        tvUserProfileBatch.setText(userDetails.getString("yearOfPassing"));

        tvUserProfileEmail.setText(userDetails.getEmail());

        tvUserProfileContact.setText(userDetails.getString("phone"));

        tvUserProfileCompany.setText(userDetails.getString("company"));

        tvUserProfileCountry.setText(userDetails.getString("country"));

        tvUserProfileCurentCity.setText(userDetails.getString("city"));

        tvUserProfileIndustry.setText(userDetails.getString("industry"));

        tvUserProfileUniversity.setText(userDetails.getString("higher_education"));

        // The status column fills the view named for additional email, and only when present, so
        // the layout's own text stays otherwise.
        if (userDetails.getString("status") != null)
            tvUserProfileAddlEmail.setText(userDetails.getString("status"));

        // The photo column holds a ParseFile; Picasso fetches its URL and hands the bitmap to
        // mTarget, which sets the view's size before showing it.
        ParseFile fileObject = (ParseFile) userDetails.get("photo");

		/*
		Do not try to load the Profile image if the URL is null
		 */
        if (fileObject != null)
            Picasso.with(getActivity()).load(fileObject.getUrl()).into(mTarget);
        else
        {
            // With no photo the image view collapses to zero height and gets a light grey fill.
            ivUserProfileImage.getLayoutParams().height = 0;
            ivUserProfileImage.setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btCallUser:
			/*
			Check the availability of the value of Phone Number. Do not try to call if the number is not provided by the user
			in his profile.
			 */
                if (userDetails.getString("phone") != null)
                {
                    // The phone value is trimmed so surrounding spaces stay out of the tel: URI;
                    // ACTION_CALL dials directly rather than opening the dialer and needs the
                    // CALL_PHONE permission.
                    String url = "tel:" + userDetails.getString("phone").trim();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else
                {
                    Toast.makeText(getActivity(), "The user has not provided contact details!", Toast.LENGTH_SHORT)
                            .show();

                }
                break;

            case R.id.btEmailUser:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			/*
			Set MIME type to message/rfc822 which differentiates the email client from any other
			generic client
			 */
                emailIntent.setType("message/rfc822");

			/*
			Setting the recipient and the default subject and body text
			 */
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{userDetails.getEmail()});

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

                // The body is a string resource formatted with the app name; the subject above is
                // left empty.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(
                        R.string.email_user_from_detailuserprofilepage, getString(R.string.app_name)));

                try
                {
                    // Launched for a result with request code 2.
                    startActivityForResult(emailIntent, 2);
				/*
				Notify if no email client is available for performing this action
				 */
                } catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /*
	Implementing the Target interface for loading the image in memory rather than directly setting it into the
	ImageView.
	 */
    private Target mTarget = new Target()
    {
        @Override
        public void onPrepareLoad(Drawable arg0)
        {
            Log.e("On Bitmap loaded", "prepare loaded");
        }

        // Fits the bitmap to the screen width at its own aspect ratio, capping the height at the
        // screen width. On a 1080-px screen an 800x600 bitmap gives ratio 0.75 and a 1080x810
        // view; a 600x900 bitmap gives ratio 1.5 and ratioToDisplay 1620, which exceeds 1080, so
        // the view becomes 720 wide and 1080 high.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {

            try
            {
                Log.e("On Bitmap loaded", "loaded");
                // getActivity() is null if the fragment was detached during the load; the
                // resulting exception falls into the catch below and the image is not set.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                float DeviceScreenWidth = display.getWidth();

                //loading is done, now you have a Bitmap
                float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();

                float ratioToDisplay = DeviceScreenWidth * ratio;

                // The cast requires the parent layout to give the ImageView margin layout params;
                // any other kind throws and is caught below.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) ivUserProfileImage.getLayoutParams();

                if (ratioToDisplay > DeviceScreenWidth)
                {
                    mlp.height = (int) DeviceScreenWidth;
                    mlp.width = (int) (DeviceScreenWidth / ratio);
                } else
                {

                    mlp.height = (int) ratioToDisplay;
                    mlp.width = (int) DeviceScreenWidth;


                }
                ivUserProfileImage.setLayoutParams(mlp);

                ivUserProfileImage.setImageBitmap(bitmap);

            } catch (Exception e)
            {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Drawable arg0)
        {
            ParseFile fileObject = (ParseFile) userDetails.get("photo");

		/*
		If the ParseFile Object is there then try loading it again from its URL, resized to 400x400, once.
		Otherwise, or when that retry fails too, collapse the ImageView and set it to #ccc color.
		 */
            if (fileObject != null && !photoRetried)
            {
                // The flag is set before the reload so a second failure takes the collapse branch
                // instead of retrying without end.
                photoRetried = true;
                Picasso.with(getActivity()).load(fileObject.getUrl()).resize(400, 400).into(mTarget);
            } else
            {
                ivUserProfileImage.getLayoutParams().height = 0;
                ivUserProfileImage.setBackgroundColor(Color.parseColor("#cccccc"));
            }
        }
    };

    /**
     * Set in onAttach from the host activity; onCreateView uses it to request the user to show.
     */
    private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;


    /**
     * Of the ActivityToFragmentCommunicator callbacks only sendUserDetails acts here; this one and
     * the other search and detail callbacks are empty.
     */
    @Override
    public void sendSearchParameters(String name, String batch, String country, String city, String company,
                                     String higherEducation, List<String> currentCity)
    {
    }

    @Override
    public void sendUserDetails(ParseUser user)
    {
        // Stores the reference only; the views are filled later by LoadProfile.
        userDetails = user;
    }

    @Override
    public void sendNewsDetails(ParseObject pObject)
    {
    }

    @Override
    public void sendDiscussionDetails(ParseObject pObject)
    {

    }

    @Override
    public void sendAchievementDetails(ParseObject pObject)
    {

    }

    @Override
    public void sendEventDetails(ParseObject pObject)
    {

    }

    @Override
    public void sendJobDetails(ParseObject pObject)
    {

    }

    @Override
    public void sendJobSearchParameters(String location, String company, String industry, List<String> listLocations)
    {
    }

    @Override
    public void sendEventSearchParameters(String name, String location, String date, List<String> listLocations)
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // At this point getActivity() returns the activity being attached; a host without the
            // interface fails here with a clearer message.
            m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();

        } catch (ClassCastException e)
        {
            throw new ClassCastException(
                    activity.toString() + " " + "must implement Fragment to Activity Communicator");
        }
        // Registers this fragment at index 2 of Home's m_callback so the activity can reach it; a
        // host that is not Home throws ClassCastException, which is rethrown with a message.
        try
        {

            ((Home) getActivity()).m_callback[2] = this;


        } catch (ClassCastException e)
        {
            throw new ClassCastException(
                    activity.toString() + " " + "must implement Activity to fragment Communicator");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set on every resume rather than once, so the title holds each time this fragment comes
        // back to the front.
        getActivity().getActionBar().setTitle("Profile");
    }
}
