/*
 * Base of the SQLite-backed provider stand-ins below: an in-memory database whose tables,
 * views and first rows each stand-in creates.
 */
package com.pelvador.AmAgent.host;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class SqliteProvider extends ContentProvider {

	protected SQLiteOpenHelper mHelper;

	/** Creates the stand-in's tables, views and first rows. */
	protected abstract void createTables(SQLiteDatabase db);

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory, so each provider instance starts empty and
		// loses its rows when it goes. The phone's providers keep their data on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}
}
