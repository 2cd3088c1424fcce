// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common;

/**
 * Why GoogleApiClient.connect() failed.
 */
public final class ConnectionResult {

    /** The device could not be reached on the network. */
    public static final int NETWORK_ERROR = 7;

    /**
     * Unreadable here; the real class exposes it through getErrorCode().
     */
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
