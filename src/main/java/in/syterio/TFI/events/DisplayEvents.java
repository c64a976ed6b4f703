/*
 * Shows one event held in a Parse object and lets the signed-in user act on it: it shows the
 * event's text and picture, saves the user's Going, NotGoing or Maybe answer in the eventStatus
 * class, lists attendees by answer in a popup, and offers calendar, invite and edit actions.
 * onAttach registers the fragment in Home's callback slot 17, and onCreateView asks the activity
 * for event details with that index. eventData must be set through sendEventDetails before the
 * view is built, because the edit-icon check and LoadData read it at once. Server work runs in
 * background ParseQuery callbacks that update the views.
 */
package in.syterio.TFI.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.Telephony;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.likecomments.LikeCommentAdapter;
import in.syterio.TFI.likecomments.LikeCommentDetails;
import in.syterio.TFI.util.FloatingView;
import in.syterio.TFI.util.GenericFunctions;
import in.syterio.TFI.util.ParallaxScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click, checkbox and scroll listener, so onClick and onCheckedChanged branch on
 * the id of the view that fired.
 */
public class DisplayEvents extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, ParallaxScrollView.Callbacks {
	/**
	 * Activity cast in onAttach; used to ask for the event, to open a poster's profile and to pass
	 * the event on for editing.
	 */
	private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
	TextView tvEventName, tvEventLocation, tvEventDate, tvEventTime,
			tvEventDetails, tvPostedBy, tvWhoAllAreAttending, tvStatus;
	Button btAddToCalender, btInviteFriendsToEvent, btGoing, btNotGoing,
			btMaybe;
	ImageView ivEvents, ivEditEvent;
	ParallaxScrollView parallaxScrollView;
	View rootView;
	/**
	 * The event shown; each eventData.getString key read here ("title", "location", "date",
	 * "time", "details", "userName", "userEmail") must match the fields saved on the event object.
	 */
	ParseObject eventData;
	/**
	 * Filled by LoadPeople and read by the popup's three tab buttons, so those buttons only work
	 * once LoadPeople has run.
	 */
	List<LikeCommentDetails> listGoing, listNotGoing, listMaybe;
	ConnectionDetector conn;
	ListView lvAttendeeList;
	CheckBox cbGoing, cbNotGoing, cbMaybe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout
		setRetainInstance(true);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_events_display,
					container, false);
			conn = new ConnectionDetector(getActivity());
			// Uses the same index 17 under which onAttach stored this fragment in Home's
			// m_callback array.
			m_fragmentToActivitycallback
					.getEventDetails(17);
			parallaxScrollView = (ParallaxScrollView) rootView
					.findViewById(R.id.eventDisplay);
			parallaxScrollView.setCallbacks(this);
			parallaxScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							onScrollChanged(parallaxScrollView.getScrollY());
						}
					});
			tvEventName = (TextView) rootView.findViewById(R.id.tvEventName);
			tvEventLocation = (TextView) rootView
					.findViewById(R.id.tvEventLocation);
			tvEventDate = (TextView) rootView.findViewById(R.id.tvEventDate);
			tvEventTime = (TextView) rootView.findViewById(R.id.tvEventTime);
			tvEventDetails = (TextView) rootView
					.findViewById(R.id.tvEventDetails);
			tvPostedBy = (TextView) rootView.findViewById(R.id.tvPostedBy);
			tvPostedBy.setOnClickListener(this);
			ivEvents = (ImageView) rootView.findViewById(R.id.ivEvents);
			tvWhoAllAreAttending = (TextView) rootView
					.findViewById(R.id.tvWhoAllAreAttending);
			tvWhoAllAreAttending.setOnClickListener(this);
			btAddToCalender = (Button) rootView
					.findViewById(R.id.btAddToCalendar);
			btAddToCalender.setOnClickListener(this);
			btInviteFriendsToEvent = (Button) rootView
					.findViewById(R.id.btInviteFriendsToEvent);
			btInviteFriendsToEvent.setOnClickListener(this);
			cbGoing = (CheckBox) rootView.findViewById(R.id.cbGoing);
			cbNotGoing = (CheckBox) rootView.findViewById(R.id.cbNotGoing);
			cbMaybe = (CheckBox) rootView.findViewById(R.id.cbMaybe);
			cbGoing.setOnCheckedChangeListener(this);
			cbNotGoing.setOnCheckedChangeListener(this);
			cbMaybe.setOnCheckedChangeListener(this);
			ivEditEvent = (ImageView) rootView.findViewById(R.id.ivEditEvent);
			ivEditEvent.setOnClickListener(this);
			// Only the event's poster keeps the edit icon; the match is an exact, case-sensitive
			// comparison of the current user's email with the event's userEmail.
			ParseUser user = ParseUser.getCurrentUser();
			if (!user.getEmail().contentEquals(eventData.getString("userEmail")))
				ivEditEvent.setVisibility(View.INVISIBLE);
			LoadData();
		}
		return rootView;
	}

	/**
	 * Fills the views from eventData, starts the picture load into mTarget, then, when online,
	 * looks up this user's own eventStatus row to set the three answer checkboxes.
	 */
	private void LoadData() {

		tvEventName.setText(eventData.getString("title"));
		tvEventLocation.setText(eventData.getString("location"));
		tvEventDate.setText(eventData.getString("date"));
		tvEventTime.setText(eventData.getString("time"));
		tvEventDetails.setText(Html.fromHtml(eventData.getString("details")));

		tvPostedBy.setText(eventData.getString("userName"));
		// A "picture" value that is not a ParseFile throws ClassCastException here; the empty
		// catch leaves fileObject null so the image area collapses instead.
		ParseFile fileObject = null;
		try {
			fileObject = (ParseFile) eventData.get("picture");
		} catch (Exception e) {
		}

		if (fileObject != null) {
			Picasso.with(getActivity()).load(fileObject.getUrl()).into(mTarget);
		} else {
			// Zero height hides the image area without removing it; the grey background is what
			// remains if any height is later restored.
			ivEvents.getLayoutParams().height = 0;
			ivEvents.setBackgroundColor(Color.parseColor("#cccccc"));
		}

		// Offline, no query runs and the checkboxes keep their layout defaults.
		if (conn.isConnectingToInternet()) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("eventStatus");
			query.whereEqualTo("eventId", eventData.getObjectId());
			query.whereEqualTo("eventType", "events");
			query.whereEqualTo("userEmail", ParseUser.getCurrentUser()
					.getEmail());
			final ShowProgressDialog sPD = new ShowProgressDialog();
			sPD.showProgressBar(getActivity(),
					"Getting User Details. Please wait!");
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					sPD.dismissProgressBar();
					if (e == null) {
						if (objects.size() == 0) {
							cbGoing.setChecked(false);
							cbNotGoing.setChecked(false);
							cbMaybe.setChecked(false);
						} else {
							String status = objects.get(0).getString("status");
							// Calls the listener directly rather than setChecked alone, so the
							// matching box is checked and the others cleared; this path also runs
							// updateStatus, which saves the same answer again. An unknown status
							// clears all three boxes.
							if (status.contentEquals("Going"))
								DisplayEvents.this.onCheckedChanged(cbGoing,
										true);
							else if (status.contentEquals("NotGoing"))
								DisplayEvents.this.onCheckedChanged(cbNotGoing,
										true);
							else if (status.contentEquals("Maybe"))
								DisplayEvents.this.onCheckedChanged(cbMaybe,
										true);
							else {
								cbGoing.setChecked(false);
								cbNotGoing.setChecked(false);
								cbMaybe.setChecked(false);
							}
						}
					} else {
						Log.e("Error", e.getMessage().toString());
					}
				}
			});
		}
	}

	/**
	 * Builds the attendee popup: wires its three tab buttons to onClick, fetches every eventStatus
	 * row for this event, sorts the rows into three lists by answer, and opens the popup showing
	 * the Going list first.
	 */
	private void LoadPeople() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflatedView = inflater.inflate(
				R.layout.event_attendees_popup_layout, null, false);
		btGoing = (Button) inflatedView.findViewById(R.id.btGoing);
		btGoing.setOnClickListener(this);
		btNotGoing = (Button) inflatedView.findViewById(R.id.btNotGoing);
		btNotGoing.setOnClickListener(this);
		btMaybe = (Button) inflatedView.findViewById(R.id.btMayBe);
		btMaybe.setOnClickListener(this);
		tvStatus = (TextView) inflatedView.findViewById(R.id.tvListNotFound);
		lvAttendeeList = (ListView) inflatedView
				.findViewById(R.id.lvAttendeeList);

		// New lists each time so repeated opens of the popup do not add the same people twice.
		listGoing = new ArrayList<LikeCommentDetails>();
		listNotGoing = new ArrayList<LikeCommentDetails>();
		listMaybe = new ArrayList<LikeCommentDetails>();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("eventStatus");
		query.whereEqualTo("eventId", eventData.getObjectId());
		query.whereEqualTo("eventType", "events");
		// At most 1000 rows are fetched, so attendees beyond that are not listed.
		query.setLimit(1000);
		final ShowProgressDialog sPD = new ShowProgressDialog();
		sPD.showProgressBar(getActivity(),
				"Getting User Details. Please wait!");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e != null) {
					sPD.dismissProgressBar();
					Log.e("Error", String.valueOf(e.getMessage()));
					return;
				}
				LikeCommentDetails object;
				for (int i = 0; i < objects.size(); i++) {
					object = new LikeCommentDetails();
					object.comment = "";
					object.userName = objects.get(i).getString("userName");
					object.userEmail = objects.get(i).getString("userEmail");
					object.userPic = objects.get(i).getString("userPicUrl");
					String status = objects.get(i).getString("status");
					// Rows whose status is none of the three values are dropped; comment is set to
					// an empty string because LikeCommentDetails is shared with the like and
					// comment lists.
					if (status.contentEquals("Going"))
						listGoing.add(object);
					else if (status.contentEquals("NotGoing"))
						listNotGoing.add(object);
					else if (status.contentEquals("Maybe"))
						listMaybe.add(object);
				}
				ArrayAdapter<LikeCommentDetails> adapter = new LikeCommentAdapter(
						getActivity(), listGoing);
				sPD.dismissProgressBar();
				lvAttendeeList.setAdapter(adapter);
				// The popup is shown only after the adapter is set, so it opens with the Going
				// list already filled.
				FloatingView.onShowPopup(getActivity(), inflatedView,
						R.id.eventDisplay);
				if (listGoing.size() == 0) {
					tvStatus.setVisibility(View.VISIBLE);
					tvStatus.setText("No one is going to this event currently!");
				} else {
					tvStatus.setVisibility(View.INVISIBLE);
					tvStatus.setText("");
				}
			}

		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the device's event editor prefilled with title, location and details; any
		// exception in this block is caught and only printed, so nothing opens.
		case R.id.btAddToCalendar:
			try {
				Intent calIntent = new Intent(Intent.ACTION_EDIT);
				calIntent.setType("vnd.android.cursor.item/event");
				calIntent.putExtra(Events.TITLE, eventData.getString("title"));
				calIntent.putExtra(Events.EVENT_LOCATION,
						eventData.getString("location"));
				calIntent.putExtra(Events.DESCRIPTION,
						eventData.getString("details"));
				SimpleDateFormat formatter = null;
				String mTime = "";
				// With no time, 08:00:01 is used; with a time such as 18:30, the date is followed
				// by " 18:30:00" so it matches the dd-MMM-yyyy kk:mm:ss pattern.
				if (eventData.getString("time") == null
						|| eventData.getString("time").contentEquals("")) {
					mTime = eventData.getString("date") + " " + "08:00:01";
					formatter = new SimpleDateFormat("dd-MMM-yyyy kk:mm:ss",
							Locale.ENGLISH);
					calIntent.putExtra(Events.ALL_DAY, false);
				} else {
					mTime = eventData.getString("date") + " "
							+ eventData.getString("time")+ ":00";
					formatter = new SimpleDateFormat("dd-MMM-yyyy kk:mm:ss",
							Locale.ENGLISH);
					calIntent.putExtra(Events.ALL_DAY, false);
				}
				Date date = null;
				try {
					// The English locale is needed so month abbreviations in the MMM part parse on
					// devices set to other languages.
					date = formatter.parse(mTime);
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				// Begin and end are set whenever time is not null, including an empty time; a
				// failed parse leaves date null, so getTime throws and the outer catch stops the
				// intent.
				if (eventData.getString("time") != null) {
					calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
							date.getTime());
					// 60 * 60 * 1000 = 3,600,000 ms, so the entry lasts one hour from its start.
					calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
							date.getTime() + 60 * 60 * 1000);
				}
				calIntent.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
				calIntent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
				startActivity(calIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btInviteFriendsToEvent:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle("Invite friends to this event");
			builder.setIcon(R.drawable.ic_people);
			// Choosing an item closes the dialog; index 2, Cancel, matches no case below, so it
			// only closes.
			builder.setItems(new CharSequence[] { "Invite via SMS",
					"Invite via Email", "Cancel" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent sendIntent;
							switch (which) {
							case 0:
								// From KitKat on, a plain ACTION_SEND is aimed at the user's
								// default SMS app; older versions use the ACTION_VIEW sms intent
								// and also put the text under sms_body.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									String defaultSmsPackageName = Telephony.Sms
											.getDefaultSmsPackage(getActivity());
									sendIntent = new Intent(
											Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent
											.putExtra(
													"exit_on_sent", true);
									sendIntent
											.putExtra(
													Intent.EXTRA_TEXT,
													eventData
													.getString("userName")
													+ " has invited you to attend"
													+ eventData
													.getString("title")
													+ " at "
													+ eventData
													.getString("location")
													+ ". Please send email to "
													+ getString(R.string.admin_email)
													+ " to get invite for "
													+ getString(R.string.app_name)
													+ ".");
									// With no default SMS app the intent stays unaimed, and
									// Android lets the user choose any app that handles plain
									// text.
									if (defaultSmsPackageName != null) {
										sendIntent
												.setPackage(defaultSmsPackageName);
									}
									startActivityForResult(sendIntent, 1);
								} else {
									sendIntent = new Intent(Intent.ACTION_VIEW);
									sendIntent.setData(Uri.parse("sms:"));
									sendIntent.setType("vnd.android-dir/mms-sms");
									sendIntent
											.putExtra(
													Intent.EXTRA_TEXT,
													eventData
													.getString("userName")
													+ " has invited you to attend"
													+ eventData
													.getString("title")
													+ " at "
													+ eventData
													.getString("location")
													+ ". Please send email to "
													+ getString(R.string.admin_email)
													+ " to get invite for "
													+ getString(R.string.app_name)
													+ ".");
									sendIntent
											.putExtra(
													"sms_body",
													eventData
													.getString("userName")
													+ " has invited you to attend"
													+ eventData
													.getString("title")
													+ " at "
													+ eventData
													.getString("location")
													+ ". Please send email to "
													+ getString(R.string.admin_email)
													+ " to get invite for "
													+ getString(R.string.app_name)
													+ ".");
									sendIntent.putExtra("exit_on_sent", true);
									sendIntent.putExtra("address", "");
									startActivityForResult(sendIntent, 1);
								}
								break;
							// message/rfc822 limits handlers to mail apps; if none is installed,
							// ActivityNotFoundException is caught and reported with a toast
							// instead of crashing.
							case 1:
								sendIntent = new Intent(
										Intent.ACTION_SEND);
								sendIntent.setType("message/rfc822");
								sendIntent
										.putExtra(Intent.EXTRA_EMAIL,
												"");
								sendIntent
										.putExtra(
												Intent.EXTRA_SUBJECT,
												"Invitation to Campus Circle App");
								sendIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												eventData
												.getString("userName")
												+ " has invited you to attend"
												+ eventData
												.getString("title")
												+ " at "
												+ eventData
												.getString("location")
												+ ". Please send email to "
												+ getString(R.string.admin_email)
												+ " to get invite for "
												+ getString(R.string.app_name)
												+ ".");
								try {
									startActivityForResult(sendIntent, 2);
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(
											getActivity(),
											"There are no email clients installed.",
											Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					});
			builder.create().show();
			break;
		// The three tab cases share one pattern: show the chosen list, show a notice when it is
		// empty, disable the chosen tab and mark it with a blue underline, and reset the other two
		// to transparent with grey text.
		case R.id.btGoing:
			ArrayAdapter<LikeCommentDetails> adapter = new LikeCommentAdapter(
					getActivity(), listGoing);
			lvAttendeeList.setAdapter(adapter);
			if (listGoing.size() == 0) {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText("No one in this category currently");
			} else {
				tvStatus.setVisibility(View.INVISIBLE);
				tvStatus.setText("");
			}
			btMaybe.setEnabled(true);
			btNotGoing.setEnabled(true);
			btGoing.setEnabled(false);
			btGoing.setBackgroundResource(R.drawable.border_bottom);
			btGoing.setTextColor(Color.parseColor("#4aa2e2"));
			btNotGoing.setBackgroundColor(Color.parseColor("#00000000"));
			btMaybe.setBackgroundColor(Color.parseColor("#00000000"));
			btNotGoing.setTextColor(Color.parseColor("#CCCCCC"));
			btMaybe.setTextColor(Color.parseColor("#CCCCCC"));
			break;
		case R.id.btNotGoing:
			adapter = new LikeCommentAdapter(getActivity(),
					listNotGoing);
			lvAttendeeList.setAdapter(adapter);
			if (listNotGoing.size() == 0) {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText("No one in this category currently");
			} else {
				tvStatus.setVisibility(View.INVISIBLE);
				tvStatus.setText("");
			}
			btGoing.setEnabled(true);
			btMaybe.setEnabled(true);
			btNotGoing.setEnabled(false);
			btNotGoing.setBackgroundResource(R.drawable.border_bottom);
			btNotGoing.setTextColor(Color.parseColor("#4aa2e2"));
			btGoing.setBackgroundColor(Color.parseColor("#00000000"));
			btMaybe.setBackgroundColor(Color.parseColor("#00000000"));
			btMaybe.setTextColor(Color.parseColor("#CCCCCC"));
			btGoing.setTextColor(Color.parseColor("#CCCCCC"));
			break;
		case R.id.btMayBe:
			adapter = new LikeCommentAdapter(getActivity(),
					listMaybe);
			lvAttendeeList.setAdapter(adapter);
			if (listMaybe.size() == 0) {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText("No one in this category currently");
			} else {
				tvStatus.setVisibility(View.INVISIBLE);
				tvStatus.setText("");
			}
			btGoing.setEnabled(true);
			btNotGoing.setEnabled(true);
			btMaybe.setEnabled(false);
			btMaybe.setBackgroundResource(R.drawable.border_bottom);
			btMaybe.setTextColor(Color.parseColor("#4aa2e2"));
			btNotGoing.setBackgroundColor(Color.parseColor("#00000000"));
			btGoing.setBackgroundColor(Color.parseColor("#00000000"));
			btNotGoing.setTextColor(Color.parseColor("#CCCCCC"));
			btGoing.setTextColor(Color.parseColor("#CCCCCC"));
			break;
		// Offline, a toast is shown and no popup opens; online, an analytics event carrying the
		// user's email is logged before LoadPeople runs.
		case R.id.tvWhoAllAreAttending:
			if (!conn.isConnectingToInternet())
				GenericFunctions.noInternetToast(getActivity());
			else {
				Map<String, String> dimensions = new HashMap<String, String>();
				dimensions.put("userEmail", ParseUser.getCurrentUser()
						.getEmail());
				ParseAnalytics
						.trackEventInBackground(
								"who_all_are_attending",
								dimensions);
				LoadPeople();
			}
			break;
		case R.id.tvPostedBy:
			// A userEmail of "admin" in any letter case marks an event added by an administrator,
			// which has no profile to open.
			if (eventData.getString("userEmail")
					.toLowerCase().contentEquals("admin"))
				Toast.makeText(getActivity(), "Added by admin",
						Toast.LENGTH_SHORT).show();
			else
				GenericFunctions.getUserDataFromEmail(
						getActivity(),
						eventData.getString("userEmail"),
						m_fragmentToActivitycallback);
			break;
		case R.id.ivEditEvent:
			// Flags the object for editing and hands it to the activity before Home switches to
			// the submit-events screen, which reads it from there.
			eventData.put("edit", true);
			m_fragmentToActivitycallback.setEventDetails(eventData);
			((Home) getActivity())
					.displayView(Fragments.SUBMIT_EVENTS.getValue());
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Offline, the user's click has already toggled the box, but nothing is saved.
		if (!conn.isConnectingToInternet())
			GenericFunctions.noInternetToast(getActivity());
		else {
			switch (buttonView.getId()) {
			case R.id.cbGoing:
				// Setting the box to its current state does not fire the listener again, while
				// clearing the other two boxes fires it with false, which only clears them.
				cbGoing.setChecked(isChecked);
				// Only checking a box saves an answer; unchecking one sends nothing, so the stored
				// status stays as it was.
				if (isChecked) {
					cbNotGoing.setChecked(false);
					cbMaybe.setChecked(false);
					updateStatus("Going");
				}
				break;
			case R.id.cbNotGoing:
				cbNotGoing.setChecked(isChecked);
				if (isChecked) {
					cbGoing.setChecked(false);
					cbMaybe.setChecked(false);
					updateStatus("NotGoing");
				}
				break;
			case R.id.cbMaybe:
				cbMaybe.setChecked(isChecked);
				if (isChecked) {
					cbGoing.setChecked(false);
					cbNotGoing.setChecked(false);
					updateStatus("Maybe");
				}
				break;
			}
		}
	}

	/**
	 * Finds this user's row for the event; none creates a new eventStatus row with name, email,
	 * status and, if the user has a photo, its URL; otherwise the first row found gets the new
	 * status and picture URL. Saves run in the background with no result callback.
	 */
	private void updateStatus(final String status) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("eventStatus");
		query.whereEqualTo("eventId", eventData.getObjectId());
		query.whereEqualTo("eventType", "events");
		query.whereEqualTo("userEmail", ParseUser.getCurrentUser()
				.getEmail());
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					if (objects.size() == 0) {
						final ParseObject statusObject = new ParseObject(
								"eventStatus");
						statusObject.put("eventId",
								eventData.getObjectId());
						statusObject.put("eventType",
								"events");
						statusObject.put("userName", ParseUser
								.getCurrentUser().get("name"));
						statusObject.put("userEmail", ParseUser
								.getCurrentUser().getEmail());
						statusObject.put("status", status);
						ParseFile file = (ParseFile) ParseUser
								.getCurrentUser().get("photo");
						if (file != null)
							statusObject.put("userPicUrl",
									file.getUrl());
						statusObject.saveInBackground();
					} else {
						ParseObject statusObject = objects.get(0);
						statusObject.put("status", status);
						ParseFile file = (ParseFile) ParseUser
								.getCurrentUser().get("photo");
						if (file != null)
							statusObject.put("userPicUrl",
									file.getUrl());
						statusObject.saveInBackground();
					}
				} else {
					Log.e("Error", e.getMessage().toString());
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast to FragmentToActivityCommunicator fails fast when attached to an activity
			// that does not implement it, with a message naming that activity.
			m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment to Activity Communicator");
		}

		// Storing this in slot 17 is what lets the activity deliver the event through
		// sendEventDetails when onCreateView asks with index 17.
		try {
			((Home) getActivity()).m_callback[17] = this;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Activity to fragment Communicator");
		}
	}

	@Override
	public void sendSearchParameters(String name, String batch, String country,
			String city, String company, String higherEducation, List<String> currentCity) {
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
	public void sendAchievementDetails(ParseObject details) {

	}

	@Override
	public void sendDiscussionDetails(ParseObject details) {

	}

	@Override
	public void sendEventDetails(ParseObject details) {
		// The only communicator method here that keeps its data; it must run before onCreateView
		// reads eventData.
		this.eventData = details;
	}

	@Override
	public void sendEventSearchParameters(String name, String location,
			String date, List<String> listLocations) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume so the title is set again after returning from the calendar, invite
		// or edit screens.
		getActivity().getActionBar().setTitle("Event");
	}

	/**
	 * Shows the outcome of activities started with request code 1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the SMS invite paths; email invites use 2, which has no branch
		// here, and the calendar is opened with plain startActivity, so it never reaches this
		// method.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), "Event Added to calender",
						Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "Cancelled by the user",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						"Failed to add event to the calender",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Set once a failed picture has been asked for again; a second failure gives up. */
	boolean pictureRetried = false;

	/**
	 * Kept in a field because Picasso holds a Target only weakly; an inline target could be
	 * collected before the image arrives.
	 */
	private Target mTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable arg0) {
			Log.e("On Bitmap loaded", "prepare loaded");
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
			try {
				Log.e("On Bitmap loaded", "loaded");
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				// Scales to the screen width: the height is the width times the bitmap's
				// height-to-width ratio.
				float maxWidth = display.getWidth();
				float axis = (float) bitmap.getHeight() / bitmap.getWidth();
				float maxHeight = maxWidth * axis;

				// Fit to the screen width; tall images are capped at a square
				float currentWidth, currentHeight;
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ivEvents
						.getLayoutParams();
				// With a 1080-pixel screen, a 600x900 bitmap gives ratio 1.5 and height 1620, so
				// it becomes 720 wide by 1080 tall; an 800x400 bitmap gives ratio 0.5 and becomes
				// 1080 by 540.
				if (maxHeight > maxWidth) {
					currentHeight = maxWidth;
					currentWidth = maxWidth / axis;
				} else {
					currentHeight = maxHeight;
					currentWidth = maxWidth;
				}
				layoutParams.height = (int) currentHeight;
				layoutParams.width = (int) currentWidth;
				ivEvents.setLayoutParams(layoutParams);
				ivEvents.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onBitmapFailed(Drawable arg0) {
			// On a first failure the same picture is requested once more, decoded to 400x400, into
			// this same Target. Without a picture, or when that fails too, the image area collapses
			// as in LoadData.
			final ParseFile fileObject = (ParseFile) eventData.get("picture");
			// The retry only happens while pictureRetried is false, and that flag is never
			// cleared, so one fragment instance retries the picture at most once.
			if (fileObject != null && !pictureRetried) {
				pictureRetried = true;
				Picasso.with(getActivity()).load(fileObject.getUrl())
						.resize(400, 400).into(mTarget);
			} else {
				ivEvents.getLayoutParams().height = 0;
				ivEvents.setBackgroundColor(Color.parseColor("#cccccc"));
			}
		}
	};

	@Override
	public void onScrollChanged(int deltaY) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent() {
	}
}
