/*
 * Common shape for parsed track lists: get or replace the tracks, or join them with more.
 */
package de.fenvomex.motorfm;

public interface TrackListInterface{


	public TrackInterface[] getTracks();

	public void setTracks(TrackInterface[] tracks);

	
	public TrackInterface[] addTracks(TrackInterface[] trackList2);
}
