/*
 * Each service carries the number stored for it in the scrobbles database; fromValue maps a stored
 * number back to its service.
 */
package de.fenvomex.motorfm.scrobbler;

/**
 * The scrobbling services the app can send to.
 */
public enum NetApp {
	LASTFM(1);

	private final int value;

	NetApp(int value) {
		this.value = value;
	}

	/**
	 * The number stored for this service in the scrobbles database.
	 */
	public int getValue() {
		return value;
	}

	public static NetApp fromValue(int value) {
		for (NetApp napp : values()) {
			if (napp.value == value) {
				return napp;
			}
		}
		// Any number without a constant, such as 2, throws.
		throw new IllegalArgumentException("Unknown NetApp value: " + value);
	}
}
