/*
 * Keeps favourite songs in a single SQLite table. getInstance hands out one shared helper per
 * application context. getAllFavourites copies the rows into the parallel lists of a
 * FavouriteObject. insertFavourite first looks for a row with the same song and artist and inserts
 * only when there is none, and deleteFavourite removes rows by the same pair.
 */
package de.fenvomex.motorfm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The favourites database. One instance serves the whole app.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "motorfm_favourites.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_FAVOURITES = "favourites";
	private static final String KEY_ID = "_id";
	private static final String KEY_SONG = "song";
	private static final String KEY_ARTIST = "artist";
	private static final String KEY_COVERURL = "coverurl";
	private static final String KEY_TIME = "time";

	private static DBHelper instance;

	private final Context appContext;

	/**
	 * The instance of the application the context belongs to.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// synchronized keeps two threads from each creating a helper; a different application
		// context replaces the stored instance.
		if (instance == null || instance.appContext != appContext) {
			instance = new DBHelper(appContext);
		}
		return instance;
	}

	private DBHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_FAVOURITES + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_SONG + " TEXT, "
				+ KEY_ARTIST + " TEXT, "
				+ KEY_COVERURL + " TEXT, "
				+ KEY_TIME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored favourites are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITES);
		onCreate(db);
	}

	/**
	 * All favourites in the order they were added.
	 */
	public FavouriteObject getAllFavourites() {
		FavouriteObject favs = new FavouriteObject();
		SQLiteDatabase db = getReadableDatabase();
		// The column order artist, time, song, cover matches the parameters of
		// FavouriteObject.add; ordering by _id gives insertion order.
		Cursor c = db.query(TABLE_FAVOURITES, new String[] { KEY_ARTIST, KEY_TIME, KEY_SONG, KEY_COVERURL },
				null, null, null, null, KEY_ID);
		try {
			while (c.moveToNext()) {
				favs.add(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
			}
		} finally {
			c.close();
		}
		return favs;
	}

	/**
	 * Stores the song with the time it was added. Returns false when this song by this artist is
	 * already stored or the insert fails.
	 */
	public boolean insertFavourite(String song, String artist, String coverurl) {
		SQLiteDatabase db = getWritableDatabase();
		// Only song and artist are compared, so the same song with a different cover URL still
		// counts as a duplicate.
		Cursor c = db.query(TABLE_FAVOURITES, new String[] { KEY_ID },
				KEY_SONG + " = ? AND " + KEY_ARTIST + " = ?", new String[] { song, artist },
				null, null, null);
		try {
			if (c.getCount() > 0) {
				return false;
			}
		} finally {
			c.close();
		}

		ContentValues values = new ContentValues();
		values.put(KEY_SONG, song);
		values.put(KEY_ARTIST, artist);
		values.put(KEY_COVERURL, coverurl);
		// Day.month.year and 24-hour time, in the device's time zone.
		values.put(KEY_TIME, new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date()));
		// SQLiteDatabase.insert returns -1 on failure, which becomes false here.
		return db.insert(TABLE_FAVOURITES, null, values) != -1;
	}

	public void deleteFavourite(String song, String artist) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row with that pair; nothing happens when none matches.
		db.delete(TABLE_FAVOURITES, KEY_SONG + " = ? AND " + KEY_ARTIST + " = ?", new String[] { song, artist });
	}
}
