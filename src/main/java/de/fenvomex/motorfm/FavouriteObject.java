/*
 * Filled row by row by DBHelper.getAllFavourites; index i of each list belongs to the same
 * favourite.
 */
package de.fenvomex.motorfm;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored favourites as four parallel lists, one entry per favourite. The getters hand out the
 * same list objects on each call, so changes made by a caller are seen by every later caller.
 */
public class FavouriteObject {

	private List<String> artist = new ArrayList<String>();
	private List<String> time = new ArrayList<String>();
	private List<String> song = new ArrayList<String>();
	private List<String> url = new ArrayList<String>();

	/**
	 * Package-private, and it appends to all four lists at once, which keeps them the same length;
	 * the parameter order is artist, time, song, url.
	 */
	void add(String artist, String time, String song, String url) {
		this.artist.add(artist);
		this.time.add(time);
		this.song.add(song);
		this.url.add(url);
	}

	public List<String> getArtist() {
		return artist;
	}

	public List<String> getTime() {
		return time;
	}

	public List<String> getSong() {
		return song;
	}

	public List<String> getUrl() {
		return url;
	}
}
