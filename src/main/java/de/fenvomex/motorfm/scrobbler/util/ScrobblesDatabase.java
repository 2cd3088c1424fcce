/*
 * A played track is first stored with insertTrack and then queued once per service with
 * insertScrobble, using the returned row id. fetchScrobbles reads a service's queue through a join
 * of the two tables. deleteScrobbles removes sent entries and, in the same transaction, any track
 * left without a queue entry. Every method except close uses mDb, which is null until open().
 */
package de.fenvomex.motorfm.scrobbler.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import de.fenvomex.motorfm.scrobbler.NetApp;

/**
 * The scrobble queue: played tracks, and one scrobble row per track and service until the track
 * has been sent to that service. open() must be called before use.
 */
public class ScrobblesDatabase {

	private static final String DATABASE_NAME = "scrobbles.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_TRACKS = "tracks";
	private static final String TABLE_SCROBBLES = "scrobbles";

	private static final String KEY_ID = "_id";
	private static final String KEY_ARTIST = "artist";
	private static final String KEY_TRACK = "track";
	private static final String KEY_WHEN = "whenplayed";
	private static final String KEY_NETAPP = "netapp";
	private static final String KEY_TRACKID = "trackid";

	private final DatabaseHelper mDbHelper;
	/**
	 * After close, the field still refers to the closed database, and later calls fail with a
	 * runtime exception.
	 */
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_TRACKS + " ("
					+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_ARTIST + " TEXT NOT NULL, "
					+ KEY_TRACK + " TEXT NOT NULL, "
					+ KEY_WHEN + " INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE " + TABLE_SCROBBLES + " ("
					+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_NETAPP + " INTEGER NOT NULL, "
					+ KEY_TRACKID + " INTEGER NOT NULL REFERENCES " + TABLE_TRACKS + "(" + KEY_ID + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The scrobbles table refers to tracks, so it is dropped first; an upgrade discards
			// the whole queue.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCROBBLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
			onCreate(db);
		}
	}

	public ScrobblesDatabase(Context context) {
		mDbHelper = new DatabaseHelper(context.getApplicationContext());
	}

	public void open() {
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Stores a played track. Returns its row id, or -1 when it could not be stored.
	 */
	public long insertTrack(Track track) {
		ContentValues values = new ContentValues();
		values.put(KEY_ARTIST, track.getArtist());
		values.put(KEY_TRACK, track.getTrack());
		values.put(KEY_WHEN, track.getWhen());
		return mDb.insert(TABLE_TRACKS, null, values);
	}

	/**
	 * Queues the stored track trackId for the service napp. Returns the row id, or -1.
	 */
	public long insertScrobble(NetApp napp, long trackId) {
		ContentValues values = new ContentValues();
		values.put(KEY_NETAPP, napp.getValue());
		values.put(KEY_TRACKID, trackId);
		return mDb.insert(TABLE_SCROBBLES, null, values);
	}

	/**
	 * The tracks queued for napp, oldest first, at most limit of them. Each track's row id is
	 * its id in the tracks table.
	 */
	public List<Track> fetchScrobbles(NetApp napp, int limit) {
		List<Track> tracks = new ArrayList<Track>();
		// Ordered by play time, then by id, so tracks with equal times keep their insertion order;
		// limit caps the rows, for example 50 per batch.
		Cursor c = mDb.query(TABLE_SCROBBLES + " s JOIN " + TABLE_TRACKS + " t ON s." + KEY_TRACKID + " = t." + KEY_ID,
				new String[] { "t." + KEY_ID, "t." + KEY_ARTIST, "t." + KEY_TRACK, "t." + KEY_WHEN },
				"s." + KEY_NETAPP + " = ?", new String[] { String.valueOf(napp.getValue()) },
				null, null, "t." + KEY_WHEN + ", t." + KEY_ID, String.valueOf(limit));
		try {
			while (c.moveToNext()) {
				// The row id is the tracks table's id, not the scrobbles row id, because
				// deleteScrobbles matches it against trackid.
				Track t = new Track.Builder()
						.setRowId(c.getLong(0))
						.setArtist(c.getString(1))
						.setTrack(c.getString(2))
						.setWhen(c.getLong(3))
						.build();
				t.setQueued();
				tracks.add(t);
			}
		} finally {
			c.close();
		}
		return tracks;
	}

	/**
	 * Removes the given tracks from napp's queue, and drops tracks no service waits for any more.
	 */
	public void deleteScrobbles(NetApp napp, List<Track> tracks) {
		mDb.beginTransaction();
		try {
			for (Track t : tracks) {
				// A track not queued for napp matches nothing and is skipped without notice.
				mDb.delete(TABLE_SCROBBLES, KEY_NETAPP + " = ? AND " + KEY_TRACKID + " = ?",
						new String[] { String.valueOf(napp.getValue()), String.valueOf(t.getRowId()) });
			}
			// A track still queued for another service keeps its row; a track that is stored but
			// not yet queued for any service is removed here as well.
			mDb.delete(TABLE_TRACKS, KEY_ID + " NOT IN (SELECT " + KEY_TRACKID + " FROM " + TABLE_SCROBBLES + ")", null);
			mDb.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back, so an exception leaves
			// both tables as they were.
			mDb.endTransaction();
		}
	}
}
