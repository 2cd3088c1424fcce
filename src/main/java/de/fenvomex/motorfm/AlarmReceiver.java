/*
 * Handles the wake-up alarm broadcast; the marker is stored before the launch, so the playlist
 * already finds it when it opens.
 */
package de.fenvomex.motorfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Fired by the wake-up alarm. Leaves the "from_alarm" marker for MotorFMPlaylist, which starts the
 * stream when it finds it, and opens the playlist.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences.Editor prefsEdit = context.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
		prefsEdit.putString("from_alarm", "from_alarm");
		prefsEdit.commit();

		Intent playlist = new Intent(context, MotorFMPlaylist.class);
		// A receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		playlist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(playlist);
	}
}
