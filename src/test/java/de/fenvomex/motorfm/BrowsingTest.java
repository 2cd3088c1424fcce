/*
 * Exercises how the playlist screen loads and narrows its list against services switched through
 * StandIn: reload, timed refresh, channel drawer, picked date, name search, text filter, recreated
 * screen and the date range of PlaylistLoaderNGRadiosphere. Helpers act as a user does, through an
 * options item, a dialog and its positive button. reloaded() then waits for the list adapter to be
 * replaced, because loads finish off the main thread. assertToday checks a list of today: its
 * title row, its "HH:mm - song" rows and its newest time.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Reload, channels, list of a date, search by name, filter. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	/**
	 * Today's date and the HH:mm of the newest row are both taken in this zone, so the expected
	 * values do not depend on the zone of the machine running the tests.
	 */
	static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String[] rows(MotorFMPlaylist a) {
		return AppStart.rows(a);
	}

	/** Waits until a load has redrawn the list (a new adapter); its rows. */
	static String[] reloaded(final MotorFMPlaylist a, final ListAdapter before) throws Exception {
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compared by identity: any new adapter ends the wait, even one with the same
				// rows, while a load that reuses the adapter keeps it waiting.
				return a.getListAdapter() != before;
			}
		});
		return rows(a);
	}

	static void menu(MotorFMPlaylist a, int id) {
		// The item comes from the menu Robolectric recorded; idling the main looper afterwards
		// lets a dialog appear before callers fetch the latest one.
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String[] pickDate(MotorFMPlaylist a, LocalDate day) throws Exception {
		ListAdapter before = a.getListAdapter();
		menu(a, R.id.searchbydate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from zero while LocalDate counts from one, so March is
		// passed as 2.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return reloaded(a, before);
	}

	static String[] searchName(MotorFMPlaylist a, String name) throws Exception {
		ListAdapter before = a.getListAdapter();
		menu(a, R.id.searchbyname);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return reloaded(a, before);
	}

	/** Today's list of the channel: its title, then songs of that channel, the newest first. */
	static void assertToday(String[] rows, int title, String radiosphereKey) throws Exception {
		assertEquals(text(title), rows[0]);
		assertTrue(rows.length > 1);
		Set<String> songs = StartTest.songsOf(radiosphereKey);
		for (int i = 1; i < rows.length; i++) {
			// substring(8) drops the five-character time and the " - " after it, leaving "artist -
			// title" to look up among the channel's songs.
			assertTrue(rows[i], rows[i].matches("\\d\\d:\\d\\d - .*") && songs.contains(rows[i].substring(8)));
		}
		// the newest first: the song playing now (or, just after a change, the one before)
		long now = System.currentTimeMillis() / 240000 * 240000;
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(BERLIN);
		String newest = rows[1].substring(0, 5);
		assertTrue(rows[1], newest.equals(hhmm.format(Instant.ofEpochMilli(now)))
				|| newest.equals(hhmm.format(Instant.ofEpochMilli(now - 240000))));
	}

	@Test
	public void refreshHeaderTapAndSwipeReloadTodaysList() throws Exception {
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		pickDate(a, LocalDate.now(BERLIN).minusDays(1));

		ListAdapter before = a.getListAdapter();
		menu(a, R.id.action_refresh);
		assertToday(reloaded(a, before), R.string.playlist_today_berlin, "fluxfm");

		before = a.getListAdapter();
		a.getListView().performItemClick(before.getView(0, null, a.getListView()), 0, 0);
		assertToday(reloaded(a, before), R.string.playlist_today_berlin, "fluxfm");

		// a swipe from another date's list (the same date again loads nothing): today's list, today's title
		pickDate(a, LocalDate.now(BERLIN).minusDays(2));
		before = a.getListAdapter();
		// a swipe calls the listener at the end of an animation that Robolectric never draws
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is private to SwipeRefreshLayout, so it is read through reflection, and the
		// test depends on that field name.
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipe_container))).onRefresh();
		assertToday(reloaded(a, before), R.string.playlist_today_berlin, "fluxfm");
	}

	@Test
	public void timedRefreshKeepsTheScreenUntilTheNewestTimeChanges() throws Exception {
		// Sets the timed refresh interval; the later idleFor of 60 s is what makes the timed load
		// come due.
		prefs().edit().putString("listPref", "60").commit();
		// launch and first timed load in one 240 s slot of the stand-in
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Wall-clock time must lie in the first 225 s of a slot, leaving at least 15 s
				// before the newest time can change.
				return System.currentTimeMillis() % 240000 < 225000;
			}
		});
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		ListAdapter shown = a.getListAdapter();
		// The threads alive before the timed load, so that the loader's new thread can be told
		// apart below.
		Set<Thread> running = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// the timed load shows nothing while it runs: wait for its thread, then for its message
		for (Thread loader : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default "Thread-" name are joined, each for at most 20 s.
			if (!running.contains(loader) && loader.getName().startsWith("Thread-")) loader.join(20000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// An unchanged newest time must keep the very same adapter, with no redraw.
		assertSame(shown, a.getListAdapter());

		// a name search puts dates in place of times; a failed refresh keeps them: the next
		// timed load then has a new newest time
		searchName(a, "");
		StandIn.control("/down?service=radiosphere");
		try {
			ListAdapter before = a.getListAdapter();
			menu(a, R.id.action_refresh);
			// With the service down, the refresh shows only today's title row.
			assertArrayEquals(new String[] { text(R.string.playlist_today_berlin) }, reloaded(a, before));
		} finally {
			StandIn.control("/up?service=radiosphere");
		}
		ListAdapter before = a.getListAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// With the service up again, the next timed load finds a different newest time and redraws
		// the list.
		assertToday(reloaded(a, before), R.string.playlist_today_berlin, "fluxfm");
	}

	@Test
	public void drawerChannelsLoadTheirListAndTheChoiceIsHighlightedAtNextStart() throws Exception {
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		List<String> data = Files.readAllLines(Paths.get("stubs/data/playlists.tsv"));
		Set<String> seen = new HashSet<String>();
		// The drawer has 34 entries; the loop visits positions 1 to 33 and ends on 33, whose title
		// and stream are checked after it.
		assertEquals(34, ((ListView) a.findViewById(R.id.navList)).getAdapter().getCount());
		for (int p = 1; p < 34; p++) {
			ListView drawer = (ListView) a.findViewById(R.id.navList);
			ListAdapter before = a.getListAdapter();
			drawer.performItemClick(drawer.getAdapter().getView(p, null, drawer), p, p);
			String[] rows = reloaded(a, before);
			String key = prefs().getString("listPrefLocationRadiosphere", "");
			// pair is the radiosphere key, a tab, the location key and a tab; the data file must
			// hold pair plus the newest song with " - " turned into a tab, so row "12:04 - A - B"
			// needs a line ending in A, tab, B.
			String pair = key + "\t" + prefs().getString("listPrefLocation", "") + "\t";
			assertTrue(pair, data.contains(pair + rows[1].substring(8).replace(" - ", "\t")));
			// One set holds pairs, titles and streams, and each add must return true, so no two
			// channels share any of them; && stops at the first repeat.
			assertTrue(pair, seen.add(pair) && seen.add(a.co.getTitle()) && seen.add(a.co.getCurrentStream()));
			drawer = (ListView) a.findViewById(R.id.navList);
			assertTrue(pair, drawer.getAdapter().getView(p, null, drawer).isActivated());
		}
		assertEquals(text(R.string.playlist_today_rasta_radio), rows(a)[0]);
		assertEquals(MotorFMPlaylist.streamUriRastaRadio, a.co.getCurrentStream());

		// A second launch must restore the last channel picked, at position 33, and highlight only
		// it.
		MotorFMPlaylist next = (MotorFMPlaylist) AppStart.launch();
		assertToday(rows(next), R.string.playlist_today_rasta_radio, "rastaradio");
		assertTrue(next.co.getCurrentStream().contains("/rastaradio/"));
		ListView drawer = (ListView) next.findViewById(R.id.navList);
		assertTrue(drawer.getAdapter().getView(33, null, drawer).isActivated());
		assertFalse(drawer.getAdapter().getView(0, null, drawer).isActivated());
	}

	@Test
	public void pickedDateShowsThatDaysListOfTheChannel() throws Exception {
		// Both channel keys are set before launch, so the first list and the picked date belong to
		// x-jazz.
		prefs().edit().putString("listPrefLocation", "xjazz").putString("listPrefLocationRadiosphere", "x-jazz")
				.commit();
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		LocalDate day = LocalDate.now(BERLIN).minusDays(1);
		String[] rows = pickDate(a, day);

		assertEquals(text(R.string.results_by_date_xjazz) + " "
				+ day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), rows[0]);
		// A full past day runs from 23:56 down to 00:00, newest first.
		assertTrue(rows[1].startsWith("23:56 - "));
		assertTrue(rows[rows.length - 1].startsWith("00:00 - "));
		Set<String> songs = StartTest.songsOf("x-jazz");
		for (int i = 1; i < rows.length; i++) {
			assertTrue(rows[i], songs.contains(rows[i].substring(8)));
		}
	}

	@Test
	public void nameSearchListsMatchesWithTheirDatesAndAnEmptyTextAllSongs() throws Exception {
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		// Typed in upper case while the expected set is built by lower-case matching, so the
		// search must ignore case.
		String[] rows = searchName(a, "THE");

		assertEquals(text(R.string.results_by_name_berlin) + " THE", rows[0]);
		Set<String> found = new HashSet<String>();
		for (int i = 1; i < rows.length; i++) {
			assertTrue(rows[i], rows[i].matches("\\d\\d\\.\\d\\d\\.\\d{4} - .*"));
			// Rows read "dd.MM.yyyy - artist - title"; substring(13) drops the ten-character date
			// and the " - " after it.
			found.add(rows[i].substring(13));
		}
		Set<String> expected = new HashSet<String>();
		for (String song : StartTest.songsOf("fluxfm")) {
			if (song.toLowerCase().contains("the")) expected.add(song);
		}
		assertEquals(expected, found);

		rows = searchName(a, "");
		assertEquals(text(R.string.results_by_name_berlin) + " ", rows[0]);
		// An empty text gives as many rows as the channel has songs, plus the title row.
		assertEquals(StartTest.songsOf("fluxfm").size() + 1, rows.length);

		// the text reaches the API as typed, "+" included
		rows = searchName(a, "Florence + The Machine");
		// The title row and a single match.
		assertEquals(2, rows.length);
		assertTrue(rows[1], rows[1].endsWith(" - Florence + The Machine - Dog Days Are Over"));
	}

	@Test
	public void aRotatedScreenKeepsItsListForTheTimedRefreshAndGetsTheResultOfALoadStillRunning() throws Exception {
		prefs().edit().putString("listPref", "60").commit();
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		// as in the timed refresh test: dates in place of times, kept by a failed refresh
		searchName(a, "");
		StandIn.control("/down?service=radiosphere");
		try {
			ListAdapter before = a.getListAdapter();
			menu(a, R.id.action_refresh);
			reloaded(a, before);
		} finally {
			StandIn.control("/up?service=radiosphere");
		}
		// recreate() plays the part of a rotation; ACTIVE_INSTANCE is read after idling, once the
		// new screen exists.
		a.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		MotorFMPlaylist b = MotorFMPlaylist.ACTIVE_INSTANCE;
		assertNotSame(a, b);
		// one binding to the playback service, the new screen's
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		ListAdapter before = b.getListAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertToday(reloaded(b, before), R.string.playlist_today_berlin, "fluxfm");

		// a reload started just before the next rotation
		final String[] dateRows = pickDate(b, LocalDate.now(BERLIN).minusDays(1));
		// The main looper is not idled before recreate, so the load is still running when b is
		// replaced, and c must receive its result.
		b.onOptionsItemSelected(shadowOf(b).getOptionsMenu().findItem(R.id.action_refresh));
		b.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		final MotorFMPlaylist c = MotorFMPlaylist.ACTIVE_INSTANCE;
		assertNotSame(b, c);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done once c's newest row differs from the newest row of yesterday's list.
				return !rows(c)[1].equals(dateRows[1]);
			}
		});
		assertToday(rows(c), R.string.playlist_today_berlin, "fluxfm");
	}

	static void type(final MotorFMPlaylist a, String text, final List<String> expected) throws Exception {
		EditText box = (EditText) a.findViewById(R.id.building_list_search_box);
		box.setText(text);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the whole list in order, so rows that should be gone and rows that
				// should be back both count.
				return Arrays.asList(rows(a)).equals(expected);
			}
		});
	}

	@Test
	public void filterKeepsMatchingRowsAndWidensAgainWhenTextIsDeleted() throws Exception {
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		List<String> all = Arrays.asList(rows(a));
		// Splitting on " - " gives time, artist and title; index 1 is the newest row's artist.
		String artist = all.get(1).split(" - ")[1];
		List<String> matching = new ArrayList<String>();
		for (int i = 0; i < all.size(); i++) {
			if (i == 0 || all.get(i).toLowerCase().contains(artist.toLowerCase())) matching.add(all.get(i));
		}

		// "#" makes the text match no row, leaving only the title; removing "#" must widen the
		// list back to the artist's rows, and an empty box to all rows, with case ignored.
		type(a, artist.toUpperCase() + "#", all.subList(0, 1));
		type(a, artist.toUpperCase(), matching);
		type(a, "", all);
	}

	@Test
	public void radiosphereLoaderAddsThePreviousEveningOfTheCetDay() throws Exception {
		// Last year, so both case dates lie wholly in the past.
		int year = LocalDate.now(BERLIN).getYear() - 1;
		Set<String> songs = StartTest.songsOf("fluxfm");
		// winter (UTC+1): the day starts at 23:00Z of the day before; summer (UTC+2): at 22:00Z
		String[][] cases = { { "-01-15", "-01-14T22:59:59.999Z", "00:56", "15" },
				{ "-07-15", "-07-14T21:59:59.999Z", "01:56", "30" } };
		// Each case holds a date, the expected UTC start of the query, the newest time of the
		// evening rows and their count. In winter, 23:00Z to 23:59:59.999Z of the day before is
		// one hour, so 60 / 4 = 15 rows run from 00:56 down to 00:00. Summer covers two hours: 30
		// rows from 01:56.
		for (String[] c : cases) {
			PlaylistLoaderNGRadiosphere pl = new PlaylistLoaderNGRadiosphere(
					MotorFMPlaylist.playlistAPIRadiosphereUri, year + c[0], "fluxfm", false);
			String from = year + c[1];
			assertTrue(pl.URL, pl.URL.endsWith("/fluxfm/track-history?limit=500&from=" + from + "&to="
					+ from.substring(0, 11) + "23:59:59.999Z"));
			String[] all = pl.getAll();
			// the UTC day (360 slots), newest first, then the evening before
			assertEquals(360 + Integer.parseInt(c[3]), all.length);
			assertTrue(all[360], all[360].startsWith(c[2] + " - "));
			assertTrue(all[all.length - 1].startsWith("00:00 - "));
			for (String row : all) {
				assertTrue(row, songs.contains(row.substring(8)));
			}
			// the constructor with a time (not used) loads the same day
			assertArrayEquals(all, new PlaylistLoaderNGRadiosphere(MotorFMPlaylist.playlistAPIRadiosphereUri, null,
					"fluxfm", year + c[0], false).getAll());
		}
	}

	@Test
	public void unavailableOldPlaylistApiLeavesTheListEmpty() throws Exception {
		MotorFMPlaylist a = (MotorFMPlaylist) AppStart.launch();
		StandIn.control("/down?service=old");
		try {
			assertEquals(1, pickDate(a, LocalDate.now(BERLIN).minusDays(1)).length);
			assertArrayEquals(new String[] { text(R.string.results_by_name_berlin) + " Daft" }, searchName(a, "Daft"));
		} finally {
			StandIn.control("/up?service=old");
		}
	}
}
