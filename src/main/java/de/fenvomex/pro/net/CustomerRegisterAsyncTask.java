/*
 * doInBackground returns the stored id at once, or else posts the app version and SDK level to the
 * register endpoint, reads customerId from the JSON answer and stores it. The static post is the
 * single HTTP helper; ActionLoggingAsyncTask and NetworkerManager use it too.
 */
package de.fenvomex.pro.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import de.fenvomex.motorfm.MotorFMPlaylist;

/**
 * Registers this install once with the maker's backend and keeps the customer id it hands out in
 * MOTORFM_PRO_PREFS ("customer_id"). Without a stored id (first start, or the last try failed) it
 * registers; otherwise it does nothing.
 */
public class CustomerRegisterAsyncTask extends AsyncTask<Void, Void, String> {

	public static final String BACKEND_URL = "http://backend.example/motorfm/";

	/**
	 * Package-visible so that ActionLoggingAsyncTask reads the id from the same file and key.
	 */
	static final String PREFS_NAME = "MOTORFM_PRO_PREFS";
	static final String PREFS_CUSTOMER_ID = "customer_id";

	private static final String TAG = "CustomerRegister";

	private final Context mContext;

	public CustomerRegisterAsyncTask(Activity activity) {
		mContext = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(Void... params) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String customerId = prefs.getString(PREFS_CUSTOMER_ID, null);
		if (customerId != null) {
			return customerId;
		}
		try {
			String answer = post(BACKEND_URL + "register", "version=" + URLEncoder.encode(MotorFMPlaylist.APP_VERSION, "UTF-8")
					+ "&sdk=" + Build.VERSION.SDK_INT);
			// A non-200 answer leaves nothing stored, so the next run registers again.
			if (answer == null) {
				return null;
			}
			// A missing customerId key throws JSONException, which is logged and gives null.
			customerId = new JSONObject(answer).getString("customerId");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_CUSTOMER_ID, customerId);
			// commit is synchronous, so the id is stored before the task finishes.
			editor.commit();
			return customerId;
		} catch (IOException e) {
			Log.w(TAG, "registration failed", e);
		} catch (JSONException e) {
			Log.w(TAG, "registration failed", e);
		}
		return null;
	}

	/**
	 * POSTs the form to the url. Returns the answer for status 200, null otherwise.
	 */
	public static String post(String url, String form) throws IOException {
		// Encoded first because fixed-length streaming needs the byte count, which differs from
		// the character count for non-ASCII text.
		byte[] data = form.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			// Each timeout is 15 seconds and reaches the caller as an IOException.
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "status " + conn.getResponseCode() + " for " + url);
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line answer comes back joined into one line.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} finally {
			// Runs on every path, including a thrown IOException.
			conn.disconnect();
		}
	}
}
