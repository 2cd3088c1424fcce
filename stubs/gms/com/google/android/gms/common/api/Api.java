// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built for (Cast.API) and the type of its options.
 */
public final class Api<O> {
}
