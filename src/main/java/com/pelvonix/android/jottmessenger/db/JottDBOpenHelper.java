/*
 * Opens jotts.db, which holds one shared_preference table of text name/value pairs. name is the
 * primary key, so each name appears at most once.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JottDBOpenHelper extends SQLiteOpenHelper {

	public static final String TABLE_SHARED_PREFERENCE = "shared_preference";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VALUE = "value";
	
	private static final String DATABASE_NAME = "jotts.db";
	/**
	 * Raising this number makes onUpgrade run, which drops the table and every stored value.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " +
			TABLE_SHARED_PREFERENCE + "( " +
			COLUMN_NAME + " text primary key not null, " +
			COLUMN_VALUE + " text);";

	private static JottDBOpenHelper sInstances;

	/**
	 * Returns one shared helper. The context from the first call is the one kept, and contexts
	 * passed later are ignored.
	 */
	public static JottDBOpenHelper getInstance(Context context) {
		if (sInstances == null) {
			sInstances = new JottDBOpenHelper(context);
		}
		return sInstances;
	}

	private JottDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade discards all rows and recreates the empty table, instead of migrating the
		// data.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARED_PREFERENCE);
		onCreate(db);
	}

}
