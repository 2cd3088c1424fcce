// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    /**
     * No getter here, unlike the real getUrl().
     */
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
