/*
 * Stand-in for the phone browser's bookmarks provider (authority "browser"): the bookmarks table
 * at content://browser/bookmarks with the columns _id, title, url, bookmark, created (ms) and
 * visits, kept in an in-memory SQLite database.
 */
package com.pelvador.AmAgent.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BrowserBookmarksProvider extends SqliteProvider {

	public static final String AUTHORITY = "browser";

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "bookmarks", 1);
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
				+ " bookmark INTEGER NOT NULL DEFAULT 0, created INTEGER, visits INTEGER NOT NULL DEFAULT 0)");
	}

	private static void checkUri(Uri uri) {
		if (sMatcher.match(uri) != 1)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		return mHelper.getReadableDatabase().query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long id = mHelper.getWritableDatabase().insert("bookmarks", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		return mHelper.getWritableDatabase().delete("bookmarks", selection, selectionArgs);
	}

	/**
	 * Every update throws in this stub, whereas the phone's browser bookmarks provider accepts
	 * updates of bookmark rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas the phone's provider names a bookmark MIME type.
		return null;
	}
}
