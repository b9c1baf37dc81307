/*
 * Stand-in for com.androidex.provider.Calendar1x, outside code that cannot be had: the content URIs
 * of the phone's calendar provider before API 8, Android 2.2 (authority calendar).
 */
package com.androidex.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public final class Calendar1x {

	public static final String AUTHORITY = "calendar";

	public static final class Calendars {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");

		public static Cursor query(ContentResolver cr, String[] projection, String where, String orderBy) {
			return cr.query(CONTENT_URI, projection, where, null, orderBy);
		}
	}

	public static final class Events {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
	}

	public static final class Reminders {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
	}
}
