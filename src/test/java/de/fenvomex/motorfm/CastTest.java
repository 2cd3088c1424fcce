package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.StandInCastDevice;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Casting the stream to the stand-in Cast device through the cast button's route. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	static final String APP_ID = "YOUR_CAST_APP_ID";

	@Before
	public void powerCycleDevice() {
		StandInCastDevice.reset();
	}

	@After
	public void dropRouter() {
		MediaRouter.resetGlobalRouter();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MediaRouter.RouteInfo route(MediaRouter router) {
		// Routes are matched by display name; a missing route fails with AssertionError.
		for (MediaRouter.RouteInfo r : router.getRoutes()) {
			if (r.getName().equals("Stand-in Cast device")) return r;
		}
		throw new AssertionError("no cast route");
	}

	static MenuItem play(Activity activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.action_play);
	}

	static int icon(Activity activity) {
		// The drawable resource the play item's icon was created from, which tells the play icon
		// from the stop icon.
		return shadowOf(play(activity).getIcon()).getCreatedFromResId();
	}

	static void pressVolume(Activity activity, int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			// Each press is a down event and an up event dispatched through the activity, as a
			// hardware key would arrive.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
		idle();
	}

	/** Picks a channel in the drawer and waits until its list is shown. */
	static void channel(final MotorFMPlaylist activity, int position, final int title) throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.navList);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppStart.rows(activity)[0].equals(activity.getString(title));
			}
		});
	}

	/** The PlaybackService the app plays through, bound as the app binds it. */
	static PlaybackService localPlayer() {
		// The one-element array lets the anonymous connection hand the service out; it stays null
		// if onServiceConnected did not run during idle().
		final PlaybackService[] service = new PlaybackService[1];
		RuntimeEnvironment.getApplication().bindService(
				new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class), new ServiceConnection() {
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service[0] = ((PlaybackService.ListenBinder) binder).getService();
					}

					public void onServiceDisconnected(ComponentName name) {
					}
				}, 0);
		idle();
		return service[0];
	}

	/** Picks the Clubsandwich channel and plays its stream on the phone, as a user does. */
	static PlaybackService playClubsandwichLocally(MotorFMPlaylist activity) throws Exception {
		PlaybackService local = localPlayer();
		channel(activity, 3, R.string.playlist_today_clubsandwich);
		// Registers a 600000 ms duration with no preparation delay for the stream URL, so
		// ShadowMediaPlayer can prepare that source once play is chosen.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MotorFMPlaylist.streamUriClubsandwich),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		activity.onOptionsItemSelected(play(activity));
		idle();
		// Playback must run locally first, so that a later cast can be seen taking it over.
		assertTrue(local.isPlaying());
		return local;
	}

	@Test
	public void castTakesOverTheStreamItsControlsAndTheVolumeKeys() throws Exception {
		MotorFMPlaylist activity = (MotorFMPlaylist) AppStart.launch();
		PlaybackService local = playClubsandwichLocally(activity);

		MediaRouter router = MediaRouter.getInstance(activity);
		router.selectRoute(route(router));
		idle();
		assertEquals(APP_ID, StandInCastDevice.getApplicationId());
		assertEquals(MotorFMPlaylist.streamUriClubsandwich, StandInCastDevice.getMediaUrl());
		assertTrue(StandInCastDevice.isPlaying());
		assertFalse(local.isPlaying());
		// The session id is also saved in the shared preferences under PREFS_KEY_SESSION_ID.
		assertEquals(StandInCastDevice.getSessionId(), activity.getSharedPreferences("MOTORFM_PRO_PREFS", 0)
				.getString(MotorFMPlaylist.PREFS_KEY_SESSION_ID, null));

		// play pauses and resumes on the device; the icon follows
		activity.onOptionsItemSelected(play(activity));
		idle();
		assertFalse(StandInCastDevice.isPlaying());
		assertEquals(R.drawable.ic_action_play, icon(activity));
		activity.onOptionsItemSelected(play(activity));
		idle();
		assertTrue(StandInCastDevice.isPlaying());
		assertEquals(R.drawable.ic_action_stop, icon(activity));

		channel(activity, 2, R.string.playlist_today_mini_flux);
		// Switching channel while casting loads the new stream on the device; the phone stays
		// silent.
		assertEquals(MotorFMPlaylist.streamUriMiniFlux, StandInCastDevice.getMediaUrl());
		assertTrue(StandInCastDevice.isPlaying());
		assertFalse(local.isPlaying());

		pressVolume(activity, KeyEvent.KEYCODE_VOLUME_UP, 1);
		// The device volume starts at 0.5, as the failed-connection test shows; one press adds
		// DEFAULT_VOLUME_STEP, compared within 1e-9 for the floating-point sum.
		assertEquals(0.5 + MotorFMPlaylist.DEFAULT_VOLUME_STEP, StandInCastDevice.getVolume(), 1e-9);

		router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
		idle();
		assertNull(StandInCastDevice.getApplicationId());
		assertNull(StandInCastDevice.getSessionId());
		// After the session ends, a key press leaves the device volume unchanged.
		pressVolume(activity, KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertEquals(0.5 + MotorFMPlaylist.DEFAULT_VOLUME_STEP, StandInCastDevice.getVolume(), 1e-9);
	}

	@Test
	public void aRecreatedScreenJoinsTheRunningSessionInsteadOfLaunchingOne() throws Exception {
		MotorFMPlaylist first = (MotorFMPlaylist) AppStart.launch();
		MediaRouter router = MediaRouter.getInstance(first);
		router.selectRoute(route(router));
		idle();
		first.onOptionsItemSelected(play(first));
		idle();
		String session = StandInCastDevice.getSessionId();
		String url = StandInCastDevice.getMediaUrl();
		assertTrue(StandInCastDevice.isPlaying());

		first.recreate();
		idle();
		MotorFMPlaylist second = MotorFMPlaylist.ACTIVE_INSTANCE;
		assertNotSame(first, second);
		// The same session id after recreate: the new screen joined the session rather than
		// launching another.
		assertEquals(session, StandInCastDevice.getSessionId());
		assertEquals(R.drawable.ic_action_stop, icon(second));
		// the joined session's media is paused, not loaded again
		second.onOptionsItemSelected(play(second));
		idle();
		assertFalse(StandInCastDevice.isPlaying());
		assertEquals(url, StandInCastDevice.getMediaUrl());
		assertEquals(session, StandInCastDevice.getSessionId());
	}

	@Test
	public void aFailedConnectionLeavesTheStreamAndTheKeysLocal() throws Exception {
		MotorFMPlaylist activity = (MotorFMPlaylist) AppStart.launch();
		PlaybackService local = playClubsandwichLocally(activity);
		MediaRouter router = MediaRouter.getInstance(activity);
		// Made unreachable before the route is chosen, so the connection fails and no application
		// id is set.
		StandInCastDevice.setReachable(false);
		router.selectRoute(route(router));
		idle();
		assertNull(StandInCastDevice.getApplicationId());
		assertTrue(local.isPlaying());
		pressVolume(activity, KeyEvent.KEYCODE_VOLUME_UP, 1);
		// Exactly 0.5: the key went to the local volume, not to the device.
		assertEquals(0.5, StandInCastDevice.getVolume(), 0);

		// once the device is back, choosing it again casts
		StandInCastDevice.setReachable(true);
		// Unselecting first makes the next selectRoute a new connection attempt.
		router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
		router.selectRoute(route(router));
		idle();
		assertEquals(MotorFMPlaylist.streamUriClubsandwich, StandInCastDevice.getMediaUrl());
		assertFalse(local.isPlaying());
	}

	@Test
	public void volumeKeysStayWithinTheDevicesRange() throws Exception {
		MotorFMPlaylist activity = (MotorFMPlaylist) AppStart.launch();
		MediaRouter router = MediaRouter.getInstance(activity);
		router.selectRoute(route(router));
		idle();
		// Eleven presses up and 21 down must land exactly on 1.0 and 0.0, so steps beyond the
		// range are clamped rather than passed on.
		pressVolume(activity, KeyEvent.KEYCODE_VOLUME_UP, 11);
		assertEquals(1.0, StandInCastDevice.getVolume(), 0);
		pressVolume(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 21);
		assertEquals(0.0, StandInCastDevice.getVolume(), 0);
	}
}
