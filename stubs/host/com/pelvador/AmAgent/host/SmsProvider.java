/*
 * Stand-in for the phone's SMS provider (authority "sms"): the text messages in a SQLite table,
 * with the columns and URIs that SmsAccess2x uses: content://sms (query, insert) and
 * content://sms/<id> (query, update, delete). A message saved without a thread id joins the
 * thread of earlier messages to the same address, or starts a new thread.
 */
package com.pelvador.AmAgent.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends SqliteProvider {

	private static final int SMS = 1;
	private static final int SMS_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", null, SMS);
		sMatcher.addURI("sms", "#", SMS_ID);
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " type INTEGER, body TEXT, locked INTEGER DEFAULT 0)");
	}

	/** The selection of the URI, and of the id in content://sms/<id>. */
	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case SMS:
			return selection;
		case SMS_ID:
			String byId = "_id=" + ContentUris.parseId(uri);
			return selection == null ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != SMS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("thread_id")) {
			String address = row.getAsString("address");
			// A row with no thread_id takes the thread_id of an earlier row whose address string
			// is exactly the same. Otherwise it takes one more than the highest thread_id, which
			// is 1 in an empty table. The phone's provider gets thread ids from its threads table
			// through Threads.getOrCreateThreadId instead.
			long threadId = DatabaseUtils.longForQuery(db,
					"SELECT IFNULL((SELECT thread_id FROM sms WHERE address=? LIMIT 1),"
							+ " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
					new String[] { address == null ? "" : address });
			row.put("thread_id", threadId);
		}
		long id = db.insert("sms", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
