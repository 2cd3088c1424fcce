/*
 * The constructor parses the JSON text and throws JSONException for text that is not an object;
 * each getter then reads one key.
 */
package de.fenvomex.motorfm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of the old playlist API: artist, title, cover, date ("yyyy-MM-dd") and time ("HH:mm").
 * A missing key gives an empty string.
 */
public class Track extends JSONObject implements TrackInterface {

	public Track(String json) throws JSONException {
		super(json);
	}

	public String getArtist() {
		return this.optString("artist");
	}

	public String getCoverurl() {
		return this.optString("cover");
	}

	public String getTitle() {
		return this.optString("title");
	}

	/**
	 * The date as "dd.MM.yyyy". A value not in the form "yyyy-MM-dd" is returned as it is.
	 */
	public String getDate() {
		String date = this.optString("date");
		// An empty or dash-free value splits into one part and is returned unchanged; with three
		// parts they are joined in reverse order.
		String[] parts = date.split("-");
		if (parts.length != 3) {
			return date;
		}
		return parts[2] + "." + parts[1] + "." + parts[0];
	}

	public String getTime() {
		return this.optString("time");
	}
}
