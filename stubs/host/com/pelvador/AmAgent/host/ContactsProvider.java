/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts)
 * under Robolectric, on an in-memory SQLite database. It has only what ContactsAccess2x uses: the
 * raw_contacts, data and groups tables; raw_contacts/#, raw_contacts/#/entity (the raw contact
 * joined with its data rows, one row with a NULL data_id when it has none), raw_contacts/#/data,
 * contacts/# and contacts/lookup/KEY[/#] (aggregation is suspended, so each raw contact is its
 * own contact, with the same id and that id as lookup key); the account_name / account_type
 * query parameters and the "1" parameter ("1&COLUMN IS NULL") that asks for NULL account
 * columns; inserts that return the new row's URI, batches through ContentProvider.applyBatch.
 * The phone comes with the groups of its account me@example.com (the calendar stand-in's
 * account): the system group "My Contacts" and "Friends".
 */
package com.pelvador.AmAgent.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends SqliteProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, RAW_CONTACT_DATA = 4,
			DATA = 5, GROUPS = 6, CONTACT = 7, CONTACT_LOOKUP = 8;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACT);
		sMatcher.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
		sMatcher.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "groups", GROUPS);
		sMatcher.addURI(a, "contacts/#", CONTACT);
		sMatcher.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		sMatcher.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		StringBuilder dataCols = new StringBuilder(), entityCols = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			dataCols.append(", data").append(i);
			entityCols.append(", d.data").append(i).append(" AS data").append(i);
		}
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " custom_ringtone TEXT, starred INTEGER NOT NULL DEFAULT 0, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
				+ " aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + dataCols + ")");
		db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT,"
				+ " should_sync INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = '"
				+ StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, CAST(_id AS TEXT) AS lookup, starred, custom_ringtone,"
				+ " send_to_voicemail FROM raw_contacts WHERE deleted = 0");
		db.execSQL("CREATE VIEW entities AS SELECT r._id AS _id, r._id AS contact_id, r.deleted AS deleted, d._id AS data_id,"
				+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary" + entityCols
				+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, CAST(raw_contact_id AS TEXT) AS lookup FROM data");
		addGroup(db, "My Contacts", "Contacts");
		addGroup(db, "Friends", null);
	}

	private static void addGroup(SQLiteDatabase db, String title, String systemId) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("system_id", systemId);
		v.put("account_name", PhoneHost.ACCOUNT);
		v.put("account_type", PhoneHost.ACCOUNT_TYPE);
		db.insert("contact_groups", null, v);
	}

	/** The table of a URI without an id. */
	private static String tableOf(Uri uri) {
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
			return "raw_contacts";
		case DATA:
			return "data";
		case GROUPS:
			return "contact_groups";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table, where = null;
		List<String> args = new ArrayList<String>();
		// A contacts/lookup URI is matched but refused here with IllegalArgumentException. The
		// platform's contacts provider answers queries on lookup URIs.
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
		case GROUPS:
			table = tableOf(uri);
			for (String col : new String[] { "account_name", "account_type" }) {
				String value = uri.getQueryParameter(col);
				if (value != null) {
					where = DatabaseUtils.concatenateWhere(where, col + "=?");
					args.add(value);
				}
				if (uri.getQueryParameters("1").contains("1&" + col + " IS NULL"))
					where = DatabaseUtils.concatenateWhere(where, col + " IS NULL");
			}
			break;
		case RAW_CONTACT:
		case CONTACT:
			table = sMatcher.match(uri) == CONTACT ? "contacts" : "raw_contacts";
			where = "_id=?";
			args.add(uri.getPathSegments().get(1));
			break;
		case RAW_CONTACT_ENTITY:
			table = "entities";
			where = "_id=?";
			args.add(uri.getPathSegments().get(1));
			break;
		case RAW_CONTACT_DATA:
			table = "data_view";
			where = "raw_contact_id=?";
			args.add(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return mHelper.getReadableDatabase().query(table, projection, DatabaseUtils.concatenateWhere(selection, where),
				DatabaseUtils.appendSelectionArgs(selectionArgs, args.toArray(new String[0])), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow(tableOf(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (sMatcher.match(uri) == CONTACT_LOOKUP) {
			// The contact's options are kept on its raw contact, whose id is the lookup key.
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(2) });
			uri = ContactsContract.RawContacts.CONTENT_URI;
		}
		return mHelper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Here the raw contact and its data rows are removed at once. The platform's provider,
		// when the caller is not a sync adapter, only marks the raw contact deleted and leaves its
		// removal to the sync adapter.
		if (sMatcher.match(uri) == RAW_CONTACT) {
			String[] id = { uri.getPathSegments().get(1) };
			db.delete("data", "raw_contact_id=?", id);
			return db.delete("raw_contacts", "_id=?", id);
		}
		return db.delete(tableOf(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
