// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * A Cast device as a media route carries it in its extras.
 */
public final class CastDevice {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    /**
     * There is no getDeviceId here, unlike the library's CastDevice; only the friendly name has a
     * public getter.
     */
    final String deviceId;
    private final String friendlyName;

    CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /**
     * The device a route's extras carry, or null when they carry none.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Bundle device = extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null) {
            return null;
        }
        return new CastDevice(device.getString("deviceId"), device.getString("friendlyName"));
    }

    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("deviceId", deviceId);
        device.putString("friendlyName", friendlyName);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }
}
