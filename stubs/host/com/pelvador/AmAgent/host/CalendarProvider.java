/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): calendars, events
 * and reminders in an in-memory SQLite database, with only the URIs and columns that
 * CalendarAccess2x uses. Events are read with their calendar's timezone; calendar queries take
 * the account query parameters that CalendarAccess.getQueryUriWithAccount writes, and their
 * selection is wrapped in parentheses like any other, so "1) GROUP BY (_sync_account" groups.
 * The phone comes with three calendars: two of the account me@example.com and a local one.
 */
package com.pelvador.AmAgent.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends SqliteProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final int REMINDERS = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		sMatcher.addURI(AUTHORITY, "events", EVENTS);
		sMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
		sMatcher.addURI(AUTHORITY, "reminders", REMINDERS);
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, displayName TEXT,"
				+ " access_level INTEGER, location TEXT, timezone TEXT, selected INTEGER,"
				+ " sync_events INTEGER, _sync_account TEXT, _sync_account_type TEXT, ownerAccount TEXT)");
		db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL,"
				+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
				+ " duration TEXT, rrule TEXT, allDay INTEGER, hasAlarm INTEGER, visibility INTEGER,"
				+ " eventTimezone TEXT, eventStatus INTEGER, transparency INTEGER, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW EventsView AS SELECT Events.*, Calendars.timezone AS timezone"
				+ " FROM Events JOIN Calendars ON (Events.calendar_id = Calendars._id)");
		db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
		addCalendar(db, "Me", 700, PhoneHost.ACCOUNT, PhoneHost.ACCOUNT, 1);
		addCalendar(db, "Holidays", 200, PhoneHost.ACCOUNT, "holidays@group.example.com", 0);
		addCalendar(db, "Phone", 700, null, null, 1);
	}

	private static void addCalendar(SQLiteDatabase db, String name, int access, String account, String owner, int sync) {
		ContentValues v = new ContentValues();
		v.put("displayName", name);
		v.put("access_level", access);
		v.put("location", "Berlin");
		v.put("timezone", "Europe/Berlin");
		v.put("selected", 1);
		v.put("sync_events", sync);
		v.put("_sync_account", account);
		v.put("_sync_account_type", account != null ? PhoneHost.ACCOUNT_TYPE : null);
		v.put("ownerAccount", owner);
		db.insert("Calendars", null, v);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		List<String> args = new ArrayList<String>();
		List<String> where = new ArrayList<String>();
		switch (sMatcher.match(uri)) {
		case CALENDARS:
			qb.setTables("Calendars");
			// An account's calendars: column=value, or for the phone-local account the parameters
			// "1" = "1&column IS NULL".
			List<String> local = uri.getQueryParameters("1");
			for (String column : new String[] { "_sync_account", "_sync_account_type" }) {
				String value = uri.getQueryParameter(column);
				if (value != null) {
					args.add(value);
					where.add(column + "=?");
				} else if (local.contains("1&" + column + " IS NULL"))
					where.add(column + " IS NULL");
			}
			if (!where.isEmpty())
				qb.appendWhere(TextUtils.join(" AND ", where));
			break;
		case EVENTS:
			qb.setTables("EventsView");
			break;
		case EVENT_ID:
			qb.setTables("EventsView");
			qb.appendWhere("_id=?");
			args.add(uri.getLastPathSegment());
			break;
		case REMINDERS:
			qb.setTables("Reminders");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return qb.query(mHelper.getReadableDatabase(), projection, selection, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (sMatcher.match(uri)) {
		case EVENTS:
			table = "Events";
			break;
		case REMINDERS:
			table = "Reminders";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Rows go in as given, with no check for a missing dtstart or eventTimezone, which the
		// Android calendar provider rejects on insert.
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (sMatcher.match(uri) != EVENT_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return mHelper.getWritableDatabase().update("Events", values, "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (sMatcher.match(uri)) {
		case EVENT_ID:
			// The event row is removed but its reminders stay in Reminders; the Android calendar
			// provider removes an event's reminders along with it.
			return mHelper.getWritableDatabase().delete("Events", "_id=?", new String[] { uri.getLastPathSegment() });
		case REMINDERS:
			return mHelper.getWritableDatabase().delete("Reminders", selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas the Android calendar provider names MIME types for
		// events and reminders.
		return null;
	}
}
