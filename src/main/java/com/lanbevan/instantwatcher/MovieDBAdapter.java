/*
 * Stores MovieItem records in a single SQLite table and reads them back. The constructor only
 * creates the open helper. One of open, openOrReCreate or reCreate must run before any query or
 * write, because they set db, and close releases it. The column-name constants are shared by the
 * create statement, insertTitle's values and every query's column list. getMovieItem rebuilds a
 * MovieItem from a row, reversing insertTitle's mapping.
 */
package com.lanbevan.instantwatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MovieDBAdapter {

	public static final String TITLE = "title";
	public static final String RELEASE_YEAR = "release_year";
	public static final String MPAA_RATING = "mpaa_rating";
	public static final String EXTRA_INFO = "extra_info";
	public static final String AVAILABLE_FROM = "available_from";
	public static final String BOX_ART = "box_art";
	public static final String GENRE_TYPE = "genre_type";
	/**
	 * _id is the autoincrement row key used by removeTitle, updateMovie and the row lookups;
	 * movie_id holds the item's own id.
	 */
	public static final String KEY_ID = "_id";
	public static final String MOVIE_ID = "movie_id";
	public static final String NETFLIX_ID = "netflix_id";
	public static final String TV = "tv";
	public static final String HD = "hd";
	public static final String NYT_PICK = "nyt_critics_pick";
	public static final String NF_RATING = "nf_rating";
	public static final String RT_SCORE = "rt_score";

	private static final String DATABASE_NAME = "iw.db";
	private static final String DATABASE_TABLE = "iwMovies";
	/**
	 * Raising this makes the helper call onUpgrade, which drops the table and every stored title.
	 */
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase db;
	private final Context context;
	private MovieDBOpenHelper dbHelper;

	public MovieDBAdapter(Context _context) {
		this.context = _context;
		dbHelper = new MovieDBOpenHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public void close() {
		db.close();
	}

	/**
	 * Falls back to a read-only handle when a writable one cannot be opened.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * The application object's flag decides. When it is false, the table is dropped and rebuilt
	 * empty and the flag is set, so later calls just open the existing data; with the flag true
	 * the stored titles are kept.
	 */
	public void openOrReCreate() throws SQLiteException {
		boolean dbCreated = ((IwApplication) context.getApplicationContext())
				.getDbInit();
		if (dbCreated == true) {
			open();
		} else {
			reCreate();
			((IwApplication) context.getApplicationContext()).setDbInit(true);
		}
	}

	/**
	 * Drops and recreates the table, removing every stored title; if opening or rebuilding throws
	 * SQLiteException, a read-only handle is opened instead.
	 */
	public void reCreate() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
			dbHelper.reCreate(db);

		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Booleans go in as 1 or 0, which getMovieItem reads back with a nonzero test; returns the new
	 * _id, or -1 if the insert failed.
	 */
	public long insertTitle(MovieItem _g) {

		// Create a new row of values to insert.
		ContentValues newMovieValues = new ContentValues();
		// Assign values for each row.

		newMovieValues.put(MOVIE_ID, _g.getMovieId());
		newMovieValues.put(TITLE, _g.getTitle());
		newMovieValues.put(RELEASE_YEAR, _g.getReleaseYear());
		newMovieValues.put(MPAA_RATING, _g.getMpaaRating());
		newMovieValues.put(EXTRA_INFO, _g.getExtraInfo());
		newMovieValues.put(AVAILABLE_FROM, _g.getAvailableFrom());
		newMovieValues.put(GENRE_TYPE, _g.getGenreType());
		newMovieValues.put(BOX_ART, _g.getImgURI());
		newMovieValues.put(NETFLIX_ID, _g.getNetflixId());
		newMovieValues.put(TV, _g.getTV());
		newMovieValues.put(HD, _g.getHD());
		newMovieValues.put(NYT_PICK, _g.getNYTPick());
		newMovieValues.put(NF_RATING, _g.getNFRating());
		newMovieValues.put(RT_SCORE, _g.getRTScore());

		// Insert the row.
		return db.insert(DATABASE_TABLE, null, newMovieValues);
	}

	// Remove a movie based on its row index
	public boolean removeTitle(long _rowIndex) {
		// True only when a row with that _id existed.
		return db
				.delete(DATABASE_TABLE, KEY_ID + "=" + _rowIndex, null) > 0;
	}

	// Remove the titles stored for a genre, before it is downloaded again
	public int removeGenre(String _genreType) {
		// Returns the number of rows deleted; the genre is bound as an argument, so the string is
		// matched literally.
		return db.delete(DATABASE_TABLE, GENRE_TYPE + "=?", new String[] { _genreType });
	}

	// Update a movie's title
	public boolean updateMovie(long _rowIndex, String _title) {
		ContentValues newValue = new ContentValues();
		newValue.put(TITLE, _title);
		// Changes only the title column; true when the row exists.
		return db.update(DATABASE_TABLE, newValue, KEY_ID + "="
				+ _rowIndex, null) > 0;
	}

	public Cursor getAllMovieItemsCursor() {
		// No where or order clause, so every row comes back in no set order.
		return db.query(DATABASE_TABLE, new String[] { KEY_ID, MOVIE_ID,
				TITLE, RELEASE_YEAR, MPAA_RATING, EXTRA_INFO, AVAILABLE_FROM,
				GENRE_TYPE, BOX_ART, NETFLIX_ID, TV, HD, NF_RATING, RT_SCORE,
				NYT_PICK }, null, null, null, null, null);
	}
	
	/**
	 * _where is a full SQL condition with its values written in, since no selection arguments are
	 * passed; null means all rows, and a null _orderby means no set order.
	 */
	public Cursor getSomeMovieItemsCursor(String _where, String _orderby) {
		return db.query(DATABASE_TABLE, new String[] { KEY_ID, MOVIE_ID,
				TITLE, RELEASE_YEAR, MPAA_RATING, EXTRA_INFO, AVAILABLE_FROM,
				GENRE_TYPE, BOX_ART, NETFLIX_ID, TV, HD, NF_RATING, RT_SCORE,
				NYT_PICK }, _where, null, null, null, _orderby);
	}

	public Cursor setCursorToMovieItem(long _rowIndex) throws SQLException {
		// The returned cursor is already on its row and the caller must close it; when no row
		// matches, it is closed here and SQLException is thrown.
		Cursor result = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				MOVIE_ID, TITLE, RELEASE_YEAR, MPAA_RATING, EXTRA_INFO,
				AVAILABLE_FROM, GENRE_TYPE, BOX_ART, NETFLIX_ID, TV, HD,
				NF_RATING, RT_SCORE, NYT_PICK }, KEY_ID + "=" + _rowIndex, null,
				null, null, null, null);
		if ((result.getCount() == 0) || !result.moveToFirst()) {
			result.close();
			throw new SQLException("No to do items found for row: " + _rowIndex);
		}
		return result;
	}

	public MovieItem getMovieItem(long _rowIndex) throws SQLException {
		Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				MOVIE_ID, TITLE, RELEASE_YEAR, MPAA_RATING, EXTRA_INFO,
				AVAILABLE_FROM, GENRE_TYPE, BOX_ART, NETFLIX_ID, TV, HD,
				NF_RATING, RT_SCORE, NYT_PICK }, KEY_ID + "=" + _rowIndex, null,
				null, null, null, null);

		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
			cursor.close();
			throw new SQLException("No to movie item found for row: "
					+ _rowIndex);
		}

		String title = cursor.getString(cursor.getColumnIndex(TITLE));
		// release_year has integer affinity, so a text year such as "2001" is stored as 2001 and
		// reads back as 2001.
		int releaseyear = cursor.getInt(cursor.getColumnIndex(RELEASE_YEAR));
		String mpaaRating = cursor.getString(cursor.getColumnIndex(MPAA_RATING));
		String extrainfo = cursor.getString(cursor.getColumnIndex(EXTRA_INFO));
		String availableFrom = cursor
				.getString(cursor.getColumnIndex(AVAILABLE_FROM));
		String genretype = cursor.getString(cursor.getColumnIndex(GENRE_TYPE));
		String imgURI = cursor.getString(cursor.getColumnIndex(BOX_ART));
		String netflixId = cursor
				.getString(cursor.getColumnIndex(NETFLIX_ID));
		int movieId = cursor.getInt(cursor.getColumnIndex(MOVIE_ID));
		int ltv = cursor.getInt(cursor.getColumnIndex(TV));
		int lhd = cursor.getInt(cursor.getColumnIndex(HD));
		int lnytgPick = cursor.getInt(cursor.getColumnIndex(NYT_PICK));
		float nfRating = cursor.getFloat(cursor.getColumnIndex(NF_RATING));
		int rtScore = cursor.getInt(cursor.getColumnIndex(RT_SCORE));
		cursor.close();

		// Any nonzero flag becomes true. The year string fills both the release year and the
		// section, as in ListsActivity.
		MovieItem result = new MovieItem(title, Integer.toString(releaseyear),
				mpaaRating, extrainfo, availableFrom, 
				genretype, imgURI, ltv == 0 ? false : true,
				lhd == 0 ? false : true, lnytgPick == 0 ? false : true,
				nfRating, rtScore, movieId, netflixId, Integer.toString(releaseyear));

		return result;

	}

	/**
	 * Creates the table on first open and drops it on a version change or when reCreate is called.
	 */
	private static class MovieDBOpenHelper extends SQLiteOpenHelper {

		public MovieDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// SQL Statement to create a new database.
		private static final String DATABASE_CREATE = "create table "
				+ DATABASE_TABLE + " (" + KEY_ID
				+ " integer primary key autoincrement, " + MOVIE_ID
				+ " integer not null, " + TITLE + " text not null COLLATE NOCASE, " + RELEASE_YEAR
				+ " integer, " + MPAA_RATING + " text, " + EXTRA_INFO
				+ " text, " + AVAILABLE_FROM + " text, " + GENRE_TYPE
				+ " text, " + BOX_ART + " text, " + NETFLIX_ID + " text, "
				+ TV + " integer, " + HD + " integer, " + NYT_PICK
				+ " integer, " + NF_RATING + " real, " + RT_SCORE + " integer" + ");";

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			// Log the version upgrade.
			Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion
					+ " to " + _newVersion + ", which will destroy all old data");

			// The simplest case is to drop the old table and create a new one.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Create a new one.
			onCreate(_db);
		}

		/**
		 * Same drop-and-create as onUpgrade, called directly so the table can be emptied without
		 * changing DATABASE_VERSION.
		 */
		public void reCreate(SQLiteDatabase _db) {
			// Drop the old table.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Create a new one.
			onCreate(_db);
		}
	}

}
