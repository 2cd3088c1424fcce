// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common.api;

/**
 * Outcome of a call to the device; status code 0 means success.
 */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
