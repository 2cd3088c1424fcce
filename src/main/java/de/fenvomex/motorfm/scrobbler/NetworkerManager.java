/*
 * Both launch methods start a new plain thread each time they are called. The authenticator reads
 * the credentials, asks for a mobile session, and records the key and the authenticated flag; on
 * success it sends the queue at once. A scrobbler run repeatedly takes up to 50 queued tracks,
 * posts them with the session key and removes them after an HTTP 200. Every request goes through
 * post, which adds api_key, the signature and the format.
 */
package de.fenvomex.motorfm.scrobbler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import de.fenvomex.motorfm.scrobbler.util.ScrobblesDatabase;
import de.fenvomex.motorfm.scrobbler.util.Track;
import de.fenvomex.pro.net.CustomerRegisterAsyncTask;

/**
 * Talks to the scrobbling service (Last.fm API 2.0) in background threads. The authenticator
 * turns the stored user name and password into a session key; the scrobblers send the queued
 * tracks of the scrobbles database with that key. Results are kept in MOTORFM_PRO_PREFS:
 * "lastfm_session" and "authenticated".
 */
public class NetworkerManager {

	private static final String TAG = "NetworkerManager";

	static final String API_URL = "https://ws.audioscrobbler.com/2.0/";
	static final String API_KEY = "motorfm-api-key";
	static final String API_SECRET = "motorfm-api-secret";

	/** Tracks per track.scrobble request; the service takes at most 50. */
	private static final int SCROBBLE_BATCH = 50;

	private static final String PREFS_NAME = "MOTORFM_PRO_PREFS";

	/** Keeps two scrobbler runs from sending the same queue at once. */
	private static final Object SEND_LOCK = new Object();

	private final Context mContext;
	private final ScrobblesDatabase mDb;

	public NetworkerManager(Context context, ScrobblesDatabase db) {
		mContext = context.getApplicationContext();
		mDb = db;
	}

	/**
	 * Logs in to napp with the stored credentials in a background thread, stores whether it
	 * worked and, if it did, sends napp's queue.
	 */
	public void launchAuthenticator(final NetApp napp) {
		new Thread("authenticator-" + napp) {
			@Override
			public void run() {
				authenticate(napp);
			}
		}.start();
	}

	/**
	 * Sends the queued scrobbles to every service in a background thread, if logged in.
	 */
	public void launchAllScrobblers() {
		new Thread("scrobblers") {
			@Override
			public void run() {
				SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// The flag from the last authenticate run decides; a stored session key alone is
				// not enough.
				if (!prefs.getBoolean("authenticated", false)) {
					return;
				}
				for (NetApp napp : NetApp.values()) {
					scrobble(napp, prefs.getString("lastfm_session", ""));
				}
			}
		}.start();
	}

	private void authenticate(NetApp napp) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String user = prefs.getString("lastfm_user", "");
		String password = prefs.getString("lastfm_password", "");

		String session = null;
		// Empty credentials skip the request and store authenticated=false, so clearing them in
		// the dialog logs out on the next run.
		if (user.length() > 0 && password.length() > 0) {
			Map<String, String> params = new TreeMap<String, String>();
			params.put("method", "auth.getMobileSession");
			params.put("username", user);
			params.put("password", password);
			try {
				String answer = post(params);
				if (answer != null) {
					// An answer without session.key throws JSONException and counts as a failed
					// login.
					session = new JSONObject(answer).getJSONObject("session").getString("key");
				}
			} catch (IOException e) {
				Log.w(TAG, "authentication failed", e);
			} catch (JSONException e) {
				Log.w(TAG, "authentication failed", e);
			}
		}

		// A failed login keeps the old session string stored and changes only the flag, which the
		// scrobblers check first.
		SharedPreferences.Editor editor = prefs.edit();
		if (session != null) {
			editor.putString("lastfm_session", session);
			editor.putBoolean("authenticated", true);
		} else {
			editor.putBoolean("authenticated", false);
		}
		editor.commit();
		if (session != null) {
			// what was queued while logged out (or during the login) goes out now
			scrobble(napp, session);
		}
	}

	/**
	 * Sends napp's queue in batches; a sent batch leaves the queue, and the first failure ends the
	 * run with the rest still queued.
	 */
	private void scrobble(NetApp napp, String session) {
		// The lock is static, so runs from different instances also wait for each other; a run
		// that has waited finds the queue already emptied and returns.
		synchronized (SEND_LOCK) {
			try {
				while (true) {
					// With 120 queued tracks the loop sends 50, 50 and 20, and ends on the empty
					// fourth fetch.
					List<Track> tracks = mDb.fetchScrobbles(napp, SCROBBLE_BATCH);
					if (tracks.isEmpty()) {
						return;
					}
					Map<String, String> params = new TreeMap<String, String>();
					params.put("method", "track.scrobble");
					// Two tracks give artist[0], track[0], timestamp[0], artist[1], track[1],
					// timestamp[1].
					for (int i = 0; i < tracks.size(); i++) {
						Track t = tracks.get(i);
						params.put("artist[" + i + "]", t.getArtist());
						params.put("track[" + i + "]", t.getTrack());
						params.put("timestamp[" + i + "]", String.valueOf(t.getWhen()));
					}
					params.put("sk", session);
					// Only the HTTP status is checked; a non-200 answer ends the run and leaves
					// this batch queued for the next run.
					if (post(params) == null) {
						return;
					}
					// The delete comes after the post, so a batch sent just before the process
					// dies is sent again on the next run.
					mDb.deleteScrobbles(napp, tracks);
				}
			} catch (IOException e) {
				Log.w(TAG, "scrobbling failed", e);
			} catch (RuntimeException e) {
				// e.g. the database was closed meanwhile; the queue stays as it is
				Log.w(TAG, "scrobbling failed", e);
			}
		}
	}

	/**
	 * POSTs the given method parameters with api_key, api_sig and format=json. Returns the answer
	 * for status 200, null for any other status.
	 */
	private String post(Map<String, String> methodParams) throws IOException {
		// A copy, so the caller's map is left as it was; the TreeMap keeps the keys sorted for
		// sign.
		TreeMap<String, String> params = new TreeMap<String, String>(methodParams);
		params.put("api_key", API_KEY);
		// api_key is added before signing and format after it, so format is sent but is not part
		// of the signed string.
		params.put("api_sig", sign(params));
		params.put("format", "json");

		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(e.getKey(), "UTF-8"));
			body.append('=');
			body.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		String answer = CustomerRegisterAsyncTask.post(API_URL, body.toString());
		if (answer == null) {
			Log.w(TAG, "no answer for " + methodParams.get("method"));
		}
		return answer;
	}

	/**
	 * api_sig: md5 of every parameter (name and value, sorted by name) followed by the secret.
	 */
	private static String sign(TreeMap<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		sb.append(API_SECRET);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so -1 becomes ff; 16 bytes give 32
				// lower-case hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
