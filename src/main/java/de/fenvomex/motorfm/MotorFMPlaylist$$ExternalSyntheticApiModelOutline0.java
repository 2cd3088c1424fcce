package de.fenvomex.motorfm;

import android.app.Notification;
import android.app.NotificationChannel;

/**
 * Each method forwards one platform call. startForeground with a service type, NotificationChannel
 * and getSystemService(Class) need newer API levels, so callers must check the SDK version first.
 */
public final class MotorFMPlaylist$$ExternalSyntheticApiModelOutline0 {

	public static void m(PlaybackService service, int notificationId, Notification notification, int foregroundServiceType) {
		service.startForeground(notificationId, notification, foregroundServiceType);
	}

	public static NotificationChannel m(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	public static Object m(MotorFMPlaylist playlist, Class serviceClass) {
		return playlist.getSystemService(serviceClass);
	}

}
