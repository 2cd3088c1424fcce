// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The answer of a call to the device. The device has already acted when the call returns; the
 * answer reaches the callback later on the main looper, as a real asynchronous result does.
 */
public final class PendingResult<R> {

    private final R result;

    /**
     * Public and concrete here; the real PendingResult is an abstract class.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
