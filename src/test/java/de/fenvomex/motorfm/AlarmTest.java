/*
 * Drives the wake-up alarm from the menu to playback under Robolectric. The set-alarm item opens a
 * time picker, and the confirmed time becomes an RTC_WAKEUP alarm. Firing that alarm after the
 * screen has finished writes a "from_alarm" mark into the "MOTORFM_PRO_PREFS" preferences and
 * starts MotorFMPlaylist. The started screen, built from the recorded intent, clears the mark and
 * plays PlaybackTest.LIVE. PlaybackTest.idle() runs after each step so that queued work completes
 * before the checks.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The wake-up alarm set in the alarm dialog opens the playlist screen, which starts the stream. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void theAlarmSetInTheDialogOpensThePlaylistWhichPlays() throws Exception {
		PlaybackTest.streams();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();

		Menu menu = shadowOf(screen).getOptionsMenu();
		MenuItem alarmItem = null;
		for (int i = 0; i < menu.size(); i++) {
			// The item is matched by its shown title rather than by id; if no title matches,
			// alarmItem stays null.
			if (screen.getString(R.string.set_alarm).equals(menu.getItem(i).getTitle().toString())) alarmItem = menu.getItem(i);
		}
		screen.onOptionsItemSelected(alarmItem);
		// a time an hour ago: the next such time is tomorrow
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, -60);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Only hour and minute are set, so the alarm carries no seconds of its own.
		dialog.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlaybackTest.idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The expected trigger is the picked time on the next day at a whole minute: with the
		// clock at 14:30:27, at becomes 13:30:27 today and then 13:30:00.000 tomorrow.
		at.add(Calendar.DATE, 1);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

		// the user has left the app when the alarm rings
		screen.finish();
		alarms.fireAlarm(alarm);
		PlaybackTest.idle();
		// Firing alone must leave the mark set; the null default tells "never written" apart from
		// the cleared value checked further down.
		assertEquals("from_alarm", prefs.getString("from_alarm", null));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MotorFMPlaylist.class.getName(), opened.getComponent().getClassName());

		// Robolectric records the start instead of running it, so the screen is built from that
		// intent to run its creation path.
		Robolectric.buildActivity(MotorFMPlaylist.class, opened).setup();
		PlaybackTest.idle();
		assertEquals("", prefs.getString("from_alarm", null));
		assertEquals(DataSource.toDataSource(PlaybackTest.LIVE), shadowOf(PlaybackTest.player).getDataSource());
		assertEquals(State.STARTED, shadowOf(PlaybackTest.player).getState());
	}
}
