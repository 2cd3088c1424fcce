// Stand-in for Google Play services' Cast API / the Cast device, for running the app's own cast code
// on this machine (Play services and a Chromecast are not available here).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.StandInCastDevice;

/**
 * Device discovery: the shared instance puts a route provider into the app's MediaRouter that
 * publishes the stand-in device as one route. The route's control filter carries every Cast
 * category that the current discovery request asks for (so it matches a selector built with
 * CastMediaControlIntent.categoryForCast), and its extras carry the CastDevice.
 */
public final class CastContext {

    /** Descriptor id of the route to the stand-in device. */
    private static final String ROUTE_ID = "standin-cast-route";

    private static CastContext sharedInstance;

    private final StandInRouteProvider routeProvider;

    private CastContext(Context context) {
        routeProvider = new StandInRouteProvider(context);
    }

    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        // a provider the router already has is not added twice
        MediaRouter.getInstance(context).addProvider(sharedInstance.routeProvider);
        return sharedInstance;
    }

    private static final class StandInRouteProvider extends MediaRouteProvider {

        private boolean selected;

        StandInRouteProvider(Context context) {
            super(context);
            publishRoute();
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            publishRoute();
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            if (!ROUTE_ID.equals(routeId)) {
                return null;
            }
            return new RouteController() {
                @Override
                public void onSelect() {
                    selected = true;
                    publishRoute();
                }

                @Override
                public void onUnselect() {
                    selected = false;
                    publishRoute();
                }
            };
        }

        private void publishRoute() {
            IntentFilter filter = new IntentFilter();
            MediaRouteDiscoveryRequest request = getDiscoveryRequest();
            if (request != null) {
                for (String category : request.getSelector().getControlCategories()) {
                    if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                        filter.addCategory(category);
                    }
                }
            }
            Bundle extras = new Bundle();
            StandInCastDevice.DEVICE.putInBundle(extras);
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID,
                    StandInCastDevice.DEVICE.getFriendlyName())
                    .setEnabled(true)
                    .setConnectionState(selected ? MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                            : MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .addControlFilter(filter)
                    .setExtras(extras)
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }
    }
}
