// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Entry point of the Cast API: the options a GoogleApiClient is built with, and the calls that a
 * connected client makes to the receiver app on the device (StandInCastDevice).
 */
public final class Cast {

    /** Set in the connection hint when the receiver app stopped while the client was away. */
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<CastOptions>();

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    /**
     * Only onApplicationDisconnected is offered here. The library's Listener also has callbacks
     * for application status, metadata and volume changes.
     */
    public static class Listener {

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class CastOptions {

        final CastDevice castDevice;
        final Listener listener;

        private CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            listener = builder.listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {

            private final CastDevice castDevice;
            private final Listener listener;

            private Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public static final class ApplicationConnectionResult {

        private final Status status;
        private final String sessionId;

        ApplicationConnectionResult(Status status, String sessionId) {
            this.status = status;
            this.sessionId = sessionId;
        }

        public Status getStatus() {
            return status;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    public static final class CastApi {

        private CastApi() {
        }

        /**
         * Starts the receiver app; with relaunchIfRunning false a running instance of the same
         * app is joined instead (same session).
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            StandInCastDevice.checkConnected(client);
            return new PendingResult<ApplicationConnectionResult>(
                    StandInCastDevice.launch(applicationId, relaunchIfRunning));
        }

        /**
         * Joins the running session sessionId of the receiver app; fails when that is not the
         * session running on the device.
         */
        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId, String sessionId) {
            StandInCastDevice.checkConnected(client);
            return new PendingResult<ApplicationConnectionResult>(
                    StandInCastDevice.join(applicationId, sessionId));
        }

        /**
         * This stub returns nothing, while the library returns a PendingResult<Status> for the
         * stop.
         */
        public void stopApplication(GoogleApiClient client) {
            StandInCastDevice.checkConnected(client);
            StandInCastDevice.stop();
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            StandInCastDevice.openChannel(client, namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
            StandInCastDevice.closeChannel(client, namespace);
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            StandInCastDevice.checkConnected(client);
            StandInCastDevice.setVolume(volume);
        }

        public double getVolume(GoogleApiClient client) {
            StandInCastDevice.checkConnected(client);
            return StandInCastDevice.getVolume();
        }
    }
}
