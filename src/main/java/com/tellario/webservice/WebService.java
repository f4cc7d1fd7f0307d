package com.tellario.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.tellario.moboff.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one resource from the content server. The query is a path below the base address in
 * webservice_url, e.g. "packages/eng". Every fetch returns null on any failure: no connection, a
 * status other than 200, unreadable JSON or an image that cannot be decoded.
 */
public class WebService {

	private static final String TAG = WebService.class.getSimpleName();
	private static final int TIMEOUT = 10000; // 10 s, for connecting and for each read

	private final Context context;
	private final String query;

	public WebService(Context _context, String _query) {
		context = _context;
		query = _query;
	}

	/**
	 * The response body parsed as a JSON array, or null.
	 */
	public JSONArray GetResults() {
		String body = fetchText();
		if (body == null) {
			return null;
		}

		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			Log.d(TAG, "bad JSON array from " + query, e);
			return null;
		}
	}

	/**
	 * The response body parsed as a JSON object, or null.
	 */
	public JSONObject GetResultsObj() {
		String body = fetchText();
		if (body == null) {
			return null;
		}

		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			Log.d(TAG, "bad JSON object from " + query, e);
			return null;
		}
	}

	/**
	 * The response body decoded as an image, or null.
	 */
	public Bitmap fetchImage() {
		byte[] body = fetchBody();
		if (body == null) {
			return null;
		}

		// decodeByteArray returns null for data it cannot decode.
		Bitmap image = BitmapFactory.decodeByteArray(body, 0, body.length);
		if (image == null) {
			Log.d(TAG, "cannot decode image " + query);
		}
		return image;
	}

	/**
	 * The response body as UTF-8 text, or null.
	 */
	private String fetchText() {
		byte[] body = fetchBody();
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * The response body, or null on any failure.
	 */
	private byte[] fetchBody() {
		HttpURLConnection conn = null;
		try {
			conn = connect();
			if (conn == null) {
				return null;
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			return out.toByteArray();
		} catch (Exception e) {
			Log.d(TAG, "fetch failed: " + query, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens the request and returns the connection when the server answered 200. Otherwise the
	 * connection is closed and null returned.
	 */
	private HttpURLConnection connect() throws IOException {
		// Each path segment is percent-encoded, so names with spaces or other characters still
		// form a valid address; "/" is kept as the separator.
		URL url = new URL(context.getString(R.string.webservice_url) + Uri.encode(query, "/"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);

		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "HTTP " + code + " for " + query);
			conn.disconnect();
			return null;
		}

		return conn;
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
}
