/*
 * Streams audio from a URL through one MediaPlayer inside an Android service that clients bind to
 * via ListenBinder. listen stops any current playback, requests audio focus, goes foreground with
 * a notification and prepares the source asynchronously. onPrepared then marks the player ready,
 * and play takes a wifi lock, starts the player and posts a sticky CHANGE broadcast. The
 * isPrepared flag gates every player call that needs a prepared state. When a stream completes,
 * fails or starts buffering (subject to device, preference and timing checks), cleanup drops the
 * notification and sticky broadcasts. The service then plays the next queued URL, stops itself
 * when no client is bound and nothing plays, or reconnects to the same URL.
 */
package de.fenvomex.motorfm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

public class PlaybackService extends Service implements
	OnPreparedListener,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener,
	MusicFocusable
{

	private final static String LOG_TAG = PlaybackService.class.getName();

	/**
	 * Broadcast actions share one prefix: UPDATE carries progress extras, CHANGE carries a title,
	 * and CLOSE is sent from cleanup with no extras.
	 */
	private final static String SERVICE_PREFIX = "de.fenvomex.fluxfm.";
	public final static String SERVICE_UPDATE_NAME = SERVICE_PREFIX + "UPDATE";
	public final static String SERVICE_CHANGE_NAME = SERVICE_PREFIX + "CHANGE";
	public final static String SERVICE_CLOSE_NAME  = SERVICE_PREFIX + "CLOSE";

	/**
	 * Extra keys: title goes on CHANGE; duration, downloaded and position go on UPDATE, all in
	 * milliseconds as MediaPlayer reports them.
	 */
	public final static String EXTRA_TITLE      = "title";
	public final static String EXTRA_DURATION   = "duration";
	public final static String EXTRA_DOWNLOADED = "downloaded";
	public final static String EXTRA_POSITION   = "position";

	/**
	 * Acquired in onCreate and released and nulled in onDestroy, so the CPU stays awake for the
	 * service's whole life, apart from the player's own wake mode.
	 */
	public static WakeLock WAKELOCK = null;
	private final static int RESUME_REWIND_TIME = 3000;

	private MediaPlayer mediaPlayer;
	/**
	 * Optional client callbacks, each invoked after the service has done its own handling of the
	 * same event.
	 */
	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;

	/**
	 * True only between onPrepared and the next reset in listen or stop; MediaPlayer throws
	 * IllegalStateException for many calls outside the prepared states.
	 */
	private boolean isPrepared = false;
	/**
	 * Number of bound clients; at zero, onUnbind and onCompletion may stop the service.
	 */
	private int bindCount = 0;
	private boolean isPausedInCall = false;
	/**
	 * Latest buffering percentage (0 to 100), used to derive the downloaded milliseconds.
	 */
	private int lastBufferPercent = 0;
	
	/**
	 * Code of the previous onInfo call, with -1 meaning none yet; being static, it keeps its value
	 * across service instances in the same process.
	 */
	private static int lastWarn = -1;
	
	/**
	 * Epoch milliseconds of the last buffering restart; the initial 0 lets the first restart
	 * through.
	 */
	private long lastRestart =0;

	/**
	 * Remembered so each sticky intent can be removed before its replacement is sent, and again in
	 * cleanup.
	 */
	private Intent lastUpdateBroadcast;
	private Intent lastChangeBroadcast;

	AudioFocusHelper mAudioFocusHelper = null;
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	

	private WifiLock wifiLock;
	
	
	/**
	 * Queue of further stream URLs, consumed from the head in onCompletion; url is the current
	 * stream and is reused for reconnects.
	 */
	private List<String> playlistUrls;
	private String url;

	/**
	 * Same id for startForeground and for every cancel, so cancel removes the playback
	 * notification.
	 */
	private final static int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;

	@Override
	public void onCreate()
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		final PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WAKELOCK = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mfmplayer:wakelock");
		WAKELOCK.acquire();
		
		// The service handles all player events itself and forwards completion and prepare events
		// to the client listeners.
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		
		mediaPlayer.setOnPreparedListener(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Log.w(LOG_TAG, "Playback service created");
		// Focus changes come back through the MusicFocusable callbacks onGainedAudioFocus and
		// onLostAudioFocus.
		mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		bindCount++;
		Log.d(LOG_TAG, "Bound PlaybackService, count " + bindCount);
		// Bound clients get the service object itself through ListenBinder.getService and call its
		// public methods directly.
		return new ListenBinder();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		bindCount--;
		Log.d(LOG_TAG, "Unbinding PlaybackService, count " + bindCount);

		// Stops only when the last client has left and nothing is playing, so a running stream
		// outlives its activity. Returning false means onRebind is not called for later binds.
		if (isPlaying() || bindCount != 0)
		{
			Log.d(LOG_TAG, "Will not stop self");
		}
		else
		{
			Log.w(LOG_TAG, "Will stop self");
			stopSelf();
		}

		return false;
	}

	/**
	 * This and the getters below return false or 0 until the player is prepared, so clients can
	 * poll them at any time.
	 */
	public boolean isPlaying()
	{
		if (isPrepared)
		{
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	public int getPosition()
	{
		if (isPrepared)
		{
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public int getDuration()
	{
		if (isPrepared)
		{
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	public int getCurrentPosition()
	{
		if (isPrepared)
		{
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Silently ignored when not prepared.
	 */
	public void seekTo(int milis)
	{
		if (isPrepared)
		{
			mediaPlayer.seekTo(milis);
		}
	}

	/**
	 * Puts the service in the foreground with a notification that opens MotorFMPlaylist, passing
	 * the ticker and content texts as extras.
	 */
	public void startForgeroundService()
	{
		String tickerText = "";
		String contentText = "";
		
		tickerText = getString(R.string.stream_plays);
		contentText = getString(R.string.stream_plays_notification);
		
		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(this, MotorFMPlaylist.class);
		notificationIntent.putExtra("extendedTitle", tickerText);
		notificationIntent.putExtra("extendedText", contentText);
		notificationIntent.setAction("android.intent.action.VIEW");
		notificationIntent.addCategory("android.intent.category.DEFAULT");
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    PendingIntent intent = null;
	    // Both branches make the PendingIntent immutable; from M on, FLAG_CANCEL_CURRENT also
	    // replaces any existing one, so the new extras apply.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    }else{
	    	intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);	
	    }
		

		@SuppressWarnings("deprecation")
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		notificationBuilder.setSmallIcon(R.drawable.icon); // set icon
		notificationBuilder.setContentIntent(intent); // open playlist if clicked
		notificationBuilder.setContentTitle(tickerText);
		notificationBuilder.setContentText(contentText);

		
		Notification notification = notificationBuilder.build();
		
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		
		// This notification, on channel fluxfmnoti, is the one passed to startForeground.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fluxfmnoti")
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(intent)
                .setContentTitle(tickerText)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notification = builder.build();

	    // From TIRAMISU on, the media playback foreground service type is declared explicitly.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	startForeground(NOTIFICATION_ID, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
	    }else{
	    	startForeground(NOTIFICATION_ID, notification);
	    }

	}

	public void play()
	{
		// play is reached from onPrepared and the focus callbacks; before preparation it only
		// logs.
		if (!isPrepared)
		{
			Log.e(LOG_TAG, "play - not prepared");
			return;
		}

		
		WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The lock is created once and reused; it is acquired only when not already held.
		// UnsupportedOperationException is only logged, so playback still starts without it.
		if (wifiLock == null)
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "fluxfmlock");
		try {
			if (!wifiLock.isHeld())
				wifiLock.acquire();
		} catch (UnsupportedOperationException e) {
			Log.i(LOG_TAG, "wifi lock not acquired");
		}
		
		
		
		mediaPlayer.start();



		// Removing the previous sticky intent first leaves at most one sticky CHANGE broadcast.
		if (lastChangeBroadcast != null)
		{
			getApplicationContext().removeStickyBroadcast(lastChangeBroadcast);
		}

		lastChangeBroadcast = new Intent(SERVICE_CHANGE_NAME);
		lastChangeBroadcast.putExtra(EXTRA_TITLE, "TODO4");
		getApplicationContext().sendStickyBroadcast(lastChangeBroadcast);

	}

	public void pause()
	{
		Log.d(LOG_TAG, "pause");

		giveUpAudioFocus();

		// isPrepared stays true, so play resumes from the paused position without preparing again.
		if (isPrepared)
		{
			mediaPlayer.pause();
		}
		releaseWifiLock();

		notificationManager.cancel(NOTIFICATION_ID);

	}

	public void stop()
	{
		Log.d(LOG_TAG, "stop");
		
		giveUpAudioFocus();

		if (isPrepared)
		{
			// stop followed by reset returns the player to its idle state, so isPrepared is
			// cleared and listen is needed to play again.
			mediaPlayer.stop();
			mediaPlayer.reset();
			isPrepared = false;
		}
		releaseWifiLock();

		cleanup();
	}

	/**
	 * Called on pause and stop; play acquires the lock again.
	 */
	private void releaseWifiLock()
	{
		if (wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
	}

	void giveUpAudioFocus()
	{
		// The state becomes NoFocusNoDuck only if abandonFocus reports success; otherwise it stays
		// Focused.
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
		{
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}
	
	void tryToGetAudioFocus() {
        // Requests focus only when it is not already held. A refusal leaves the state unchanged,
        // and listen carries on anyway.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

	public void listen(String url) throws IllegalArgumentException, IllegalStateException,
			IOException
	{
		if (this.isPlaying())
		{
			stop();
		}
		// Order matters: the URL is stored for later reconnects and the service goes foreground
		// before the asynchronous prepare. reset clears any previous source, since setDataSource
		// is only valid on an idle player. Errors from setDataSource reach the caller.
		tryToGetAudioFocus();
		this.url = url;
		startForgeroundService();

		Log.d(LOG_TAG, "reset: " + url);
		isPrepared = false;
		mediaPlayer.reset();
		mediaPlayer.setDataSource(url);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		Log.d(LOG_TAG, "Preparing: " + url);
		// Returns at once; playback begins in onPrepared.
		mediaPlayer.prepareAsync();
		Log.d(LOG_TAG, "Waiting for prepare");
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{

		Log.d(LOG_TAG, "Prepared");

		if (mediaPlayer != null)
		{
			// Set before play, which returns early while isPrepared is false.
			isPrepared = true;
		}
		play();
		if (onPreparedListener != null)
		{
			onPreparedListener.onPrepared(mp);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.w(LOG_TAG, "Service exiting");

		// stop releases focus and the wifi lock while the player still exists; only then is it
		// released and nulled, which the focus callbacks check for.
		stop();

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		giveUpAudioFocus();
		
		
		// Any failure releasing the lock here is logged and ignored so shutdown continues.
		if (wifiLock != null) {
			try 
			{
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			} 
			catch (Throwable th) {
				Log.i(LOG_TAG,"wifi lock not reeleased");
				// ignoring failure to unlock
			}
		}
				
		
		if (WAKELOCK != null && WAKELOCK.isHeld())
		{
			WAKELOCK.release();
			WAKELOCK = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Updates that arrive before preparation are dropped.
		if (isPrepared)
		{
			lastBufferPercent = percent;
		}
	}

	private void updateProgress()
	{
		if (isPrepared 
			&& mediaPlayer != null 
			&& mediaPlayer.isPlaying())
		{

			if (lastUpdateBroadcast != null)
			{
				getApplicationContext().removeStickyBroadcast(lastUpdateBroadcast);
			}
			lastUpdateBroadcast = new Intent(SERVICE_UPDATE_NAME);

			lastUpdateBroadcast.putExtra(EXTRA_DURATION, mediaPlayer.getDuration());
			// Buffered share of the duration, e.g. 40 percent of 180000 ms gives 72000 ms.
			lastUpdateBroadcast.putExtra(EXTRA_DOWNLOADED,
					(int) ((lastBufferPercent / 100d) * (mediaPlayer.getDuration())));
			lastUpdateBroadcast.putExtra(EXTRA_POSITION, mediaPlayer.getCurrentPosition());
			getApplicationContext().sendStickyBroadcast(lastUpdateBroadcast);

		}

	}
	
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.w(LOG_TAG, "onComplete()");

		if (!isPrepared)
		{
			Log.w(LOG_TAG,
					"MediaPlayer refused to play current item. Bailing on prepare.");
		}

		// Notification and broadcasts are cleared before any reconnect, because listen posts a
		// fresh notification.
		cleanup();
		if (onCompletionListener != null)
		{
			onCompletionListener.onCompletion(mp);
		}

		if (playlistUrls != null && playlistUrls.size() > 0)
		{
			// The entry leaves the queue before listen, so a URL that throws is logged and
			// skipped, not retried.
			String tmp = playlistUrls.remove(0);
			try
			{
				listen(tmp);
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "", e);
			}
			catch (IllegalStateException e)
			{
				Log.e(LOG_TAG, "", e);
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "", e);
			}
			
			return;
		}
		// With no bound client and nothing playing the service ends; otherwise it reconnects to
		// the same URL. Only an IllegalStateException also shows a toast.
		if (bindCount == 0 && !isPlaying())
		{
			stopSelf();
			return;
		}

		Log.w(LOG_TAG, "Stream not finished, retrying!");
		try
		{
			listen(this.url);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "", e);
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "", e);
			
			Toast.makeText(this.getApplicationContext(), R.string.stream_interrupted, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.w(LOG_TAG, "onError(" + what + ", " + extra + ")");

		giveUpAudioFocus();
		if (!isPrepared)
		{
			Log.w(LOG_TAG,
					"MediaPlayer refused to play current item. Bailing on prepare.");
		}
		// Returning false makes MediaPlayer call onCompletion next, so an error goes through the
		// reconnect logic there.
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		Log.w(LOG_TAG, "onInfo(" + what + ", " + extra + " lastWarn: " +lastWarn +" )");
		
		// The preference is read again on each call, so a change takes effect at the next info
		// event.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		 boolean restartDisabled = sharedPref.getBoolean("checkBoxPref", false);
		
		
		// The start of buffering restarts the stream, except on the listed devices or when the user
		// has set the "checkBoxPref" preference.
		if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START 
				&& !Build.DEVICE.equals("htc_m8") 
				&& !Build.DEVICE.equals("kminilte")  
				&& !Build.DEVICE.equalsIgnoreCase("Tab2A7-10F")
				&& !Build.DEVICE.equalsIgnoreCase("trlte") 
				&& !Build.DEVICE.equalsIgnoreCase("zerolte")
				&& !restartDisabled)
		{
			// restart at most once per buffering phase and every 5 seconds
			java.util.Date date= new java.util.Date();
			// Restarts only if the previous info code was not also the start of buffering, and no
			// sooner than 5000 ms after the last restart.
			if((lastWarn != MediaPlayer.MEDIA_INFO_BUFFERING_START)&&lastRestart < date.getTime()-5*1000)
			{
				// Example: with lastRestart at 10000, an event at 14000 is skipped because 10000
				// is not below 9000, while one at 16000 restarts.
				lastRestart = date.getTime();
				
				Log.w(LOG_TAG, "isplaying: " + mp.isPlaying());
				// Same shutdown-or-reconnect handling as onCompletion, without the queue step.
				// Only IOException is caught here, so other exceptions from listen leave onInfo.
				cleanup();
				if (onCompletionListener != null)
				{
					onCompletionListener.onCompletion(mp);
				}
		
				if (bindCount == 0 && !isPlaying())
				{
					stopSelf();
				}
				else
				{
					Log.w(LOG_TAG, "Stream not finished, retrying!");
					try
					{
						listen(this.url);
					}
					catch (IOException e)
					{
						Log.e(LOG_TAG, "", e);
					}
				}
			}
		}
		// Recorded after the check, so a second start of buffering in a row does not restart again.
		lastWarn = what;
		return false;
		
	}

	/**
	 * Tears down only the visible state (notification, sticky broadcasts, foreground status) and
	 * announces CLOSE; the player and locks are not touched.
	 */
	private void cleanup()
	{
		notificationManager.cancel(NOTIFICATION_ID);

		if (lastChangeBroadcast != null)
		{
			getApplicationContext().removeStickyBroadcast(lastChangeBroadcast);
		}

		if (lastUpdateBroadcast != null)
		{
			getApplicationContext().removeStickyBroadcast(lastUpdateBroadcast);
		}

		stopForeground(true);

		getApplicationContext().sendBroadcast(new Intent(SERVICE_CLOSE_NAME));
	}


	private boolean isPlaylist(String url)
	{
		return url.indexOf("m3u") > -1 || url.indexOf("pls") > -1;
	}

	void configAndStartMediaPlayer()
	{
		// play returns early when the player isn't prepared, so the branches below are harmless on
		// an idle player.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck)
		{
			// no focus and no ducking: pause if still playing
			if (isPlaying())
			{
				pause();
			}
		}
		else
		{
			if (mAudioFocus == AudioFocus.NoFocusCanDuck)
			{
				if (mediaPlayer != null)
				{
					// Ducking keeps playback going at 20 percent volume; full focus restores 1.0.
					mediaPlayer.setVolume(0.2f, 0.2f);
				}
			}
			else if (mediaPlayer != null)
			{
				mediaPlayer.setVolume(1.0f, 1.0f);
			}
			if (!isPlaying())
			{
				play();
			}
		}
	}

	@Override
	public void onGainedAudioFocus()
	{
		mAudioFocus = AudioFocus.Focused;
		// mediaPlayer is null after onDestroy, and focus can still arrive then.
		if (mediaPlayer != null)
		{
			configAndStartMediaPlayer();
		}
	}

	@Override
	public void onLostAudioFocus(boolean canDuck)
	{
		// The new state is always recorded, but playback is adjusted only when something is
		// playing.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		if (isPlaying())
		{
			configAndStartMediaPlayer();
		}
	}

	/**
	 * Each setter keeps a single listener, replacing the previous one; null turns the callback
	 * off.
	 */
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		this.onCompletionListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener)
	{
		this.onPreparedListener = listener;
	}
	
	
	public class ListenBinder extends Binder
	{
		public PlaybackService getService()
		{
			return PlaybackService.this;
		}
	}

	enum PauseReason
	{
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	};

	// Do we have audio focus?
	enum AudioFocus
	{
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
						// ("ducking")
		Focused
		// we have full audio focus
	}
	
	private int getNotificationIcon() {
        return R.drawable.icon_noti_new;
    }

}
