// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public final class MediaMetadata {

    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

    private final int mediaType;
    private final List<WebImage> images = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Images are stored but, unlike the library, never read back.
     */
    public void addImage(WebImage image) {
        images.add(image);
    }
}
