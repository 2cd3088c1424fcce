/*
 * Both overridden getters go through formatPlayedAt, which parses the stored instant again on
 * every call with new formatters.
 */
package de.fenvomex.motorfm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * One item of the track history: artist, title and cover as in Track, and playedAt (UTC, e.g.
 * "2026-12-16T09:12:00.000Z"). Time and date are given in Berlin local time.
 */
public class TrackRadiosphere extends Track {

	private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

	public TrackRadiosphere(String json) throws JSONException {
		super(json);
	}

	/**
	 * The day it was played as "dd.MM.yyyy"; empty when playedAt is missing or unreadable.
	 */
	public String getDate() {
		return formatPlayedAt("dd.MM.yyyy");
	}

	/**
	 * The time it was played as "HH:mm"; empty when playedAt is missing or unreadable.
	 */
	public String getTime() {
		return formatPlayedAt("HH:mm");
	}

	private String formatPlayedAt(String pattern) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The Z is a quoted literal, so the parser does not read a zone from it; setting UTC makes
		// the parsed time count as UTC.
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date playedAt;
		try {
			playedAt = in.parse(this.optString("playedAt"));
		} catch (ParseException e) {
			// A missing key gives an empty string, which fails to parse and also ends here.
			return "";
		}
		SimpleDateFormat out = new SimpleDateFormat(pattern, Locale.US);
		// Summer time is applied: 09:12 UTC gives 10:12 in winter and 11:12 in summer.
		out.setTimeZone(BERLIN);
		return out.format(playedAt);
	}
}
