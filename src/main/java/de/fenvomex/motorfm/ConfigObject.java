/*
 * A plain carrier: each setter stores the reference it gets, and each getter hands the same
 * reference back without copying. Arrays, database, network manager and adapter given to it are
 * therefore shared with whoever reads them later, so changing an array after setting it also
 * changes what the next activity instance sees. Fields that were never set keep their defaults:
 * null for objects and false for the flags.
 */
package de.fenvomex.motorfm;

import android.widget.ArrayAdapter;

import de.fenvomex.motorfm.scrobbler.NetworkerManager;
import de.fenvomex.motorfm.scrobbler.util.ScrobblesDatabase;

/**
 * State of MotorFMPlaylist that is handed to the next instance on a configuration change.
 */
public class ConfigObject {

	/**
	 * False until the first playlist has been put on the screen.
	 */
	public boolean initalLoaded = false;

	/**
	 * The arrays are stored independently; nothing here checks that they have the same length or
	 * belong together.
	 */
	private String[] timesAndSongs;
	private String[] times;
	private String[] songs;
	private String[] artists;
	private String[] coverurls;

	/**
	 * Passing these on lets the next instance keep using the same database and manager instead of
	 * creating new ones.
	 */
	private ScrobblesDatabase mDb;
	private NetworkerManager mNetManager;

	private boolean todayView;
	private boolean streamFix;
	private boolean playing;

	private String title;
	private String currentStream;

	/**
	 * Raw ArrayAdapter type, so the compiler does not check the element type.
	 */
	private ArrayAdapter adapter;

	public boolean isInitalLoaded() {
		return initalLoaded;
	}

	public void setInitalLoaded(boolean initalLoaded) {
		this.initalLoaded = initalLoaded;
	}

	public String[] getTimesAndSongs() {
		return timesAndSongs;
	}

	public void setTimesAndSongs(String[] timesAndSongs) {
		this.timesAndSongs = timesAndSongs;
	}

	public String[] getTimes() {
		return times;
	}

	public void setTimes(String[] times) {
		this.times = times;
	}

	public String[] getSongs() {
		return songs;
	}

	public void setSongs(String[] songs) {
		this.songs = songs;
	}

	public String[] getArtists() {
		return artists;
	}

	public void setArtists(String[] artists) {
		this.artists = artists;
	}

	public String[] getCoverurls() {
		return coverurls;
	}

	public void setCoverurls(String[] coverurls) {
		this.coverurls = coverurls;
	}

	public ScrobblesDatabase getMDb() {
		return mDb;
	}

	public void setMDb(ScrobblesDatabase mDb) {
		this.mDb = mDb;
	}

	public NetworkerManager getMNetManager() {
		return mNetManager;
	}

	public void setMNetManager(NetworkerManager mNetManager) {
		this.mNetManager = mNetManager;
	}

	public boolean isTodayView() {
		return todayView;
	}

	public void setTodayView(boolean todayView) {
		this.todayView = todayView;
	}

	public void setStreamFix(boolean streamFix) {
		this.streamFix = streamFix;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCurrentStream() {
		return currentStream;
	}

	public void setCurrentStream(String currentStream) {
		this.currentStream = currentStream;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public ArrayAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ArrayAdapter adapter) {
		this.adapter = adapter;
	}
}
