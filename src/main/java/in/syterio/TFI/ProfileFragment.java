/*
 * Shows and edits the signed-in Parse user's profile by copying stored fields into form views and
 * writing them back on save. onCreateView builds the view once and fills two spinners whose
 * adapters put a placeholder first. It then calls LoadProfile to fill the form. A new picture
 * comes from the gallery, the camera or LinkedIn. Gallery and camera pictures pass through a crop
 * activity that writes a fixed file, and imageChanged carries the choice to the save. Spinner
 * choices land in the industry and status fields through onItemSelected, while onClick reads the
 * text views just before SaveProfile. SaveProfile uploads the picture if needed, saves the user,
 * updates the city and company suggestion counts, and returns to the home screen without waiting.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.syterio.TFI.util.CropingOption;
import in.syterio.TFI.util.CropingOptionAdapter;
import in.syterio.TFI.util.GenericFunctions;
import in.syterio.TFI.util.NothingSelectedSpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ProfileFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	/**
	 * Kept between onCreateView calls so that the inflated view and every binding below are made
	 * only once per fragment instance.
	 */
	View rootView;
	/**
	 * Crop destination, fixed as temp.jpg in external storage; the camera branch in onClick writes
	 * to the same path.
	 */
	private File outPutFile = null;
	String email = null;
	/**
	 * Text values are filled from the views in onClick, and industry and status are filled from
	 * onItemSelected. SaveProfile skips a null value. An empty text box gives an empty string
	 * rather than null, so it is still written.
	 */
	String contact = null, city = null, company = null, country = null,
			industry = null, university = null, status = null;
	/**
	 * Written to the user on every save, in both branches of SaveProfile.
	 */
	int wayToConnect = 0;

	AutoCompleteTextView atvUserProfileCurentCity, atvUserProfileCompany,
			atvUserProfileCountry;
	EditText etUserProfileContact, etUserProfileUniversity;
	TextView tvUpdateViaLinkedin, tvUserProfileName, tvUserProfileEmail,
			tvUserProfileBatch;
	ConnectionDetector conDet;
	ImageView ivUserProfileImage;
	Button saveProfile;
	Button btSaveProfile;
	Spinner spIndustry, spStatus;
	HashMap<String, String> user;
	ProgressDialog pDialog;
	JSONObject jobj;
	Bitmap bitmap;
	/**
	 * Set by a finished crop or a LinkedIn picture, and cleared in onClick when the view has no
	 * drawable; decides whether SaveProfile uploads a bitmap.
	 */
	Boolean imageChanged = false;
	Boolean imageRemoved = false;
	Drawable drawable;
	InputStream is;
	private Uri mImageCaptureUri;
	String filePath;
	ArrayList<String> listIndustry;
	ArrayList<String> listStatus;
	ArrayAdapter<String> adapterIndustry;
	ArrayAdapter<String> adapterStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With the rootView null check, this keeps one instance across configuration changes, so
		// the fields and the inflated view survive instead of being rebuilt.
		this.setRetainInstance(true);
		if (rootView == null) // rootView is Fragment View
		{
			rootView = inflater.inflate(R.layout.user_profile, container, false);
			outPutFile = new File(Environment.getExternalStorageDirectory(),
					"temp.jpg");
			ivUserProfileImage = (ImageView) rootView
					.findViewById(R.id.civUserProfileImage);
			etUserProfileContact = (EditText) rootView
					.findViewById(R.id.tvUserProfileContact);
			etUserProfileUniversity = (EditText) rootView
					.findViewById(R.id.etUserProfileUniversity);
			atvUserProfileCurentCity = (AutoCompleteTextView) rootView
					.findViewById(R.id.atvUserProfileCurentCity);
			atvUserProfileCompany = (AutoCompleteTextView) rootView
					.findViewById(R.id.atvUserProfileOrganization);
			atvUserProfileCountry = (AutoCompleteTextView) rootView
					.findViewById(R.id.atvUserProfileCountry);
			conDet = new ConnectionDetector(getActivity());
			tvUserProfileName = (TextView) rootView
					.findViewById(R.id.tvUserProfileName);
			tvUserProfileEmail = (TextView) rootView
					.findViewById(R.id.tvUserProfileEmail);
			tvUserProfileBatch = (TextView) rootView
					.findViewById(R.id.tvUserProfileBatch);
			tvUpdateViaLinkedin = (TextView) rootView
					.findViewById(R.id.tvUserUpdateViaLinkedin);
			saveProfile = (Button) rootView.findViewById(R.id.btSaveProfile);
			spIndustry = (Spinner) rootView.findViewById(R.id.spIndustry);
			// Order matters: LoadProfile turns a stored name into a position with indexOf, and
			// onItemSelected turns a position back into a name through this list's adapter.
			listIndustry = new ArrayList<String>();
			listIndustry.add("Accounting");
			listIndustry.add("Agriculture");
			listIndustry.add("Architecture");
			listIndustry.add("Aviation");
			listIndustry.add("Banking");
			listIndustry.add("Business Trading");
			listIndustry.add("Business Manufacturing");
			listIndustry.add("Business Import/Export");
			listIndustry.add("Business Services");
			listIndustry.add("Business Retail");
			listIndustry.add("Consulting");
			listIndustry.add("Education");
			listIndustry.add("Engineering");
			listIndustry.add("Entertainment");
			listIndustry.add("Fashion");
			listIndustry.add("Finance");
			listIndustry.add("Homemaker");
			listIndustry.add("Hospitality");
			listIndustry.add("I.T");
			listIndustry.add("Law");
			listIndustry.add("Media");
			listIndustry.add("Merchant Navy");
			listIndustry.add("Other");
			listIndustry.add("Politics");
			listIndustry.add("Retired");
			listIndustry.add("Scientist");
			listIndustry.add("Service-Govt.,Pvt");
			listIndustry.add("Social Work");
			listIndustry.add("Sports");
			listIndustry.add("Student");
			listIndustry.add("Travel and Tourism");

			adapterIndustry = new ArrayAdapter<String>(this.getActivity(),
					android.R.layout.simple_spinner_item,listIndustry);
			// The wrapper shows the placeholder at position 0. LoadProfile's +1 and
			// onItemSelected's position-0 check both depend on that offset.
			spIndustry
					.setAdapter(new NothingSelectedSpinnerAdapter(
							adapterIndustry, android.R.layout.simple_spinner_item,
							getActivity(), "Select Industry", "Industry"));
			spIndustry.setOnItemSelectedListener(this);

			spStatus = (Spinner) rootView.findViewById(R.id.spProfStatus);
			listStatus = new ArrayList<String>();
			listStatus.add("Employed Full-Time");
			listStatus.add("Employed Part-Time");
			listStatus.add("Seeking Employment");
			listStatus.add("Studying");
			listStatus.add("Taking a Break");
			adapterStatus = new ArrayAdapter<String>(this.getActivity(),
					android.R.layout.simple_spinner_item, listStatus);

			spStatus.setAdapter(new NothingSelectedSpinnerAdapter(adapterStatus,
					android.R.layout.simple_spinner_item,

					getActivity(),

					"Prof. Status",

					"Prof. Status"));
			spStatus.setOnItemSelectedListener(this);

			// Lifts StrictMode's main-thread restrictions, so disk or network work done on the UI
			// thread is not flagged or penalised.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			saveProfile.setOnClickListener(this);
			ivUserProfileImage.setOnClickListener(this);

			// Must follow the spinner adapters, because LoadProfile selects positions in them.
			LoadProfile();

			// A threshold of 1 starts suggestions after the first typed character.
			atvUserProfileCountry.setThreshold(1);
			String[] country_name = getResources().getStringArray(
					R.array.country_name);
			// Copied into an ArrayList because the array adapter filters a modifiable list.
			List<String> country_name_list = new ArrayList<String>(
					Arrays.asList(country_name));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_dropdown_item_1line,
					country_name_list);

			atvUserProfileCountry.setAdapter(adapter);

			atvUserProfileCurentCity.setThreshold(1);
			atvUserProfileCurentCity
					.setAdapter(new AutoCompleteAdapter(
							getActivity(), android.R.layout.simple_list_item_1,
							1, atvUserProfileCountry));

			atvUserProfileCompany.setThreshold(1);
			atvUserProfileCompany.setAdapter(new AutoCompleteAdapter(
					getActivity(), android.R.layout.simple_list_item_1, 2, null));
		}
		return rootView;
	}

	/**
	 * Copies each stored user field into its view only when it is non-null, so absent fields keep
	 * the layout's defaults.
	 */
	private void LoadProfile() {

		ParseUser user = ParseUser.getCurrentUser();

		if (user.getString("name") != null) {
			tvUserProfileName.setText(user.getString("name"));
		}
		if (user.getString("yearOfPassing") != null) {
			tvUserProfileBatch.setText(user.getString("yearOfPassing"));
		}
		if (user.getEmail() != null) {
			tvUserProfileEmail.setText(user.getEmail().toString());
		}
		if (user.getString("phone") != null) {
			etUserProfileContact.setText(user.getString("phone"));
		}
		if (user.getString("company") != null) {
			atvUserProfileCompany.setText(user.getString("company"));
		}
		if (user.getString("city") != null) {
			atvUserProfileCurentCity.setText(user.getString("city"));
		}
		if (user.getString("country") != null) {
			atvUserProfileCountry.setText(user.getString("country"));
		}
		// The LinkedIn option is clickable only when a token is stored; otherwise it stays hidden
		// but keeps its space.
		if (user.getString("linkedin_accesstoken") != null) {
			tvUpdateViaLinkedin.setOnClickListener(this);
			tvUpdateViaLinkedin.setVisibility(View.VISIBLE);
		} else {
			tvUpdateViaLinkedin.setVisibility(View.INVISIBLE);
		}
		if (user.getString("industry") != null) {
			// A stored "Banking" is index 4 and selects wrapper position 5. A value not in the
			// list gives -1 and selects 0, the placeholder.
			int index = listIndustry.indexOf(user.getString("industry"));
			spIndustry.setSelection(index + 1);
		}
		if (user.getString("status") != null) {
			int index = listStatus.indexOf(user.getString("status"));
			spStatus.setSelection(index + 1);
		}
		if (user.getString("higher_education") != null) {
			etUserProfileUniversity
					.setText(user.getString("higher_education"));
		}

		// The photo loads asynchronously into mTarget, which sizes the image view to the display
		// width when the bitmap arrives.
		ParseFile fileObject = (ParseFile) user.get("photo");
		if (fileObject != null) {
			Picasso.with(getActivity()).load(fileObject.getUrl())
					.into(mTarget);
		}
	}

	// Click handling for the user_profile view
	@Override
	public void onClick(View v) {
		// Handles three views: the image opens a source chooser, the LinkedIn text fetches and
		// fills data, and the save button collects the form and saves.
		switch (v.getId()) {

		case R.id.civUserProfileImage:
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());

			alertDialog.setTitle("Upload Image");
			alertDialog.setIcon(R.drawable.ic_people);

			// "Cancel" at index 2 has no case. Picking any item of setItems closes the dialog, so
			// Cancel does nothing else.
			String[] items = {"Add Image from gallery",
					"Take Image from Camera", "Cancel" };

			alertDialog.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								Intent photoPickerIntent = new Intent(
										Intent.ACTION_PICK);
								photoPickerIntent.setType("image/*");
								// Request 1: onActivityResult takes the picked URI from the result
								// and sends it to cropping.
								startActivityForResult(photoPickerIntent, 1);
								dialog.cancel();
								break;
							case 1:
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes the full picture to this file instead of
								// returning it, so mImageCaptureUri records the same file for the
								// crop that request 2 starts.
								File f = new File(
										android.os.Environment
												.getExternalStorageDirectory(),
										"temp.jpg");
								mImageCaptureUri = Uri.fromFile(f);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(f));
								startActivityForResult(intent, 2);
								break;
							}
						}
					});
			AlertDialog alert = alertDialog.create();
			alert.show();
			break;

		case R.id.tvUserUpdateViaLinkedin:
			new getLinkedinData().execute();
			break;

		case R.id.btSaveProfile:
			// Text is read only now, while spinner choices were already stored when they were
			// picked.
			email = tvUserProfileEmail.getText().toString();
			city = atvUserProfileCurentCity.getText().toString();
			contact = etUserProfileContact.getText().toString();
			company = atvUserProfileCompany.getText().toString();
			country = atvUserProfileCountry.getText().toString();
			university = etUserProfileUniversity.getText().toString();
			// A picture still loading, or one that failed to load, leaves the view empty: there is
			// then no new image to upload.
			if (ivUserProfileImage.getDrawable() == null)
				imageChanged = false;
			// The uploaded bitmap is the one currently drawn in the view, scaled for display, not
			// the crop file itself.
			if (imageChanged) {
				bitmap = ((BitmapDrawable) ivUserProfileImage.getDrawable())
						.getBitmap();
			}
			// When offline only a toast is shown, and the values read above stay in the fields.
			if (conDet.isConnectingToInternet()) {
				SaveProfile();
			} else {
				Toast.makeText(getActivity(), "No Internet connection available",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 is a gallery pick, 2 is a camera capture, 3 is a crop.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				mImageCaptureUri = data.getData();
				CropingIMG();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "User cancelled image capture",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "Sorry! Failed to capture image",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2) {
			// The camera returns no data, so cropping runs on mImageCaptureUri, which was set
			// before the camera started.
			CropingIMG();
		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			// The crop app writes to outPutFile rather than returning data, so success is judged
			// by the result and the file existing (a cancelled crop leaves an earlier file there).
			// Setting imageChanged makes the next save upload it.
			try {
				if (outPutFile.exists()) {

					imageChanged = true;
					// The crop file's path is reused on every crop, so Picasso's cached copy of it
					// must be dropped or the earlier picture would show.
					Picasso.with(getActivity()).invalidate(outPutFile);
					Picasso.with(getActivity()).load(outPutFile).fit()
							.into(ivUserProfileImage);
				} else {
					Toast.makeText(getActivity(), "Error while loading image",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Kept in a field because Picasso holds a Target only weakly; a Target that nothing else
	 * referenced could be collected before the image arrives.
	 */
	private Target mTarget = new Target() {
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			Log.e("On Bitmap loaded", "prepare loaded");
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Log.e("On Bitmap loaded", "loaded");
			try {
				// Any exception here only gets printed. One example is getActivity returning null
				// after the fragment is detached.
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				int targetWidth = display.getWidth();
				// Scale to the display width, keeping the aspect ratio
				float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
				// Example: a 1080-pixel-wide display and an 800x600 bitmap give a ratio of 0.75,
				// so the view becomes 1080x810. A 400x400 LinkedIn image becomes 1080x1080.
				float heightFloat = targetWidth * ratio;

				// The cast assumes that the image view's parent gives it margin layout params.
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ivUserProfileImage
						.getLayoutParams();
				layoutParams.height = (int) heightFloat;
				layoutParams.width = targetWidth;
				ivUserProfileImage.setLayoutParams(layoutParams);

				ivUserProfileImage.setImageBitmap(bitmap);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			Log.e("On Bitmap loaded", "loaded failed");
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "path" and read back in onActivityCreated. If the key is missing, the value
		// read back is "".
		outState.putString("path", filePath);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("path", "");
		}
	}

	/**
	 * Starts every save in the background and then leaves the screen. It reads the fields filled
	 * by onClick and onItemSelected.
	 */
	private void SaveProfile() {
		final ParseUser user = ParseUser.getCurrentUser();
		// Still valid when a save fails after this screen has been left.
		final Context context = getActivity().getApplicationContext();

		// Both branches add 1 before the user save and 1 when it finishes. Success or failure, the
		// count reaches 2 only after the user save completes.
		GenericFunctions.fetchProfile = 0;
		if (imageChanged) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] data = stream.toByteArray();

			final ParseFile file = new ParseFile("dp.jpg", data);
			Log.e("Hello", "Profile saved");
			// The user is put and saved only from this callback, after the picture upload
			// finishes, so the new photo goes out with the rest of the fields.
			file.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					GenericFunctions.fetchProfile++;
					user.put("photo", file);
					// After onClick the text values are non-null. Only industry and status can
					// still be null here, when their spinners were never set.
					if (company != null) {
						user.put("company", company);
					}
					if (contact != null) {
						user.put("phone", contact);
					}
					if (city != null) {
						user.put("city", city);
					}
					if (country != null) {
						user.put("country", country);
					}
					if (industry != null) {
						user.put("industry", industry);
					}
					if(status != null) {
						user.put("status", status);
					}
					
					if (university != null) {
						user.put("higher_education", university);
					}
					user.put("wayToConnect", wayToConnect);
					user.put("boolean", "Home");
					user.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							
							if (e != null)
								Toast.makeText(context, "Your profile could not be saved. Please try again.",
										Toast.LENGTH_LONG).show();
							else
								Log.e("save", "save successful");
							GenericFunctions.fetchProfile++;
						}
					});
				}
			});
		} else {

			// With no new picture, the first count step happens at once and the user is saved
			// straight away.
			GenericFunctions.fetchProfile++;
			if (company != null) {
				user.put("company", company);
			}
			if (contact != null) {
				user.put("phone", contact);
			}
			if (city != null) {
				user.put("city", city);
			}
			if (country != null) {
				user.put("country", country);
			}
			if (industry != null) {
				user.put("industry", industry);
			}
			user.put("wayToConnect", wayToConnect);
			user.put("boolean", "Home");
			
			if (university != null) {
				user.put("higher_education", university);
			}
			if (status != null) {
				user.put("status", status);
			}
			

			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					
					if (e != null)
						Toast.makeText(context, "Your profile could not be saved. Please try again.",
								Toast.LENGTH_LONG).show();
					else
						Log.e("save", "save successful");
					GenericFunctions.fetchProfile++;
				}
			});
		}

		// Runs alongside the user save, with no ordering between them. Each save counts its city
		// again, even when the city is unchanged.
		if (city != null) {
			ParseQuery<ParseObject> query = ParseQuery
					.getQuery("autocomplete_city");
			query.whereEqualTo("city", city);
			// A city with no matching row gets a new row with number 0. Otherwise the first match
			// is raised by one, so a second save of the same city makes it 1, and its country is
			// refreshed.
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					// Query failed
					if (objects == null) {
						// objects is null only when the query failed; the error e is not read any
						// further.
						return;
					}
					if (objects.size() == 0) {
						ParseObject cityObj = new ParseObject(
								"autocomplete_city");
						cityObj.put("number", 0);
						cityObj.put("city", city);
						if (country != null) {
							cityObj.put("country", country);
						}
						cityObj.saveInBackground();
					} else {
						ParseObject cityObj = objects.get(0);
						cityObj.increment("number");
						if (country != null) {
							cityObj.put("country", country);
						}
						cityObj.saveInBackground();
					}
				}
			});
		}

		// Same counting as for cities, keyed by company name and with no country stored.
		if (company != null) {
			ParseQuery<ParseObject> query = ParseQuery
					.getQuery("autocomplete_company");
			query.whereEqualTo("company", company);
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					// Query failed
					if (objects == null) {
						return;
					}
					if (objects.size() == 0) {
						ParseObject companyObj = new ParseObject(
								"autocomplete_company");
						companyObj.put("number", 0);
						companyObj.put("company", company);
						companyObj.saveInBackground();
					} else {
						ParseObject companyObj = objects.get(0);
						companyObj.increment("number");
						companyObj.saveInBackground();
					}
				}
			});
		}

		// Navigation happens right away, while the uploads and saves above still run in the
		// background; a failed user save is told afterwards in a toast.
		Toast.makeText(getActivity(), "Saving User Profile!",
				Toast.LENGTH_SHORT).show();
		((Home) getActivity()).displayView(Fragments.HOME.getValue());

	}

	/**
	 * Fetches the user's LinkedIn profile and fills the picture, phone, city, country and company.
	 * A non-cancellable progress dialog stays up for the whole fetch.
	 */
	private class getLinkedinData extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Fetching data from LinkedIn profile.");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {

			JSONParser parser = new JSONParser();
			// The stored token goes both into the query string and into params, which are passed
			// to the parser with the URL.
			String accessToken = ParseUser.getCurrentUser().getString(
					"linkedin_accesstoken");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("oauth2_access_token",
					accessToken));
			// The response goes into the shared jobj field, which onPostExecute reads on the UI
			// thread; a failed request leaves it null.
			jobj = parser
					.getJSONFromUrlGet(
							getString(R.string.linkedin_api_url) + "people/~:"
									+ "(id,public-profile-url,picture-urls::(original),"
									+ "location:(name,country),phone-numbers,"
									+ "three-current-positions:(title,company:(name)))"
									+ "?oauth2_access_token=" + accessToken
									+ "&format=json", params);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Each profile section is read in its own try, so a missing key skips only that
			// section. A failed request (no JSON at all) fills nothing.
			pDialog.dismiss();
			if (jobj == null)
				return;
			try {
				// The first original-size picture URL is used. imageChanged makes the next save
				// upload whatever mTarget draws after the 400x400 resize.
				String url = jobj.getJSONObject("pictureUrls")
						.getJSONArray("values").get(0).toString();
				if (url != null) {
					imageRemoved = false;
					imageChanged = true;
					Picasso.with(getActivity()).load(url).resize(400, 400)
							.into(mTarget);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject temp = jobj.getJSONObject("phoneNumbers");
				String total = temp.getString("_total");
				// Only the first listed number fills the contact box, and only when LinkedIn
				// reports at least one.
				if (Integer.parseInt(total) > 0) {
					String phoneNumber = temp.getJSONArray("values")
							.getJSONObject(0).getString("phoneNumber");
					etUserProfileContact.setText(phoneNumber);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String name = jobj.getJSONObject("location").getString("name");
				// For "Mumbai, India" this gives city "Mumbai" and country "India". A single-part
				// name sets only the city, and any third part is ignored.
				String[] locationArray = name.split(", ");
				if (locationArray.length > 0) {
					String city = name.split(", ")[0];
					atvUserProfileCurentCity.setText(city);
				}
				if (locationArray.length > 1) {
					String country = name.split(", ")[1];
					atvUserProfileCountry.setText(country);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				JSONObject temp = jobj.getJSONObject("threeCurrentPositions");
				String total = temp.getString("_total");
				// The company of the first current position fills the company box.
				if (Integer.parseInt(total) > 0) {
					String name = temp.getJSONArray("values").getJSONObject(0)
							.getJSONObject("company").getString("name");
					atvUserProfileCompany.setText(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, because the title belongs to the host activity and changes when
		// other screens are shown.
		getActivity().getActionBar().setTitle("User Profile");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the "nothing selected" placeholder
		if (position == 0) {
		} else {
			switch (parent.getId()) {
			case R.id.spIndustry:
				// The wrapper's item id for the position serves as the index into the plain
				// adapter. Picking the placeholder leaves any earlier choice in the field.
				industry = adapterIndustry.getItem((int) parent
						.getItemIdAtPosition(position));
				Log.e("Industry", industry);
				break;

			case R.id.spProfStatus:
				status = adapterStatus.getItem((int) parent
						.getItemIdAtPosition(position));
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Looks up apps that handle the crop action and sends the picture at mImageCaptureUri to one
	 * of them, asking for a 512x512 square written to outPutFile. The result comes back as request
	 * 3. With no such app only a toast shows, and the current picture is left as it is.
	 */
	private void CropingIMG() {
		final ArrayList<CropingOption> cropOptions = new ArrayList<CropingOption>();

		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		final List<ResolveInfo> list = getActivity().getPackageManager()
				.queryIntentActivities(intent, 0);

		final int size = list.size();

		if (size == 0) {
			Toast.makeText(getActivity(), "Cann't find image croping app",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			intent.setData(mImageCaptureUri);

			intent.putExtra("outputX", 512);
			intent.putExtra("outputY", 512);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutFile));

			if (size == 1) {
				// Copied so that the base intent keeps no component.
				final Intent i = new Intent(intent);
				final ResolveInfo res = list.get(0);
				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));

				startActivityForResult(i, 3);
			} else {
				// One option per crop app. Each option carries its own copy of the base intent,
				// tied to that app's component.
				for (final ResolveInfo res : list) {
					final CropingOption co = new CropingOption();
					co.title = getActivity().getPackageManager()
							.getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon = getActivity().getPackageManager()
							.getApplicationIcon(res.activityInfo.applicationInfo);
					co.appIntent = new Intent(intent);
					co.appIntent.setComponent(new ComponentName(
							res.activityInfo.packageName, res.activityInfo.name));
					cropOptions.add(co);
				}

				final CropingOptionAdapter adapter = new CropingOptionAdapter(
						getActivity().getApplicationContext(), cropOptions);

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Choose Cropping App");
				builder.setCancelable(false);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								startActivityForResult(
										cropOptions.get(item).appIntent, 3);
							}
						});

				// On cancel, deletes the source image through the content resolver and clears the
				// URI, so later code does not see it.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (mImageCaptureUri != null) {
							getActivity().getContentResolver().delete(
									mImageCaptureUri, null, null);
							mImageCaptureUri = null;
						}
					}
				});

				final AlertDialog alert = builder.create();

				alert.show();
			}
		}
	}
}
