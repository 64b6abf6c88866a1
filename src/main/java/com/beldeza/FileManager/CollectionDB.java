/*
 * Opens a SQLite database with one collections table, created on first open. On any version change
 * the table is dropped and recreated, so stored rows are lost.
 */
package com.beldeza.FileManager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectionDB extends SQLiteOpenHelper {

	private static final String TAG = CollectionDB.class.getSimpleName();
	// Database info
	private static final String DATABASE_NAME = "spotify.db";
	/**
	 * Raising this value makes onUpgrade run on the next open, which empties the table.
	 */
	private static final int DATABASE_VERSION = 3;

	// Table name
	public static final String TABLE_COLLECTIONS = "collections";

	// Column names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_THMB = "thmb";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CREATE_TIME = "create_time";

	public CollectionDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createCollectionsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COLLECTIONS);
		onCreate(db);
	}

	private void createCollectionsTable(SQLiteDatabase db) {
		// Creates the six columns in this order with no key or constraints, so every column
		// accepts null and duplicate rows are kept.
		db.execSQL("CREATE TABLE " + TABLE_COLLECTIONS + "("
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_PATH + " TEXT, "
				+ COLUMN_SIZE + " INTEGER, "
				+ COLUMN_THMB + " TEXT, "
				+ COLUMN_STATUS + " INTEGER,"
				+ COLUMN_CREATE_TIME + " INTEGER);");
	}

}
