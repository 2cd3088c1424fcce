/*
 * Parses a JSON object whose "items" array holds one entry per played track, building a
 * TrackRadiosphere from each entry. A missing "items" key throws JSONException, which the playlist
 * loader catches and logs. addTracks appends another array after this list's tracks and returns
 * the combined array, leaving this list unchanged.
 */
package de.fenvomex.motorfm;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackListRadiosphere extends JSONObject implements TrackListInterface {

	private String status;

	private TrackInterface[] tracks;

	public TrackListRadiosphere(String json) throws JSONException {
		super(json);

		JSONArray jsonArray = this.getJSONArray("items");

		this.tracks = new TrackRadiosphere[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			TrackRadiosphere t = new TrackRadiosphere(jsonArray.get(i).toString());
			this.tracks[i] = t;
		}
	}

	public TrackInterface[] getTracks() {
		return tracks;
	}

	public void setTracks(TrackInterface[] tracks) {
		this.tracks = tracks;
	}

	public TrackInterface[] addTracks(TrackInterface[] moreTracks) {
		
		TrackInterface[] newtracks = Arrays.copyOf(this.tracks, this.tracks.length+ moreTracks.length);
		
		System.arraycopy(moreTracks, 0, newtracks, this.tracks.length, moreTracks.length);
		
		return newtracks;
	}

}
