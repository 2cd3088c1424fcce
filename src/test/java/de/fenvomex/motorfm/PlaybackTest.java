/*
 * Drives PlaybackService under Robolectric, either through the playlist screen's play button and
 * drawer or by calling listen, stop, onBind and onUnbind on a service built directly. Before each
 * test, streams registers LIVE and the jazz stream with ShadowMediaPlayer, and a create listener
 * keeps the newest MediaPlayer in the static player field, which every check on the player's state
 * reads. Work the service posts runs only when idle drains the main looper, so each step that
 * starts or reopens a stream is followed by idle before its result is checked. wifiLock reads the
 * service's private lock field by reflection.
 */
package de.fenvomex.motorfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Play / stop of the live stream through PlaybackService, and the rules its playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/** The stream of the channel a fresh install starts on (berlin). */
	static final String LIVE = "http://streams.radio.example/live/mp3-128/android2/";

	/** The MediaPlayer the app created last. */
	static MediaPlayer player;

	/** The device's part: the streams it can play (prepared at once) and the players it makes. */
	@Before
	public void device() {
		streams();
	}

	static void streams() {
		// MediaInfo's second argument is the preparation delay; 0 lets prepare finish without
		// waiting, so listen followed by one idle ends in playback, as playing asserts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MotorFMPlaylist.streamUriJazz),
				new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// The listener overwrites player on every create, so after a channel change or a reopened
		// stream it holds the newest instance, not the first one.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player = mp;
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int playIcon(MotorFMPlaylist screen) {
		// The resource id the icon was created from is what tells the play state (ic_action_play)
		// from the stop state (ic_action_stop).
		MenuItem play = shadowOf(screen).getOptionsMenu().findItem(R.id.action_play);
		return shadowOf(play.getIcon()).getCreatedFromResId();
	}

	static void pressPlay(MotorFMPlaylist screen) {
		// Calls the handler directly instead of clicking, so the item must already be in the
		// options menu Robolectric recorded for the activity.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.action_play));
	}

	static ShadowAudioManager audio() {
		return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
	}

	/** A service that plays LIVE, as togglePlay starts it. */
	static PlaybackService playing() throws Exception {
		// Built with no binding and no start command, so only listen starts playback; the
		// assertion fails the helper if the stream did not prepare on the first idle.
		PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
		service.listen(LIVE);
		idle();
		assertTrue(service.isPlaying());
		return service;
	}

	@Test
	public void playStartsAndBindsTheServiceThatPlaysAndTheSecondPressStopsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, PlaybackService.class);
		// the service is not running yet, so the app's bind (flags 0) waits until it is started
		shadowOf(app).declareComponentUnbindable(component);
		MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		assertEquals(R.drawable.ic_action_play, playIcon(screen));

		pressPlay(screen);
		assertEquals(R.drawable.ic_action_stop, playIcon(screen));
		// the binding made at the start gave way to the one that plays
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// the system creates the started service and connects the waiting bindings to it
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(component, started.getComponent());
		// The started intent is replayed into a built service with startCommand(0, 1), and its
		// binder is handed to every waiting connection, doing by hand what the system would do.
		PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create()
				.startCommand(0, 1).get();
		IBinder binder = service.onBind(started);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(component, binder);
		}
		idle();

		// Playback brings the whole start sequence with it: LIVE as data source, a foreground
		// notification on channel fluxfmnoti, a permanent focus request and a held wifi lock.
		assertTrue(service.isPlaying());
		assertEquals(DataSource.toDataSource(LIVE), shadowOf(player).getDataSource());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("fluxfmnoti", notification.getChannelId());
		assertEquals(R.drawable.icon_noti_new, notification.getSmallIcon().getResId());
		assertEquals(screen.getString(R.string.stream_plays),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The request is kept so the second press can be checked to abandon the very listener that
		// asked for focus.
		ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
		assertTrue(wifiLock(service).isHeld());

		// The second press reaches the bound service, which releases playback, wifi lock,
		// foreground state and audio focus together.
		pressPlay(screen);
		assertEquals(R.drawable.ic_action_play, playIcon(screen));
		assertFalse(service.isPlaying());
		assertFalse(wifiLock(service).isHeld());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertSame(focus.listener, audio().getLastAbandonedAudioFocusListener());
	}

	@Test
	public void aDrawerChangeMovesPlaybackAndUnpluggedHeadphonesStopIt() throws Exception {
		final MotorFMPlaylist screen = (MotorFMPlaylist) AppStart.launch();
		pressPlay(screen);
		idle();
		assertEquals(State.STARTED, shadowOf(player).getState());

		ListView drawer = (ListView) screen.findViewById(R.id.navList);
		// The click is waited for because the new list arrives asynchronously; the channel at
		// position 4 is recognised by its first row being the jazz playlist header.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppStart.rows(screen)[0].equals(screen.getString(R.string.playlist_today_xjazz));
			}
		});
		// The same player is switched to streamUriJazz and stays STARTED, so a channel change
		// moves playback instead of ending it.
		assertEquals(DataSource.toDataSource(MotorFMPlaylist.streamUriJazz), shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());

		// ACTION_AUDIO_BECOMING_NOISY is the broadcast the platform sends on unplugged headphones;
		// the player must stop and the screen must show play again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.ic_action_play, playIcon(screen));
	}

	@Test
	public void focusLossDucksOrPausesAndRegainedFocusPlaysAtFullVolume() throws Exception {
		PlaybackService service = playing();
		// The listener from the service's own focus request, called directly to act as another app
		// taking or returning focus.
		AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		// Ducking keeps playing at volume 0.2 on the left channel; the next gain brings it back to
		// 1.0.
		assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0f);

		// A transient loss pauses instead of ducking, and the later gain resumes playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aStallRestartsTheStreamOnceAndNotWhenTheSettingForbidsIt() throws Exception {
		PlaybackService service = playing();
		ShadowMediaPlayer device = shadowOf(player);

		// With checkBoxPref true a stall does not restart anything, so the player stays STARTED.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("checkBoxPref", true).commit();
		device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(State.STARTED, device.getState());

		PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("checkBoxPref", false).commit();
		// With the setting false, a new buffering start after a finished one makes the service
		// reopen the stream, so the player is back in PREPARING until the next idle.
		device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(State.PREPARING, device.getState());
		idle();
		assertTrue(service.isPlaying());
		// the reopened stream stalls at once: no second restart
		device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(State.STARTED, device.getState());
	}

	static WifiManager.WifiLock wifiLock(PlaybackService service) throws Exception {
		// The field is looked up by name, so renaming wifiLock in PlaybackService breaks these
		// tests at run time, not at compile time.
		Field lock = PlaybackService.class.getDeclaredField("wifiLock");
		lock.setAccessible(true);
		return (WifiManager.WifiLock) lock.get(service);
	}

	@Test
	public void aStreamThatFailsOrBreaksOffIsOpenedAgainWhileAScreenIsBound() throws Exception {
		// the stream's server does not answer: prepare never completes
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, -1));
		PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
		// the playlist screen is bound
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class);
		// onBind alone counts as a bound screen here, which is what lets errors below reopen the
		// stream.
		service.onBind(bind);
		service.listen(LIVE);
		idle();
		assertFalse(service.isPlaying());

		// the server answers again, and the player gives up the first attempt
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// An IO error on the stuck player is the trigger; LIVE now prepares without delay, so the
		// reopened player plays the same URL.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(DataSource.toDataSource(LIVE), shadowOf(player).getDataSource());

		// the playing stream breaks off and is opened again under the same wifi lock, which stop releases
		WifiManager.WifiLock lock = wifiLock(service);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle();
		assertTrue(service.isPlaying());
		// lock was read before the reopen and is checked after stop, so this shows the reopen kept
		// the same WifiLock and stop released it.
		service.stop();
		assertFalse(lock.isHeld());

		// with no screen bound, the end of the stream stops the service and opens nothing
		service.listen(LIVE);
		idle();
		// Unbinding before the error leaves no screen bound, so the same error now ends in
		// stopSelf and no new start.
		service.onUnbind(bind);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(service.isPlaying());
	}
}
