/*
 * Collects the signed-in user's profile and saves it to the Parse backend, then moves on to the
 * home screen. onCreate fills name, batch, email and university from the current ParseUser. When
 * online and the intent's "Skip" extra is "0", it runs getLinkedinData, which prefills phone,
 * city, country, company and the picture through mTarget. A gallery pick or camera shot goes
 * through CropingIMG, and a finished crop in outPutFile is shown in the image view. The save
 * button copies the views into the instance strings, and SaveProfile writes them to the user,
 * updates the city and company counters and opens Home.
 */
package in.syterio.TFI.beforeHome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import in.syterio.TFI.AutoCompleteAdapter;
import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Home;
import in.syterio.TFI.JSONParser;
import in.syterio.TFI.R;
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

/**
 * The activity is its own click and spinner listener, so onClick and onItemSelected both branch on
 * the id of the view that fired.
 */
public class UserProfile extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	AutoCompleteTextView atvUserProfileCurentCity, atvUserProfileCompany,
			atvUserProfileCountry;
	EditText etUserProfileContact, etUserProfileUniversity;
	Spinner spIndustry, spStatus;
	ArrayList<String> listIndustry, listStatus;
	ArrayAdapter<String> adapterIndustry, adapterStatus;
	Button btSaveProfile;
	// One-time variables
	ImageView ivUserProfileImage;
	/**
	 * filePath is only kept across instance state under the key "path".
	 */
	String filePath;
	TextView tvUpdateViaLinkedin, tvName, tvBatch, tvEmail;
	Button saveProfile;
	/**
	 * doInBackground writes this on the worker thread and onPostExecute reads it; onPostExecute
	 * treats null as a failed request.
	 */
	JSONObject jobj;
	ConnectionDetector conDet;
	ProgressDialog pDialog;
	Drawable drawable;

	/**
	 * Holds the crop source: the gallery pick's URI, or the file URI handed to the camera before
	 * capture. Cancelling the crop chooser deletes it and sets it to null.
	 */
	private Uri mImageCaptureUri;
	HashMap<String, String> user;
	Bitmap bitmap;
	int check = 0;
	// Data to be send
	Boolean imageChanged = false;
	/**
	 * The save click fills contact, city, company, country and university from the views, with
	 * blank text as "", so SaveProfile's null checks let them through. industry and status stay
	 * null until a spinner row other than position 0 is chosen.
	 */
	String email = null;
	String contact = null;
	String city = null;
	String company = null;
	String country = null;
	String industry = null;
	String university = null;
	String status = null;
	/**
	 * Written to the user as it stands; no code here changes it from 0.
	 */
	int wayToConnect = 0;
	/**
	 * The crop writes here, and this is the same external-storage temp.jpg the camera writes to,
	 * so cropping a camera shot overwrites its source.
	 */
	private File outPutFile = null;
	InputStream is;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lifts StrictMode's thread checks for the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.user_profile);

		outPutFile = new File(Environment.getExternalStorageDirectory(),
				"temp.jpg");
		ivUserProfileImage = (ImageView) findViewById(R.id.civUserProfileImage);
		etUserProfileContact = (EditText) findViewById(R.id.tvUserProfileContact);
		etUserProfileUniversity = (EditText) findViewById(R.id.etUserProfileUniversity);
		atvUserProfileCurentCity = (AutoCompleteTextView) findViewById(R.id.atvUserProfileCurentCity);
		atvUserProfileCompany = (AutoCompleteTextView) findViewById(R.id.atvUserProfileOrganization);
		atvUserProfileCountry = (AutoCompleteTextView) findViewById(R.id.atvUserProfileCountry);

		// Spinners
		spIndustry = (Spinner) findViewById(R.id.spIndustry);
		spIndustry = (Spinner) findViewById(R.id.spIndustry);
		// onItemSelected reads names from this list through adapterIndustry, so the order here
		// decides what each row saves.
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

		adapterIndustry = new ArrayAdapter<String>(UserProfile.this,
				android.R.layout.simple_spinner_item, listIndustry);
		// onItemSelected ignores position 0, so industry stays null until another row is picked.
		spIndustry.setAdapter(new NothingSelectedSpinnerAdapter(adapterIndustry,
				android.R.layout.simple_spinner_item, UserProfile.this, "Select Industry", "Industry"));
		spIndustry.setOnItemSelectedListener(this);

		spStatus = (Spinner) findViewById(R.id.spProfStatus);
		listStatus = new ArrayList<String>();
		listStatus.add("Employed Full-Time");
		listStatus.add("Employed Part-Time");
		listStatus.add("Seeking Employment");
		listStatus.add("Studying");
		listStatus.add("Taking a Break");

		adapterStatus = new ArrayAdapter<String>(UserProfile.this,
				android.R.layout.simple_spinner_item, listStatus);
		spStatus.setAdapter(new NothingSelectedSpinnerAdapter(adapterStatus, android.R.layout.simple_spinner_item,
				UserProfile.this, "Prof. Status", "Prof. Status"));
		spStatus.setOnItemSelectedListener(this);

		saveProfile = (Button) findViewById(R.id.btSaveProfile);

		conDet = new ConnectionDetector(UserProfile.this);

		saveProfile.setOnClickListener(this);
		ivUserProfileImage.setOnClickListener(this);
		ivUserProfileImage.setBackgroundColor(Color.parseColor("#CCCCCC"));
		// This local shadows the HashMap field of the same name for the rest of onCreate.
		ParseUser user = ParseUser.getCurrentUser();

		// Check existing values to avoid overwriting
		tvName = (TextView) findViewById(R.id.tvUserProfileName);
		tvBatch = (TextView) findViewById(R.id.tvUserProfileBatch);
		tvEmail = (TextView) findViewById(R.id.tvUserProfileEmail);
		tvUpdateViaLinkedin = (TextView) findViewById(R.id.tvUserUpdateViaLinkedin);
		tvUpdateViaLinkedin.setVisibility(View.INVISIBLE);
		tvName.setText(user.getString("name"));
		tvBatch.setText(user.getString("yearOfPassing"));
		tvEmail.setText(user.getString("email"));
		// A stored value is copied only when present, so the layout's text stays otherwise.
		if (user.getString("higher_education") != null) {
			etUserProfileUniversity.setText(user.getString("higher_education"));
		}
		// The launching intent must carry extras, or this line throws. Only the value "0" starts
		// the LinkedIn fetch, and a null "Skip" throws when online.
		String Skip = getIntent().getExtras().getString("Skip");
		// Fetch LinkedIn data when online and not skipped
		if (conDet.isConnectingToInternet()) {
			if (Skip.contentEquals("0")) {
				new getLinkedinData().execute();
			}
		} else {
			Toast.makeText(UserProfile.this, "No Internet connection available",
					Toast.LENGTH_SHORT).show();
		}

		// Atocompleting city and country
		atvUserProfileCountry.setThreshold(1);
		// Country suggestions come from a bundled string array and appear after one typed
		// character.
		String[] country_name = this.getResources().getStringArray(
				R.array.country_name);
		List<String> country_name_list = new ArrayList<String>(
				Arrays.asList(country_name));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, country_name_list);
		atvUserProfileCountry.setAdapter(adapter);
		atvUserProfileCurentCity.setThreshold(1);
		// The city adapter is given the country view and the company adapter null, each with its
		// own int argument.
		atvUserProfileCurentCity.setAdapter(new AutoCompleteAdapter(
				UserProfile.this, android.R.layout.simple_list_item_1, 1,
				atvUserProfileCountry));
		atvUserProfileCompany.setThreshold(1);
		atvUserProfileCompany.setAdapter(new AutoCompleteAdapter(
				UserProfile.this, android.R.layout.simple_list_item_1, 2, null));

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.civUserProfileImage:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					UserProfile.this);
			builder.setTitle("Upload Image");
			builder.setIcon(R.drawable.ic_people);
			// The item order gives the "which" values 0 to 3 used in the switch below.
			final CharSequence[] chars = { "Add Image from gallery",
					"Take Image from Camera", "Remove Image", "Cancel" };
			builder.setItems(chars, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						// Request code 1 marks a gallery pick in onActivityResult.
						startActivityForResult(photoPickerIntent, 1);
						dialog.cancel();
						break;
					}
					case 1: {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to temp.jpg, and request code 2 sends that file
						// straight to cropping.
						File f = new File(Environment
								.getExternalStorageDirectory(), "temp.jpg");
						mImageCaptureUri = Uri.fromFile(f);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(f));
						startActivityForResult(intent, 2);
						break;
					}
					case 2: {
						// Removing clears the view and the flag, so a later save leaves the stored
						// photo untouched.
						imageChanged = false;
						ivUserProfileImage.invalidate();
						ivUserProfileImage
								.setImageBitmap(null);
						break;
					}

					// "Cancel" (3) lands here; a list dialog dismisses itself after a tap.
					default:
						break;
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;

		case R.id.btSaveProfile:
			if (conDet.isConnectingToInternet()) {
				// Every view is read, so none of these fields is null after a save click.
				email = tvEmail.getText().toString();
				city = atvUserProfileCurentCity.getText().toString();
				contact = etUserProfileContact.getText().toString();
				company = atvUserProfileCompany.getText().toString();
				country = atvUserProfileCountry.getText().toString();
				university = etUserProfileUniversity.getText().toString();

				// The bitmap is taken from the view only when a new image was set. The cast relies
				// on the view holding a BitmapDrawable. A picture still loading, or one that failed
				// to load, leaves the view empty: there is then no new image to upload.
				if (ivUserProfileImage.getDrawable() == null)
					imageChanged = false;
				if (imageChanged) {
					bitmap = ((BitmapDrawable) ivUserProfileImage.getDrawable())
							.getBitmap();
				}

				SaveProfile();
			} else {
				Toast.makeText(UserProfile.this,
						"No Internet connection available", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 is a gallery pick, 2 a camera shot, 3 a finished crop.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The picked image's URI becomes the crop source.
				mImageCaptureUri = data.getData();

				CropingIMG();

			} else if (resultCode == RESULT_CANCELED) {

				Toast.makeText(this, "User cancelled image capture",
						Toast.LENGTH_SHORT).show();

			} else {
				// failed to capture image

				Toast.makeText(this, "Sorry! Failed to capture image",
						Toast.LENGTH_SHORT).show();

			}
		} else if (requestCode == 2) {
			// mImageCaptureUri already points at the camera's temp.jpg, set before the capture
			// started.
			CropingIMG();
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			// A cancelled crop leaves the camera capture or an earlier crop in outPutFile, so only
			// a finished crop is taken.
			try {
				if (outPutFile.exists()) {
					imageChanged = true;
					// Every crop reuses the same file path, and Picasso caches by path. Without
					// dropping the entry, the previous picture would be shown again.
					Picasso.with(this).invalidate(outPutFile);
					// The load is async and fit() waits for the view to be measured, so right
					// after a crop the view can still be empty.
					Picasso.with(this)
							.load(outPutFile)
							.fit()
							.into(ivUserProfileImage);

				} else {

					Toast.makeText(this, "Error while loading image",
							Toast.LENGTH_SHORT).show();

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	private void SaveProfile() {
		ParseUser user = ParseUser.getCurrentUser();
		// The toast in the save callback uses the application context, because this activity may
		// already be finished by then.
		final Context context = getApplicationContext();
		
		// fetchProfile counts finished steps from 0. The photo upload callback, or an immediate
		// step when there is no new photo, adds 1, and the user save adds 1, so it reaches 2 when
		// both are done.
		GenericFunctions.fetchProfile = 0;

		if (imageChanged) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] data = stream.toByteArray();
			final ParseFile file = new ParseFile("dp.jpg", data);
			// The callback counts its step whether or not e is set.
			file.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					GenericFunctions.fetchProfile++;
				}
			});
			// The file is put on the user before its own upload has finished.
			user.put("photo", file);
		} else {
			GenericFunctions.fetchProfile++;
		}
		if (company != null) {
			user.put("company", company);
		}
		if (contact != null) {
			user.put("phone", contact);
		}
		if(city!=null){
			user.put("city", city);
		}
		if (country != null) {
			user.put("country", country);
		}
		if (industry != null) {
			user.put("industry", industry);
		}
		if (status != null) {
			user.put("status", status);
		}
		// Every save sets the "boolean" key to the string "Home".
		user.put("wayToConnect", wayToConnect);
		user.put("boolean", "Home");
		if (university != null) {
			user.put("higher_education", university);
		}
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// This activity has finished by now. The user save also uploads a photo whose own
				// upload failed, so this tells of either failure.
				if (e != null)
					Toast.makeText(context, "Your profile could not be saved. Please try again.",
							Toast.LENGTH_LONG).show();
				GenericFunctions.fetchProfile++;
			}
		});

		// Keeps one row per city in autocomplete_city. A new city starts at number 0 and each
		// later save naming it adds 1, so a city named on three saves ends at 2.
		if(city!=null){
			ParseQuery<ParseObject> query = ParseQuery
				.getQuery("autocomplete_city");
			query.whereEqualTo("city", city);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> objects, ParseException e) {
					// Query failed
					if (objects == null) {
						return;
					}
					if (objects.size() == 0) {
						// If city does not exists
						ParseObject cityObj = new ParseObject("autocomplete_city");
						cityObj.put("number", 0); // Number of people from this
													// city
						cityObj.put("city", city);
						if (country != null) {
							cityObj.put("country", country);
						}
						cityObj.saveInBackground();
	
					} else {
						// If city exists
						ParseObject cityObj = objects.get(0);
						// Only the first matching row is updated if there are several.
						cityObj.increment("number");
						// The row's country is replaced by the latest saver's country.
						if (country != null) {
							cityObj.put("country", country);
						}
						cityObj.saveInBackground();
					}
				}
			});
		}
		
		// Same counting as for cities, in autocomplete_company, with no country.
		if(company!=null){
			ParseQuery<ParseObject> query = ParseQuery
				.getQuery("autocomplete_company");
			query.whereEqualTo("company", company);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> objects, ParseException e) {
					// Query failed
					if (objects == null) {
						return;
					}
					if (objects.size() == 0) {
						// If company does not exists
						ParseObject companyObj = new ParseObject("autocomplete_company");
						companyObj.put("number", 0); // Number of people from this
						// company
						companyObj.put("company", company);
						companyObj.saveInBackground();
	
					} else {
						// If company exists
						ParseObject companyObj = objects.get(0);
						companyObj.increment("number");
						companyObj.saveInBackground();
					}
				}
			});
		}
		// Home opens at once, while the saves and queries above go on in the background.
		Intent i = new Intent(UserProfile.this, Home.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity, then AfterFirstLogin is started in its place.
		super.onBackPressed();
		Intent i = new Intent(UserProfile.this,
				AfterFirstLogin.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", filePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filePath = savedInstanceState.getString("path");
	}

	// LinkedIn pulling of data
	private class getLinkedinData extends
			AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {
			pDialog = new ProgressDialog(UserProfile.this);
			pDialog.setMessage("Fetching data from LinkedIn profile.");
			pDialog.setIndeterminate(false);
			// It cannot be cancelled, so the screen stays blocked until onPostExecute dismisses
			// it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected Boolean doInBackground(String... args) {
			JSONParser parser = new JSONParser();
			ParseUser user = ParseUser.getCurrentUser();
			// The token was stored on the Parse user under linkedin_accesstoken.
			String accessToken = user.getString("linkedin_accesstoken");

			// Making HTTP request
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("oauth2_access_token", accessToken));
			// The field selector asks for picture URLs, location, phone numbers and current
			// positions, and onPostExecute reads each of these back.
			jobj = parser.getJSONFromUrlGet(getString(R.string.linkedin_api_url)+"people/~:(id,public-profile-url,picture-urls::(original),location:(name,country),phone-numbers,three-current-positions:(title,company:(name)))?oauth2_access_token="+accessToken+"&format=json", params);
			
			// The result travels in jobj, not in the return value.
			return false;
		}

		/**
		 * Each JSON section is read in its own try block, so a missing key skips only that field.
		 */
		protected void onPostExecute(Boolean status) {
			pDialog.dismiss();
			// A failed request (no JSON at all) fills nothing.
			if (jobj == null)
				return;
			try {
				String url = jobj.getJSONObject("pictureUrls")
						.getJSONArray("values").get(0).toString();

				if (url != null) {
					imageChanged = true;
					// The first original-size picture is loaded at 400x400 into mTarget. Keeping
					// mTarget in a field keeps it reachable while Picasso holds it weakly.
					Picasso.with(UserProfile.this)
							.load(url)
							.resize(400, 400)
							.into(mTarget);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject temp = jobj.getJSONObject("phoneNumbers");
				// _total comes back as a string and is parsed; only the first number is used.
				String total = temp.getString("_total");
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
				// The name is split on ", " into city then country. For example, "Pune, India"
				// fills "Pune" and "India", and a name without that separator fills only the city.
				String[] locationArray = name.split(", ");
				if (locationArray.length > 0) {
					String city = name.split(", ")[0];
					atvUserProfileCurentCity.setText(city);
				}
				if (locationArray.length > 1) {
					String country = name.split(", ")[1];
					atvUserProfileCountry.setText(country);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject temp = jobj.getJSONObject("threeCurrentPositions");
				String total = temp.getString("_total");
				// Only the first listed position's company is used.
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

	// Picasso target that sizes the profile image to the screen width
	private Target mTarget = new Target() {
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			Log.e("On Bitmap loaded", "prepare loaded");
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			try {
				/***
				 * setting new image to the profile picture
				 */

				Display display = UserProfile.this.getWindowManager()
						.getDefaultDisplay();
				// The width is the full display width, and the height keeps the bitmap's aspect.
				// For example, a 400x300 bitmap on a 1080-pixel screen gives ratio 0.75 and a view
				// of 1080x810.
				int targetWidth = display.getWidth();

				float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
				float heightFloat = (float) targetWidth * ratio;
				// The cast needs the parent to supply MarginLayoutParams; otherwise the catch logs
				// it and the picture is not set.
				ViewGroup.MarginLayoutParams marginParams=(ViewGroup.MarginLayoutParams)ivUserProfileImage.getLayoutParams();   
				marginParams.height=(int)heightFloat;
				marginParams.width=targetWidth;
				ivUserProfileImage.setLayoutParams(marginParams);
				
				// The save click later reads this bitmap back from the view.
				ivUserProfileImage.setImageBitmap(bitmap);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			Log.e("On Bitmap loaded", "loaded failed");
		}

	};

	/**
	 * Drop down on selecting items code
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is skipped. For other rows, the id reported by the spinner's adapter is used
		// directly as the index into the plain list adapter.
		if (position != 0) {
			switch (parent.getId()) {
			case R.id.spIndustry:
				industry = adapterIndustry.getItem((int) parent
						.getItemIdAtPosition(position));
				break;

			case R.id.spProfStatus:
				status = adapterStatus.getItem((int) parent
						.getItemIdAtPosition(position));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Cropping image functions
	 */
	private void CropingIMG() {
		final ArrayList<CropingOption> cropOptions = new ArrayList<CropingOption>();
		// Handlers for the crop action are looked up first; with none, only a toast is shown.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0);

		int size = list.size();

		if (size == 0) {
			Toast.makeText(UserProfile.this, "Cann't find image croping app",
					Toast.LENGTH_SHORT).show();

		} else {
			intent.setData(mImageCaptureUri);
			// Requests a square 512x512 result written to outPutFile.
			intent.putExtra("outputX", 512);
			intent.putExtra("outputY", 512);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(outPutFile));
			// A single handler is started directly; several are offered in a dialog showing each
			// app's label and icon.
			if (size == 1) {
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);

				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));

				startActivityForResult(i, 3);
			} else {
				for (ResolveInfo res : list) {
					final CropingOption co = new CropingOption();

					co.title = getPackageManager().getApplicationLabel(
							res.activityInfo.applicationInfo);
					co.icon = getPackageManager().getApplicationIcon(
							res.activityInfo.applicationInfo);
					// Each option gets its own copy of the intent, so setting its component leaves
					// the shared intent unchanged.
					co.appIntent = new Intent(intent);

					co.appIntent
							.setComponent(new ComponentName(
									res.activityInfo.packageName,
									res.activityInfo.name));

					cropOptions.add(co);
				}

				CropingOptionAdapter adapter = new CropingOptionAdapter(
						getApplicationContext(), cropOptions);

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						UserProfile.this);
				builder.setTitle("Choose Cropping App");
				builder.setCancelable(false);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// Request code 3 brings the crop back to onActivityResult.
								startActivityForResult(cropOptions.get(item).appIntent, 3);
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling deletes the source image through the content resolver and
						// clears its URI.
						if (mImageCaptureUri != null) {
							getContentResolver().delete(mImageCaptureUri, null,
									null);
							mImageCaptureUri = null;
						}
					}
				});

				android.app.AlertDialog alert = builder.create();

				alert.show();
			}
		}

	}
}
