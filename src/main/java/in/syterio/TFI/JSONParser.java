package in.syterio.TFI;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * Fetches a URL and parses its body as a JSON object.
 */
public class JSONParser {

	/**
	 * GETs url, which already carries its query; params are the same values as sent in it.
	 * Returns null when the request or the parse fails.
	 */
	public JSONObject getJSONFromUrlGet(String url, List<NameValuePair> params) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
