/*
 * Checks favourites from the heart icon to FavouritesActivity. A tap on a playlist row's heart
 * stores the song and shows a toast, a repeat tap is refused, and the action reaches the backend
 * under this install's customer id. FavouritesActivity, opened through the intent its options item
 * starts, lists the songs with the time added, shares them and deletes them. Rows are read through
 * their visible child views, and every started activity is built from its recorded intent with
 * Robolectric.buildActivity.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The heart icon stores a song once and logs it; FavouritesActivity lists, shares and deletes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/** The view with the id in the list's row at the position, as the list shows it. */
	static View rowView(MyListActivity activity, int position, int id) {
		ListView list = activity.getListView();
		// getChildAt indexes only the rows on screen, so the first visible position is subtracted;
		// a row scrolled out of view yields null and the lookup fails.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	/** "artist - title" of the row. */
	static String song(MyListActivity activity, int position) {
		return ((TextView) rowView(activity, position, R.id.label)).getText() + " - "
				+ ((TextView) rowView(activity, position, R.id.label2)).getText();
	}

	/** The real item of the activity's options menu. */
	static MenuItem menuItem(Activity activity, int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	/** Opens the favourites as the playlist screen starts them. */
	static FavouritesActivity openFavourites(MotorFMPlaylist screen) {
		screen.onOptionsItemSelected(menuItem(screen, R.id.action_favourites));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Robolectric records startActivity without running it, so the screen is built from that
		// intent.
		return Robolectric.buildActivity(FavouritesActivity.class, intent).setup().get();
	}

	@Test
	public void heartStoresASongOnceLogsItAndFavouritesListAndShareThem() throws Exception {
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0);
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		String first = song(screen, 1);
		String second = song(screen, 2);

		rowView(screen, 1, R.id.icon_favourite).performClick();
		assertEquals(screen.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());
		rowView(screen, 1, R.id.icon_favourite).performClick();
		// The second tap on the same row must be refused, so the list below holds each song once.
		assertEquals(screen.getString(R.string.already_in_favourites), ShadowToast.getTextOfLatestToast());
		rowView(screen, 2, R.id.icon_favourite).performClick();

		// the action goes to the backend under the id this install registered
		String[] a = first.split(" - ", 2);
		final String logged = "\t" + a[1] + "::::" + a[0] + "::::berlin";
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String id = prefs.getString("customer_id", null);
				// The leading newline requires the id to start a line of the action log.
				return id != null && ("\n" + StandIn.control("/backend/actions")).contains("\n" + id + logged);
			}
		});

		FavouritesActivity favourites = openFavourites(screen);
		String[] rows = AppStart.rows(favourites);
		assertEquals(3, rows.length);
		assertEquals(screen.getString(R.string.app_favourites), rows[0]);
		// each with the time it was added
		assertTrue(rows[1], rows[1].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d - " + Pattern.quote(first)));
		assertTrue(rows[2], rows[2].endsWith(" - " + second));

		favourites.onOptionsItemSelected(menuItem(favourites, R.id.action_share));
		Intent chooser = shadowOf(favourites).getNextStartedActivity();
		// Sharing goes through a chooser; the send intent sits inside it as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Every song ends with a newline, the last one too.
		assertEquals(first + "\n" + second + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deletingTheLastFavouriteLeavesTheEmptyHeaderWhichDeletesNothing() throws Exception {
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		rowView(screen, 1, R.id.icon_favourite).performClick();
		FavouritesActivity favourites = openFavourites(screen);

		// the header's icons do nothing
		rowView(favourites, 0, R.id.icon_delete).performClick();
		// Nothing was started and both rows are still there: the header's delete icon changed
		// nothing.
		assertNull(shadowOf(favourites).getNextStartedActivity());
		assertEquals(2, AppStart.rows(favourites).length);

		rowView(favourites, 1, R.id.icon_delete).performClick();
		// Deleting the last favourite finishes the screen and starts it again; the recorded
		// restart is built to see the empty header.
		assertTrue(favourites.isFinishing());
		Intent again = shadowOf(favourites).getNextStartedActivity();
		favourites = Robolectric.buildActivity(FavouritesActivity.class, again).setup().get();
		assertArrayEquals(new String[] { screen.getString(R.string.no_app_favourites) }, AppStart.rows(favourites));
	}
}
