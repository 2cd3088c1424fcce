/*
 * Integer division drops the milliseconds: 1999 ms gives 1 second.
 */
package de.fenvomex.motorfm.scrobbler.util;

public class Util {

	/**
	 * The current time in seconds since the epoch (UTC).
	 */
	public static long currentTimeSecsUTC() {
		return System.currentTimeMillis() / 1000;
	}
}
