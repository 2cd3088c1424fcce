/*
 * A Track is built only through Builder, and all fields except the queued flag are final. setRowId
 * is package-private, so only code in this package, such as ScrobblesDatabase, gives a track its
 * row id.
 */
package de.fenvomex.motorfm.scrobbler.util;

/**
 * A played track to be scrobbled: artist, title and the time it was played (seconds since the
 * epoch). rowId is its id in the scrobbles database, -1 until it is stored.
 */
public class Track {

	private final String artist;
	private final String track;
	private final long when;
	private final long rowId;
	/**
	 * Set by ScrobblesDatabase.fetchScrobbles on each track it reads back from the queue.
	 */
	private boolean queued = false;

	private Track(Builder b) {
		this.artist = b.artist;
		this.track = b.track;
		this.when = b.when;
		this.rowId = b.rowId;
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public long getWhen() {
		return when;
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Marks the track as waiting in the scrobble queue.
	 */
	public void setQueued() {
		queued = true;
	}

	public static class Builder {
		private String artist;
		private String track;
		/**
		 * Stays 0 when setWhen is never called.
		 */
		private long when;
		private long rowId = -1;

		public Builder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder setTrack(String track) {
			this.track = track;
			return this;
		}

		public Builder setWhen(long when) {
			this.when = when;
			return this;
		}

		Builder setRowId(long rowId) {
			this.rowId = rowId;
			return this;
		}

		/**
		 * Each build makes a new Track from the builder's current values, so one builder can
		 * produce several tracks.
		 */
		public Track build() {
			return new Track(this);
		}
	}
}
