// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The one Cast device on this machine's stand-in network, kept in memory: the receiver app it
 * runs with its session, the media loaded there, play/pause, volume, and whether it can be
 * reached. CastContext publishes it as a media route; GoogleApiClient, Cast.CastApi and
 * RemoteMediaPlayer talk to it. Tests read its state through the public getters.
 */
public final class StandInCastDevice {

    public static final CastDevice DEVICE = new CastDevice("standin-cast-device", "Stand-in Cast device");

    // Cast status codes of the device's answers
    private static final int SUCCESS = 0;
    private static final int INVALID_REQUEST = 2001;
    private static final int APPLICATION_NOT_RUNNING = 2005;

    private static boolean reachable = true;
    private static String applicationId;
    private static String sessionId;
    private static String mediaUrl;
    private static boolean playing;
    private static double volume = 0.5;
    /** Message channels the connected senders opened: client -> namespace -> callback. */
    private static final Map<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>> channels =
            new HashMap<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>>();

    private StandInCastDevice() {
    }

    // ---- the device itself, for tests ----

    /** false makes every following GoogleApiClient.connect() fail, as with a device gone off the network. */
    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    /** Power cycle: reachable, no receiver app, nothing loaded, volume 0.5, no channels. */
    public static void reset() {
        reachable = true;
        stop();
        volume = 0.5;
        channels.clear();
    }

    /** The receiver app running on the device, or null. */
    public static String getApplicationId() {
        return applicationId;
    }

    /** The session of the running receiver app, or null. */
    public static String getSessionId() {
        return sessionId;
    }

    /** The URL of the loaded media, or null. */
    public static String getMediaUrl() {
        return mediaUrl;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static double getVolume() {
        return volume;
    }

    // ---- what the senders reach over the network ----

    /** Whether a client built with these Cast options gets a connection to this device. */
    public static boolean reaches(Object apiOptions) {
        if (!reachable || !(apiOptions instanceof Cast.CastOptions)) {
            return false;
        }
        CastDevice device = ((Cast.CastOptions) apiOptions).castDevice;
        return device != null && DEVICE.deviceId.equals(device.deviceId);
    }

    /** A disconnected client's channels are gone. */
    public static void disconnected(GoogleApiClient client) {
        channels.remove(client);
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static Cast.ApplicationConnectionResult launch(String appId, boolean relaunchIfRunning) {
        boolean wasLaunched = relaunchIfRunning || !appId.equals(applicationId);
        if (wasLaunched) {
            applicationId = appId;
            sessionId = UUID.randomUUID().toString();
            mediaUrl = null;
            playing = false;
        }
        return new Cast.ApplicationConnectionResult(new Status(SUCCESS), sessionId);
    }

    static Cast.ApplicationConnectionResult join(String appId, String joinSessionId) {
        if (sessionId == null || !appId.equals(applicationId) || !sessionId.equals(joinSessionId)) {
            return new Cast.ApplicationConnectionResult(new Status(APPLICATION_NOT_RUNNING), null);
        }
        return new Cast.ApplicationConnectionResult(new Status(SUCCESS), sessionId);
    }

    static void stop() {
        applicationId = null;
        sessionId = null;
        mediaUrl = null;
        playing = false;
    }

    static int load(String url, boolean autoplay) {
        if (sessionId == null) {
            return APPLICATION_NOT_RUNNING;
        }
        mediaUrl = url;
        playing = autoplay;
        for (GoogleApiClient client : channels.keySet()) {
            send(client, mediaStatusMessage());
        }
        return SUCCESS;
    }

    static int setPlaying(boolean play) {
        if (sessionId == null) {
            return APPLICATION_NOT_RUNNING;
        }
        if (mediaUrl == null) {
            return INVALID_REQUEST;
        }
        playing = play;
        for (GoogleApiClient client : channels.keySet()) {
            send(client, mediaStatusMessage());
        }
        return SUCCESS;
    }

    static int sendMediaStatus(GoogleApiClient client) {
        if (sessionId == null) {
            return APPLICATION_NOT_RUNNING;
        }
        send(client, mediaStatusMessage());
        return SUCCESS;
    }

    static void setVolume(double level) {
        volume = level;
    }

    static void openChannel(GoogleApiClient client, String namespace, Cast.MessageReceivedCallback callback) {
        Map<String, Cast.MessageReceivedCallback> open = channels.get(client);
        if (open == null) {
            open = new HashMap<String, Cast.MessageReceivedCallback>();
            channels.put(client, open);
        }
        open.put(namespace, callback);
    }

    static void closeChannel(GoogleApiClient client, String namespace) {
        Map<String, Cast.MessageReceivedCallback> open = channels.get(client);
        if (open != null) {
            open.remove(namespace);
        }
    }

    private static String mediaStatusMessage() {
        if (mediaUrl == null) {
            return "{\"type\":\"MEDIA_STATUS\",\"status\":[]}";
        }
        // With media loaded, this device only ever reports PLAYING or PAUSED, and an empty status
        // list otherwise. A real receiver also reports BUFFERING and IDLE states.
        return "{\"type\":\"MEDIA_STATUS\",\"status\":[{\"playerState\":\"" + (playing ? "PLAYING" : "PAUSED")
                + "\",\"media\":{\"contentId\":" + JSONObject.quote(mediaUrl) + "}}]}";
    }

    /**
     * Delivers a message on the client's media channel later on the main looper; it is dropped
     * when the channel is not open at that moment (closed meanwhile, or client disconnected).
     */
    private static void send(final GoogleApiClient client, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Cast.MessageReceivedCallback> open = channels.get(client);
                Cast.MessageReceivedCallback callback = open == null ? null : open.get(RemoteMediaPlayer.NAMESPACE);
                if (callback != null) {
                    callback.onMessageReceived(DEVICE, RemoteMediaPlayer.NAMESPACE, message);
                }
            }
        });
    }
}
