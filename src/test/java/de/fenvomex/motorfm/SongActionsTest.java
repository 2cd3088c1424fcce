/*
 * Checks the actions offered for a song row: the popup behind the "more" icon on the playlist and
 * on the favourites screen, and the context menu of a long press. checkPopup and the menu test
 * press every action and read what Robolectric recorded: the next started activity's URI or
 * extras, the clipboard and the latest toast. onlyABrowserInstalled makes the package manager
 * resolve intents, so actions whose target app is missing show their fallback, a store page over
 * the web or a toast. Row 0 is a header and must offer no action at all.
 */
package de.fenvomex.motorfm;

import static de.fenvomex.motorfm.FavouritesTest.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The song popup of the "more" icon and the context menu of a long press on a row. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

	/** Lets no app but a web browser take an intent from now on. */
	static void onlyABrowserInstalled(Activity activity) throws Exception {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// One activity handling VIEW for http and https is registered, then activity checking is
		// turned on, so any other intent no longer resolves.
		pm.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, web);
		// The setting stays on for the rest of the test until checkActivities(false) is called.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	static String started(Activity activity) {
		// Each call consumes the next started activity, so actions must be read back in the order
		// they were pressed.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	static CharSequence clipboard(Activity activity) {
		return ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getText();
	}

	/** Checks the popup that is showing for the song and presses each of its buttons. */
	static void checkPopup(Activity activity, String artist, String title) throws Exception {
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(artist, ((TextView) popup.findViewById(R.id.custom_fullimage_artist)).getText());
		assertEquals(title, ((TextView) popup.findViewById(R.id.custom_fullimage_song)).getText());
		// the placeholder until the cover comes, 400 px (the stand-in sizes SL400 so)
		final ImageView cover = (ImageView) popup.findViewById(R.id.fullimage);
		assertEquals(R.drawable.icon_no_art_big, shadowOf(cover.getDrawable()).getCreatedFromResId());
		// Polls until the cover is a bitmap 400 px wide; waitFor fails after its time limit if it
		// never loads.
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 400;
			}
		});

		popup.findViewById(R.id.youtube).performClick();
		// Artist and title are joined by one space and URL-encoded as UTF-8; for artist "A B" and
		// title "C" the query is A+B+C.
		assertEquals("http://www.youtube.com/results?search_query=" + URLEncoder.encode(artist + " " + title, "UTF-8"),
				started(activity));
		popup.findViewById(R.id.lautde).performClick();
		// Spaces in the artist become hyphens in the path, so "A B" gives A-B.
		assertEquals("http://www.laut.de/" + artist.replace(" ", "-"), started(activity));
		popup.findViewById(R.id.copy).performClick();
		assertEquals(artist + " - " + title, clipboard(activity).toString());
		assertEquals(activity.getString(R.string.clipboard_done), ShadowToast.getTextOfLatestToast());
		popup.findViewById(R.id.sharebutton).performClick();
		// The share button starts a chooser, so the text sits on the wrapped intent in
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(artist + " - " + title, send.getStringExtra(Intent.EXTRA_TEXT));
		popup.findViewById(R.id.spotify).performClick();
		Intent spotify = shadowOf(activity).getNextStartedActivity();
		// While every intent resolves, the button targets the com.spotify.music package with the
		// search text in the "query" extra.
		assertEquals("com.spotify.music", spotify.getComponent().getPackageName());
		assertEquals(artist + " " + title, spotify.getStringExtra("query"));
		onlyABrowserInstalled(activity);
		popup.findViewById(R.id.spotify).performClick();
		// With only the browser resolving, the same button falls back to a web store page;
		// splitting at "//" drops the scheme so http and https both pass.
		assertEquals("play.google.com/store/apps/details?id=com.spotify.music", started(activity).split("//")[1]);
	}

	@Test
	public void moreIconShowsTheSongPopupOnBothScreens() throws Exception {
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		String[] song = FavouritesTest.song(screen, 1).split(" - ", 2);
		rowView(screen, 1, R.id.icon_more).performClick();
		checkPopup(screen, song[0], song[1]);

		// The popup check left activity checking on, so it is turned off again before the
		// favourites screen is opened.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		rowView(screen, 1, R.id.icon_favourite).performClick();
		FavouritesActivity favourites = FavouritesTest.openFavourites(screen);
		rowView(favourites, 1, R.id.icon_more).performClick();
		checkPopup(favourites, song[0], song[1]);
	}

	/** The context menu of the row as a long press on it makes it. */
	static ContextMenuBuilder contextMenu(MotorFMPlaylist screen, int position) {
		ListView list = screen.getListView();
		// Builds the menu the way a long press would, an AdapterContextMenuInfo for the row inside
		// a ContextMenuBuilder passed to onCreateContextMenu; position must be a visible row.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		menu.setCurrentMenuInfo(info);
		screen.onCreateContextMenu(menu, list, info);
		return menu;
	}

	@Test
	public void longPressMenuSendsEachAction() throws Exception {
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		String[] song = FavouritesTest.song(screen, 2).split(" - ", 2);
		String artist = song[0];
		ContextMenuBuilder menu = contextMenu(screen, 2);
		assertEquals(screen.getString(R.string.menu_actions), menu.getHeaderTitle());
		int[] titles = { R.string.youtube, R.string.laut_search, R.string.lastfm_search, R.string.scrobble,
				R.string.clipboard, R.string.to_evernote };
		// Exactly these six items in this order, so the indexes used below match their titles.
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(screen.getString(titles[i]), menu.getItem(i).getTitle());
		}

		screen.onContextItemSelected(menu.getItem(0));
		assertEquals("http://www.youtube.com/results?search_query=" + URLEncoder.encode(artist + " " + song[1], "UTF-8"),
				started(screen));
		screen.onContextItemSelected(menu.getItem(1));
		assertEquals("http://www.laut.de/" + artist.replace(" ", "-"), started(screen));
		screen.onContextItemSelected(menu.getItem(2));
		// Unlike laut.de, spaces in the artist become plus signs in the Last.fm path.
		assertEquals("http://www.lastfm.de/music/" + artist.replace(" ", "+"), started(screen));
		// Item 3, the scrobble, is left to ScrobbleTest.
		screen.onContextItemSelected(menu.getItem(4));
		assertEquals(artist + " - " + song[1], clipboard(screen).toString());
		MenuItem evernote = menu.getItem(5);
		screen.onContextItemSelected(evernote);
		Intent note = shadowOf(screen).getNextStartedActivity();
		assertEquals(MotorFMPlaylist.ACTION_NEW_NOTE, note.getAction());
		assertEquals(artist + " - " + song[1], note.getStringExtra(Intent.EXTRA_TEXT));
		onlyABrowserInstalled(screen);
		// Once only the browser resolves, the note intent has no target and the screen shows
		// evernote_not_found instead.
		screen.onContextItemSelected(evernote);
		assertEquals(screen.getString(R.string.evernote_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headerRowHasNoSongActions() throws Exception {
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog and the toast count are taken before the taps, so unchanged values
		// prove the header row opened no popup and showed no toast.
		int toasts = ShadowToast.shownToastCount();
		rowView(screen, 0, R.id.icon_more).performClick();
		rowView(screen, 0, R.id.icon_favourite).performClick();
		assertEquals(0, contextMenu(screen, 0).size());

		FavouritesActivity favourites = FavouritesTest.openFavourites(screen);
		// Favourites holds only its header row, since the header's favourite icon added nothing.
		assertEquals(1, AppStart.rows(favourites).length);
		rowView(favourites, 0, R.id.icon_more).performClick();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
