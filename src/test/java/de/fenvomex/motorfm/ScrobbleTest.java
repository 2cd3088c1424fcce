/*
 * Scrobbles rows of the playlist through the song popup and the long-press menu, checked against
 * the scrobble log read through StandIn.control and against the app's local queue of pending
 * scrobbles. start stores credentials in MOTORFM_PRO_PREFS before launching, so the app's
 * authenticator reads them at start and writes "authenticated" when it is done. song builds the
 * artist and title prefix the log lines carry after the user, and sent counts only lines whose
 * time is at or after since, so scrobbles from earlier tests never count.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.fenvomex.motorfm.scrobbler.NetApp;

/** Scrobbling a song of the list to Last.fm (the stand-in), and the queue behind it. */
@RunWith(RobolectricTestRunner.class)
public class ScrobbleTest {

	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0);
	/**
	 * Seconds, matching the last tab-separated field of each log line; taken when the test
	 * instance is made, before any scrobble.
	 */
	final long since = System.currentTimeMillis() / 1000;
	MotorFMPlaylist screen;

	/** Starts the app with these Last.fm credentials stored and waits for its authenticator. */
	void start(String user, String password) throws Exception {
		prefs.edit().putString("lastfm_user", user).putString("lastfm_password", password).commit();
		screen = (MotorFMPlaylist) AppStart.launch();
		// contains, not getBoolean: the wait ends once the login check has finished, whether it
		// succeeded or failed.
		StandIn.waitFor(() -> prefs.contains("authenticated"));
	}

	/** Row i of the list as it is on screen. */
	View row(int i) {
		ListView list = screen.getListView();
		// The list is measured and laid out at a fixed 720 by 4000 px so its rows exist as child
		// views for getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		// Child indexes count from the first visible position, so i is shifted by it and must be a
		// row inside that 4000 px height.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** "artist<TAB>title<TAB>" of row i, as a scrobble of it is recorded after the user. */
	String song(int i) {
		return ((TextView) row(i).findViewById(R.id.label)).getText() + "\t"
				+ ((TextView) row(i).findViewById(R.id.label2)).getText() + "\t";
	}

	/** Scrobble from the song popup ("more" icon of row i). */
	void scrobbleByPopup(int i) {
		row(i).findViewById(R.id.icon_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lastfmsc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrobble from the context menu of a long press on row i. */
	void scrobbleByMenu(int i) {
		row(i).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int k = 0; k < items.getCount(); k++) {
			// Items are matched by title, not by position, so the scrobble entry is found wherever
			// the menu puts it.
			if (((MenuItem) items.getItemAtPosition(k)).getTitle().equals(screen.getString(R.string.scrobble))) {
				items.performItemClick(null, k, k);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How often user's scrobble of song has reached the stand-in since the test began. */
	int sent(String user, String song) throws Exception {
		int n = 0;
		for (String line : StandIn.control("/lastfm/scrobbles").split("\n")) {
			// A line counts when it starts with user, a tab and song, and its last field, a Unix
			// time in seconds, is at least since.
			if (line.startsWith(user + "\t" + song) && Long.parseLong(line.substring(line.lastIndexOf('\t') + 1)) >= since) n++;
		}
		return n;
	}

	int queued() {
		// At most 50 pending Last.fm scrobbles are fetched, so a queue longer than that would
		// still read as 50.
		return screen.co.getMDb().fetchScrobbles(NetApp.LASTFM, 50).size();
	}

	@Test
	public void scrobbleFromTheSongPopupSendsTheSong() throws Exception {
		start("testuser", "secret123");
		StandIn.waitFor(() -> prefs.getBoolean("authenticated", false));
		scrobbleByPopup(1);
		assertEquals(screen.getString(R.string.scrobbled_successfull), ShadowToast.getTextOfLatestToast());
		StandIn.waitFor(() -> sent("testuser", song(1)) > 0);
		StandIn.waitFor(() -> queued() == 0);
	}

	@Test
	public void wrongCredentialsSendNothingAndKeepTheQueue() throws Exception {
		start("listener2", "wrong");
		// The default true makes a missing key fail the check, so this proves a failed login was
		// stored.
		assertFalse(prefs.getBoolean("authenticated", true));
		scrobbleByMenu(1);
		assertEquals(screen.getString(R.string.lastfm_invalid), ShadowToast.getTextOfLatestToast());
		// credentials entered again, still wrong (EditUserCredentials sets dirty): the scrobble relaunches the authenticator
		prefs.edit().putString("lastfm_password", "still wrong").putBoolean("dirty", true).commit();
		scrobbleByMenu(2);
		// The refreshing toast shows the authenticator was started again, and the cleared dirty
		// flag shows the scrobble consumed that request.
		assertEquals(screen.getString(R.string.lastfm_refreshing), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("dirty", true));
		// Both scrobbles stay queued and none reaches the log while the credentials are wrong.
		assertEquals(2, queued());
		assertEquals(0, sent("listener2", song(1)) + sent("listener2", song(2)));

		// the right password entered in the settings: back on the playlist, the login sends the kept queue
		prefs.edit().putString("lastfm_password", "pa55word").putBoolean("dirty", true).commit();
		// Resuming stands for the return from settings; with dirty set the screen logs in again
		// and must send each kept scrobble exactly once.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		StandIn.waitFor(() -> sent("listener2", song(1)) == 1 && sent("listener2", song(2)) == 1 && queued() == 0);
	}

	@Test
	public void theQueueIsSentOnceAndAFailedInsertQueuesNothing() throws Exception {
		start("listener3", "qu3ue");
		StandIn.waitFor(() -> prefs.getBoolean("authenticated", false));
		scrobbleByMenu(1);
		StandIn.waitFor(() -> sent("listener3", song(1)) == 1 && queued() == 0);

		// the track cannot be stored (insertTrack gives -1): no scrobble may be queued for it
		SQLiteDatabase db = screen.openOrCreateDatabase("scrobbles.db", 0, null);
		// The trigger aborts every insert into tracks, so storing the song fails; scrobbles must
		// stay empty, showing no scrobble row is written without its track.
		db.execSQL("CREATE TRIGGER no_space BEFORE INSERT ON tracks BEGIN SELECT RAISE(ABORT, 'disk full'); END");
		scrobbleByMenu(2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "scrobbles"));
		// Dropping the trigger lets the next scrobble be stored normally.
		db.execSQL("DROP TRIGGER no_space");

		scrobbleByMenu(3);
		StandIn.waitFor(() -> sent("listener3", song(3)) == 1 && queued() == 0);
		// The later send does not repeat song 1, and song 2 never reaches the log.
		assertEquals(1, sent("listener3", song(1)));
		assertEquals(0, sent("listener3", song(2)));
		db.close();
	}
}
