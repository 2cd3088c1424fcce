/*
 * Starts the app under Robolectric through AppStart.launch and checks the rows of the playlist
 * screen. One test stores a channel in the preferences and matches the rows against the playlists
 * data file. The other switches the radiosphere service down through StandIn and expects the
 * playlist screen with a single row.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen loads today's list of the stored channel and opens the playlist screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** "artist - title" of every song that the stand-in plays on the channel. */
	static Set<String> songsOf(String radiosphereKey) throws Exception {
		// Each line is tab-separated: column 0 is the channel key, and columns 2 and 3 are joined
		// with " - ". A matching line with fewer than four fields throws
		// ArrayIndexOutOfBoundsException.
		Set<String> songs = new HashSet<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/data/playlists.tsv"))) {
			String[] f = line.split("\t");
			if (f[0].equals(radiosphereKey)) songs.add(f[2] + " - " + f[3]);
		}
		return songs;
	}

	@Test
	public void startShowsTodaysListOfTheStoredChannel() throws Exception {
		// commit() writes synchronously, so the launch below already reads this channel.
		RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0).edit()
				.putString("listPrefLocation", "xjazz").putString("listPrefLocationRadiosphere", "x-jazz").commit();
		String[] rows = AppStart.rows((MyListActivity) AppStart.launch());

		// Row 0 is the header and has no time, so the song checks below start at row 1.
		assertEquals("XJazz – Playlist heute", rows[0]);
		assertTrue(rows.length > 1);
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		hhmm.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		// a song every four minutes, newest first: the first row is the one playing now
		long slot = 240000;
		// Flooring to a multiple of 240000 ms gives the slot start. At 10:07:30, now is "10:04"
		// and before is "10:00". The earlier slot also passes, in case the slot changed between
		// loading and this check.
		String now = hhmm.format(new Date(System.currentTimeMillis() / slot * slot));
		String before = hhmm.format(new Date(System.currentTimeMillis() / slot * slot - slot));
		assertTrue(rows[1], rows[1].startsWith(now) || rows[1].startsWith(before));
		Set<String> songs = songsOf("x-jazz");
		for (int i = 1; i < rows.length; i++) {
			// Drops the time and separator, which are 8 characters. For example, "10:04 - A - B"
			// becomes "A - B", the form songsOf builds.
			assertTrue(rows[i], songs.contains(rows[i].substring("00:00 - ".length())));
		}
	}

	@Test
	public void startOpensThePlaylistScreenWhenTheListCannotBeLoaded() throws Exception {
		StandIn.control("/down?service=radiosphere");
		try {
			MyListActivity screen = (MyListActivity) AppStart.launch();
			assertTrue(screen instanceof MotorFMPlaylist);
			assertEquals(1, screen.getListAdapter().getCount());
		} finally {
			// In finally, so the service is up again for later tests even when an assertion fails.
			StandIn.control("/up?service=radiosphere");
		}
	}
}
