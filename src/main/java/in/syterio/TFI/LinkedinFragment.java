/*
 * Runs a LinkedIn OAuth 2 authorization-code login inside a WebView and records the result on the
 * current Parse user. onCreateView builds an authorization URL with a fresh random state and loads
 * it. A WebViewClient then watches every navigation until the configured redirect URL arrives.
 * When that redirect carries the matching state and a code, PostRequestAsyncTask exchanges the
 * code for an access token, fetches the profile, and saves the token, expiry and profile URL on
 * the user. The state field links the request to its redirect, and the pd dialog is shared by page
 * loading and the exchange task.
 */
package in.syterio.TFI;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.ParseException;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.parse.ParseUser;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LinkedinFragment extends Fragment {
	/**
	 * Request Authorization URL and params
	 */
	private static final String RESPONSE_TYPE_PARAM = "response_type";
	private static final String RESPONSE_TYPE_VALUE = "code";
	private static final String CLIENT_ID_PARAM = "client_id";
	private static final String STATE_PARAM = "state";
	private static final String REDIRECT_URI_PARAM = "redirect_uri";
	private static final String QUESTION_MARK = "?";
	private static final String AMPERSAND = "&";
	private static final String EQUALS = "=";
	private static final String SECRET_KEY_PARAM = "client_secret";
	private static final String GRANT_TYPE_PARAM = "grant_type";
	private static final String GRANT_TYPE = "authorization_code";

	private static final String STATE = "E3ZYKC1T6H2yP4z";

	private WebView webView;

	/**
	 * Anti-forgery value set by getAuthorizationUrl. While it is still null, every redirect is
	 * dropped by the check in shouldOverrideUrlLoading.
	 */
	private String state;

	/**
	 * Built once and then reused, together with setRetainInstance(true), so the WebView and its
	 * loaded page survive the fragment's view being recreated.
	 */
	View rootView;
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		// Only the first call inflates the view and starts the login; later calls return the same
		// view untouched.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.linkedin_integration,
					container, false);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			webView = (WebView) rootView.findViewById(R.id.wvLinkedinIntegration);

			webView.requestFocus(View.FOCUS_DOWN);
			ConnectionDetector con = new ConnectionDetector(getActivity());
			// With no connection only a toast appears; no client is set and no URL is loaded, so
			// the WebView stays blank.
			if (!con.isConnectingToInternet()) {
				Toast.makeText(getActivity(),
						"No Internet connection available", Toast.LENGTH_SHORT)
						.show();
			} else {
				WebSettings websettings = webView.getSettings();
				websettings.setJavaScriptEnabled(true);
				// Shown before the first page loads and dismissed in onPageFinished.
				pd = ProgressDialog
						.show(getActivity(), "", "Loading", true);
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onReceivedSslError(WebView view,
							SslErrorHandler handler, SslError error) {
						// Any certificate error cancels the load instead of proceeding.
						handler.cancel();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// This runs after every page, so the null and isShowing checks stop a
						// second dismiss once the dialog is already gone.
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String authorizationUrl) {

						// Intercept the redirect carrying the authorization code
						if (authorizationUrl.startsWith(getString(R.string.linkedin_redirect))) {
							Uri uri = Uri.parse(authorizationUrl);
							String stateToken = uri.getQueryParameter(STATE_PARAM);
							// A redirect whose state is missing or differs from the one sent is
							// consumed and dropped: nothing loads and no exchange starts.
							if (stateToken == null || state == null
									|| !stateToken.equals(state)) {
								return true;
							}

							// The code comes in a query parameter named "code", the same text as
							// RESPONSE_TYPE_VALUE.
							String authorizationToken = uri
									.getQueryParameter(RESPONSE_TYPE_VALUE);
							if (authorizationToken == null) {
								// The user didn't allow authorization
								((Home) getActivity())
										.displayView(Fragments.SETTINGS
												.getValue());
								return true;
							}

							String accessTokenUrl = getString(R.string.linkedin_access_token_url);
							PostRequestAsyncTask task = new PostRequestAsyncTask();

							// The task reads its two arguments in this order: the token URL first,
							// then the form body.
							task.execute(new String[] { accessTokenUrl, getAccessTokenParams(authorizationToken) });
						} else {
							Log.e("Auth Url", authorizationUrl);

							// Every other URL is loaded in this same WebView, so navigation never
							// hands off to an external browser.
							webView.loadUrl(authorizationUrl);
						}
						// Returning true tells the WebView not to load the URL itself, including
						// the redirect, which is never displayed.
						return true;
					}

				});
				// Must run before loadUrl because it sets state, the value the redirect check
				// compares against.
				String authUrl = getAuthorizationUrl();

				Log.e("Authorisation Url", authUrl);
				webView.loadUrl(authUrl);

			}
		}
		return rootView;
	}

	/**
	 * Builds the token exchange's parameters, sent form-encoded in the POST body so that the
	 * client secret stays out of the URL; the values are concatenated without URL encoding.
	 */
	private String getAccessTokenParams(String authorizationToken) {
		return GRANT_TYPE_PARAM + EQUALS
				+ GRANT_TYPE + AMPERSAND + RESPONSE_TYPE_VALUE + EQUALS
				+ authorizationToken + AMPERSAND + CLIENT_ID_PARAM + EQUALS
				+ getString(R.string.linkedin_clientId) + AMPERSAND
				+ REDIRECT_URI_PARAM + EQUALS + getString(R.string.linkedin_redirect)
				+ AMPERSAND + SECRET_KEY_PARAM + EQUALS
				+ getString(R.string.linkedin_clientSecret);
	}

	private String getAuthorizationUrl() {
		// 130 random bits written in base 32 (5 bits per digit) give at most 26 digits from 0-9
		// and a-v. A new value is made on each build.
		state = new BigInteger(130, new SecureRandom()).toString(32);
		// Values are appended unencoded, so the string resources must already be valid inside a
		// query string.
		return getString(R.string.linkedin_authorization_url) + QUESTION_MARK + RESPONSE_TYPE_PARAM + EQUALS
				+ RESPONSE_TYPE_VALUE + AMPERSAND + CLIENT_ID_PARAM + EQUALS
				+ getString(R.string.linkedin_clientId) + AMPERSAND + STATE_PARAM
				+ EQUALS + state + AMPERSAND + REDIRECT_URI_PARAM + EQUALS
				+ getString(R.string.linkedin_redirect);
	}

	/**
	 * Performs the token exchange and profile fetch off the UI thread. A result of true returns
	 * the user to Settings.
	 */
	private class PostRequestAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Replaces pd with a new dialog; the page-loading dialog has normally been dismissed
			// by this point.
			pd = ProgressDialog.show(getActivity(), "", "Loading", true);
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// The first is the token URL, the second the form body.
			if (urls.length > 1) {
				String url = urls[0];
				HttpClient httpClient = new DefaultHttpClient();
				Log.e("httpclient:", url);
				HttpPost httpost = new HttpPost(url);

				try {
					StringEntity body = new StringEntity(urls[1], "UTF-8");
					// Form encoding in UTF-8 matches the name=value&... layout built by
					// getAccessTokenParams.
					body.setContentType("application/x-www-form-urlencoded");
					httpost.setEntity(body);

					HttpResponse response = httpClient.execute(httpost);

					if (response != null) {
						// Only HTTP 200 is parsed; any other status falls through to return false.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

							String result = EntityUtils.toString(response
									.getEntity());

							JSONObject resultJson = new JSONObject(result);

							Log.e("Result", "Access token response received");

							// A missing field defaults to 0 or null, and either default makes the
							// check below fail.
							int expiresIn = resultJson.has("expires_in") ? resultJson
									.getInt("expires_in") : 0;
							String accessToken = resultJson
									.has("access_token") ? resultJson
									.getString("access_token") : null;

							if (expiresIn > 0 && accessToken != null) {

								// Expiry is now plus expires_in seconds, stored as epoch
								// milliseconds. For example, expires_in 5184000 adds 60 days.
								Calendar calendar = Calendar.getInstance();
								calendar.add(Calendar.SECOND, expiresIn);
								long expireDate = calendar.getTimeInMillis();

								// Save the access token and its expiration date
								ParseUser user = ParseUser.getCurrentUser();

								// The token is sent both in the request URL and as a parameter.
								JSONParser jParser = new JSONParser();
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("oauth2_access_token",
										accessToken));

								JSONObject jobj = jParser
										.getJSONFromUrlGet(
												getString(R.string.linkedin_api_url) + "people/~:(id,public-profile-url,picture-urls::(original),location:(name,country),phone-numbers,three-current-positions:(title,company:(name)))?oauth2_access_token="
														+ accessToken
														+ "&format=json", params);

								// A failed profile request gives no JSON: the link is not made.
								if (jobj == null)
									return false;
								// Fields are written only after the profile loads. If
								// publicProfileUrl is absent, getString throws after three puts,
								// save is skipped, and the catch below leads to false.
								user.put("linkedin", "1");
								user.put("linkedin_expires", expireDate);
								user.put("linkedin_accesstoken", accessToken);
								user.put("linkedin_url",jobj.getString("publicProfileUrl"));

								// A blocking save is acceptable because this runs on the
								// background thread; a failure lands in the
								// com.parse.ParseException catch.
								user.save();

								return true;
							}
						}
					}
				} catch (IOException e) {
					// Every caught exception only prints its stack trace, so control reaches the
					// final return false.
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (com.parse.ParseException e) {
					e.printStackTrace();
				}
			}
			// This return is also reached when fewer than two arguments are passed.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Runs on the UI thread, so touching the dialog, toast and activity here is allowed.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// On failure the dialog closes, the user is told and stays on this screen.
			if (status) {
				((Home) getActivity()).displayView(Fragments.SETTINGS.getValue());
			} else {
				Toast.makeText(getActivity(), "LinkedIn authorisation failed. Please try again.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume so it is restored after returning from another screen.
		getActivity().getActionBar().setTitle("Linkedin Access");
	}
}
