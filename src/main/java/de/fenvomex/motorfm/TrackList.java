/*
 * Parses a JSON object that has a "status" string and a "tracks" array, turning each array element
 * into a Track. A missing key makes the constructor throw JSONException. addTracks returns a new,
 * longer array and leaves this list's own array unchanged.
 */
package de.fenvomex.motorfm;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackList extends JSONObject implements TrackListInterface {

	private String status;

	private TrackInterface[] tracks;

	public TrackList(String json) throws JSONException {
		super(json);

		this.status = this.getString("status");

		JSONArray jsonArray = this.getJSONArray("tracks");

		this.tracks = new Track[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			Track t = new Track(jsonArray.get(i).toString());
			this.tracks[i] = t;
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public TrackInterface[] getTracks() {
		return tracks;
	}

	public void setTracks(TrackInterface[] tracks) {
		this.tracks = tracks;
	}

	public TrackInterface[] addTracks(TrackInterface[] moreTracks) {
		
		// The copy is padded with nulls up to the combined length, and arraycopy then fills the
		// tail. For example, 3 own tracks and 2 more give 5 slots, with the added tracks at
		// indices 3 and 4.
		TrackInterface[] newtracks = Arrays.copyOf(this.tracks, this.tracks.length+ moreTracks.length);
		
		System.arraycopy(moreTracks, 0, newtracks, this.tracks.length, moreTracks.length);
		
		return newtracks;
	}

}
