// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.StandInCastDevice;
import com.google.android.gms.common.ConnectionResult;

/**
 * The connection to the Cast device named in the options of addApi. connect() answers later on
 * the main looper: onConnected when the stand-in device can be reached, else onConnectionFailed.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private Object apiOptions;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        /**
         * The context is ignored here, unlike Play services, which uses it to reach Google Play
         * services.
         */
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            // Only the options of the last API added are kept, whereas the real builder keeps
            // every API.
            apiOptions = options;
            return this;
        }

        /**
         * Replaces earlier callbacks, whereas the real builder registers each one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        /**
         * Likewise replaces an earlier listener instead of adding to it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Object apiOptions;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        apiOptions = builder.apiOptions;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    // disconnect() came first
                    return;
                }
                connecting = false;
                if (StandInCastDevice.reaches(apiOptions)) {
                    connected = true;
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                } else if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        StandInCastDevice.disconnected(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
