/*
 * Walks the settings screen as the user reaches it from the playlist: opening it from the options
 * menu, building MotorFMPreferences from the intent the playlist started, tapping its rows and
 * checking what lands in MOTORFM_PRO_PREFS. Entering Last.fm credentials sets the "dirty" flag,
 * and resuming the paused playlist makes it log in again and clear that flag. fields collects a
 * dialog's EditText views depth first, so the user field comes before the password field.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, its copies into MOTORFM_PRO_PREFS and the Last.fm credentials. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The text fields of a dialog, in layout order. */
	static List<EditText> fields(View v, List<EditText> found) {
		// Parent before children, depth first, so fields come out in layout order; a view that is
		// not a ViewGroup ends the loop at once.
		if (v instanceof EditText) found.add((EditText) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** Taps row i of the settings list, as the user does. */
	private static void tap(ListView list, int i) {
		// getView builds a fresh row for position i; the click and the idle then run what a real
		// tap does, including opening any dialog.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsAreCopiedAndNewCredentialsAreCheckedOnReturn() throws Exception {
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MOTORFM_PRO_PREFS", 0);
		Activity playlist = AppStart.launch();
		StandIn.waitFor(() -> prefs.contains("authenticated"));
		// The default true makes a missing key fail, so this proves the login without credentials
		// was stored as failed.
		assertFalse(prefs.getBoolean("authenticated", true));

		playlist.onOptionsItemSelected(shadowOf(playlist).getOptionsMenu().findItem(R.id.action_settings));
		Intent next = shadowOf(playlist).getNextStartedActivity();
		Instrumentation inst = InstrumentationRegistry.getInstrumentation();
		// The playlist is paused here so that the resume at the end is a real return to it, which
		// is what starts the new login.
		inst.callActivityOnPause(playlist);
		MotorFMPreferences settings = Robolectric.buildActivity(MotorFMPreferences.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The toolbar must be the first child of the container three parents above the list.
		assertTrue(((ViewGroup) list.getParent().getParent().getParent()).getChildAt(0) instanceof Toolbar);

		// refresh rate: the dialog's entry "1 Minute"
		tap(list, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60", prefs.getString("listPref", null));
		// the stream-restart switch
		tap(list, 1);
		assertTrue(prefs.getBoolean("checkBoxPref", false));

		// the Last.fm credentials, the preference found in the screen
		EditUserCredentials creds = (EditUserCredentials) settings.findPreference("edit_user_credentials");
		// assertSame proves adapter row 2 is the very preference found by key, so the tap below
		// opens its dialog.
		assertSame(creds, list.getAdapter().getItem(2));
		tap(list, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> edits = fields(dialog.getWindow().getDecorView(), new ArrayList<EditText>());
		edits.get(0).setText("testuser");
		edits.get(1).setText("secret123");
		// Saving stores the user and sets dirty, telling the playlist to check the credentials
		// when it comes back.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("testuser", prefs.getString("lastfm_user", null));
		assertTrue(prefs.getBoolean("dirty", false));

		settings.finish();
		inst.callActivityOnResume(playlist);
		StandIn.waitFor(() -> prefs.getBoolean("authenticated", false));
		// A successful login on resume clears dirty again.
		assertFalse(prefs.getBoolean("dirty", true));
	}
}
