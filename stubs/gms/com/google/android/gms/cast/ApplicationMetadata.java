// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

/**
 * Describes the receiver app running on the device.
 */
public final class ApplicationMetadata {

    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        return applicationId;
    }
}
