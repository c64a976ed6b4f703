package in.syterio.TFI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The running backend's REST API with the master key, for setting up and checking test data. */
public class Backend {

	private static JSONObject config;

	private static JSONObject config() throws Exception {
		if (config == null)
			config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/config.json")), StandardCharsets.UTF_8));
		return config;
	}

	public static JSONObject call(String method, String path, JSONObject body) {
		return send(method, path, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Uploads a file; returns it as a File field value ({"__type": "File", "name", "url"}). */
	public static JSONObject uploadFile(String name, String type, byte[] bytes) throws Exception {
		return send("POST", "/files/" + name, type, bytes).put("__type", "File");
	}

	/** A File field value naming a file the backend does not have, so loading it fails. */
	public static JSONObject missingFile() throws Exception {
		JSONObject file = uploadFile("picture.png", "image/png", new byte[] { 1 });
		String name = file.getString("name");
		return file.put("name", "gone-" + name).put("url", file.getString("url").replace(name, "gone-" + name));
	}

	private static JSONObject send(String method, String path, String type, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(config().getString("serverURL") + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("X-Parse-Application-Id", config().getString("appId"));
			c.setRequestProperty("X-Parse-Master-Key", config().getString("masterKey"));
			c.setRequestProperty("Content-Type", type);
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			String text = bytes.toString("UTF-8");
			if (status >= 400)
				throw new IllegalStateException(method + " " + path + " -> " + status + " " + text);
			return new JSONObject(text);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A unique address for one test's user. */
	public static String uniqueEmail(String tag) {
		return tag + System.nanoTime() + "@example.org";
	}

	/** Creates a user (username = email) with the given "boolean" state and extra fields; returns its objectId. */
	public static String createUser(String email, String password, String name, String state, JSONObject extra) {
		try {
			JSONObject user = extra == null ? new JSONObject() : new JSONObject(extra.toString());
			user.put("username", email).put("email", email).put("password", password).put("name", name).put("boolean", state);
			return call("POST", "/users", user).getString("objectId");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates a row of className; returns its objectId. */
	public static String create(String className, JSONObject fields) {
		try {
			return call("POST", "/classes/" + className, fields).getString("objectId");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static JSONObject get(String className, String objectId) {
		return call("GET", "/classes/" + className + "/" + objectId, null);
	}

	public static void update(String className, String objectId, JSONObject fields) {
		call("PUT", "/classes/" + className + "/" + objectId, fields);
	}

	/**
	 * Rows of className matching where (a Parse REST query), newest first. While the app's first
	 * save of a class is still adding its columns, PostgreSQL fails a query that names them (an
	 * internal error); such a query is asked again for up to two seconds.
	 */
	public static JSONArray find(String className, JSONObject where) {
		String path = "/classes/" + className + "?order=-createdAt&where=" + URLEncoder.encode(where.toString(), StandardCharsets.UTF_8);
		for (int attempt = 1;; attempt++) {
			try {
				return call("GET", path, null).getJSONArray("results");
			} catch (IllegalStateException e) {
				if (attempt == 10 || !e.getMessage().contains(" -> 500 "))
					throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Ends a session on the server, as when it expires: the app's later requests with that token fail.
	 * The app's requests still in flight end first, or one of them could put the session back into
	 * the server's session cache for a few seconds.
	 */
	public static void endSession(String sessionToken) {
		AppTestBase.waitUntil("the app's requests before the session ends", () -> !com.parse.ParseTestReset.busy());
		try {
			String id = find("_Session", new JSONObject().put("sessionToken", sessionToken)).getJSONObject(0).getString("objectId");
			call("DELETE", "/sessions/" + id, null);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
