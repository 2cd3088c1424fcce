/*
 * Runs on the AsyncTask background thread and posts each action through
 * CustomerRegisterAsyncTask.post to the action endpoint.
 */
package de.fenvomex.pro.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Sends each given action (e.g. "song::::artist::::location") to the maker's backend under the
 * customer id stored by CustomerRegisterAsyncTask. Nothing is sent while no id is stored.
 */
public class ActionLoggingAsyncTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = "ActionLogging";

	private final Context mContext;

	public ActionLoggingAsyncTask(Activity activity) {
		// Only the application context is kept, so a running task does not hold on to the
		// activity.
		mContext = activity.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... actions) {
		String customerId = mContext.getSharedPreferences(CustomerRegisterAsyncTask.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(CustomerRegisterAsyncTask.PREFS_CUSTOMER_ID, null);
		// Without an id the actions are dropped, not kept for later.
		if (customerId == null) {
			return null;
		}
		for (String action : actions) {
			// Each post has its own try, so one failure does not stop the remaining actions; a
			// non-200 answer is ignored.
			try {
				CustomerRegisterAsyncTask.post(CustomerRegisterAsyncTask.BACKEND_URL + "action", "customerId=" + URLEncoder.encode(customerId, "UTF-8")
						+ "&action=" + URLEncoder.encode(action, "UTF-8"));
			} catch (IOException e) {
				Log.w(TAG, "logging failed", e);
			}
		}
		return null;
	}
}
