// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender side of the device's media channel. Commands go to the device; the device answers with
 * MEDIA_STATUS messages on the channel, which reach this player once it is registered through
 * Cast.CastApi.setMessageReceivedCallbacks.
 */
public final class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {

        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {

        void onMetadataUpdated();
    }

    public static final class MediaChannelResult {

        private final Status status;

        MediaChannelResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaStatus mediaStatus;
    private String contentId;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * The status last reported by the device; null while nothing is loaded there.
     */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
            boolean autoplay) {
        StandInCastDevice.checkConnected(client);
        // Here the device's status code is known at once. The library's result completes only
        // after the receiver answers.
        return result(StandInCastDevice.load(mediaInfo.getContentId(), autoplay));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        StandInCastDevice.checkConnected(client);
        return result(StandInCastDevice.setPlaying(true));
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        StandInCastDevice.checkConnected(client);
        return result(StandInCastDevice.setPlaying(false));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        StandInCastDevice.checkConnected(client);
        return result(StandInCastDevice.sendMediaStatus(client));
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult(new Status(statusCode)));
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            JSONArray status = json.getJSONArray("status");
            String newContentId = null;
            if (status.length() == 0) {
                mediaStatus = null;
            } else {
                JSONObject entry = status.getJSONObject(0);
                String state = entry.getString("playerState");
                // States other than PLAYING and PAUSED, such as BUFFERING, become IDLE here. The
                // library has a separate PLAYER_STATE_BUFFERING.
                mediaStatus = new MediaStatus("PLAYING".equals(state) ? MediaStatus.PLAYER_STATE_PLAYING
                        : "PAUSED".equals(state) ? MediaStatus.PLAYER_STATE_PAUSED
                        : MediaStatus.PLAYER_STATE_IDLE);
                newContentId = entry.getJSONObject("media").getString("contentId");
            }
            boolean mediaChanged = newContentId == null ? contentId != null : !newContentId.equals(contentId);
            contentId = newContentId;
            if (mediaChanged && metadataListener != null) {
                metadataListener.onMetadataUpdated();
            }
            if (statusListener != null) {
                statusListener.onStatusUpdated();
            }
        } catch (JSONException e) {
            // not a media status message
        }
    }
}
