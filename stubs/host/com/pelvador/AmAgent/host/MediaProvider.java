/*
 * Stand-in for the phone's media provider (authority "media", MediaStore) under Robolectric: an
 * in-memory SQLite store of images, video, audio, albums, playlists and playlist members on the
 * "internal" and "external" volumes, with the columns, raw selections, sort orders and the
 * "distinct" / "limit" query parameters that Media, MediaUtils and HmMediaAccess send. It answers
 * the media scanner's "scan_file" call (MediaScannerConnection.scanFile) by adding the file's row
 * (or refreshing it) and returning its Uri. Deleting an image or video row deletes its file too;
 * the agent deletes audio files itself.
 */
package com.pelvador.AmAgent.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class MediaProvider extends SqliteProvider {

	private static final String MEDIA_COLS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
			+ " _display_name TEXT, title TEXT, _size INTEGER, date_modified INTEGER";
	private static final String IMAGE_COLS = MEDIA_COLS + ", description TEXT, datetaken INTEGER,"
			+ " isprivate INTEGER DEFAULT 0, bucket_id TEXT, bucket_display_name TEXT";
	private static final String AUDIO_COLS = "a._data, a._display_name, a.title, a._size,"
			+ " a.date_modified, a.album, a.album_id, a.artist, a.composer, a.duration, a.year, a.track, a.is_music";

	// Uri kinds: even numbers a whole table, odd numbers one row of it
	private static final int IMAGES = 0, VIDEO = 2, AUDIO = 4, ALBUMS = 6, PLAYLISTS = 8, MEMBERS = 10;
	private static final String[] TABLES = { "images", "video", "audio", "albums", "playlists", "playlist_members" };
	private static final String[] QUERY_TABLES = { "images", "video", "audio", "album_info", "playlists", "member_info" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = { "images/media", "video/media", "audio/media", "audio/albums", "audio/playlists", "audio/playlists/#/members" };
		for (int i = 0; i < paths.length; i++) {
			sMatcher.addURI("media", "*/" + paths[i], 2 * i);
			sMatcher.addURI("media", "*/" + paths[i] + "/#", 2 * i + 1);
		}
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE images (" + IMAGE_COLS + ")");
		db.execSQL("CREATE TABLE video (" + IMAGE_COLS + ", album TEXT, artist TEXT, duration INTEGER)");
		db.execSQL("CREATE TABLE audio (" + MEDIA_COLS + ", title_key TEXT, album TEXT, album_id INTEGER,"
				+ " artist TEXT, composer TEXT, duration INTEGER, year INTEGER, track INTEGER,"
				+ " is_music INTEGER, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, album TEXT,"
				+ " album_key TEXT, artist TEXT, album_art TEXT)");
		db.execSQL("CREATE VIEW album_info AS SELECT *, (SELECT count(*) FROM audio"
				+ " WHERE audio.album_id = albums._id) AS numsongs FROM albums");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, name TEXT, _data TEXT)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW member_info AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, "
				+ AUDIO_COLS + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
	}

	private static int match(Uri uri) {
		int kind = sMatcher.match(uri);
		if (kind < 0)
			throw new IllegalArgumentException("Unknown media Uri " + uri);
		return kind;
	}

	/** The Uri's own restriction (volume or playlist, and row id), then the caller's selection. */
	private static String[] where(Uri uri, int kind, String selection, String[] selectionArgs, String[] outWhere) {
		List<String> segs = uri.getPathSegments();
		boolean members = (kind & ~1) == MEMBERS;
		String[] args = { members ? segs.get(3) : segs.get(0) };
		String sWhere = members ? "playlist_id = ?" : "volume = ?";
		if ((kind & 1) != 0) {
			sWhere += " AND _id = ?";
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
		}
		outWhere[0] = DatabaseUtils.concatenateWhere(sWhere, selection);
		return selectionArgs != null ? DatabaseUtils.appendSelectionArgs(args, selectionArgs) : args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int kind = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(QUERY_TABLES[kind / 2]);
		qb.setDistinct("true".equals(uri.getQueryParameter("distinct")));
		String[] sWhere = new String[1];
		String[] args = where(uri, kind, selection, selectionArgs, sWhere);
		return qb.query(mHelper.getReadableDatabase(), projection, sWhere[0], args, null, null, sortOrder,
				uri.getQueryParameter("limit"));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int kind = match(uri);
		ContentValues row = new ContentValues(values);
		// Only playlists and playlist members can be inserted here; image, video and audio Uris
		// throw UnsupportedOperationException. The platform's media provider accepts new rows for
		// these media tables.
		if (kind == MEMBERS)
			row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		else if (kind == PLAYLISTS)
			row.put("volume", uri.getPathSegments().get(0));
		else
			throw new UnsupportedOperationException("insert " + uri);
		long id = mHelper.getWritableDatabase().insert(TABLES[kind / 2], null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int kind = match(uri);
		String[] sWhere = new String[1];
		String[] args = where(uri, kind, selection, selectionArgs, sWhere);
		return mHelper.getWritableDatabase().update(TABLES[kind / 2], values, sWhere[0], args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int kind = match(uri);
		String[] sWhere = new String[1];
		String[] args = where(uri, kind, selection, selectionArgs, sWhere);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (kind / 2 == IMAGES / 2 || kind / 2 == VIDEO / 2) {
			Cursor c = db.query(TABLES[kind / 2], new String[] { "_data" }, sWhere[0], args, null, null, null);
			while (c.moveToNext())
				new File(c.getString(0)).delete();
			c.close();
		}
		return db.delete(TABLES[kind / 2], sWhere[0], args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method))
			out.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
		return out;
	}

	/** Adds (or refreshes) the row of an image, video or audio file; null for other files. */
	private Uri scanFile(File file) {
		String sName = file.getName();
		String sExt = sName.substring(sName.lastIndexOf('.') + 1).toLowerCase();
		String sTable = sExt.matches("jpe?g|png|gif|bmp") ? "images" : sExt.matches("mp4|3gp") ? "video"
				: sExt.matches("mp3|ogg|wav|m4a|amr") ? "audio" : null;
		if (sTable == null || !file.isFile())
			return null;

		String sVolume = file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/")
				? "external" : "internal";
		String sFolder = file.getParent();
		String sTitle = sName.lastIndexOf('.') > 0 ? sName.substring(0, sName.lastIndexOf('.')) : sName;
		ContentValues row = new ContentValues();
		row.put("volume", sVolume);
		row.put("_data", file.getPath());
		row.put("_display_name", sName);
		row.put("title", sTitle);
		row.put("_size", file.length());
		row.put("date_modified", file.lastModified() / 1000);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Artist, composer, duration, year and track stay null for audio in this stub. The
		// platform's media scanner reads them from the file's own metadata.
		if (sTable.equals("audio")) {
			// Untagged files: the title is the name, the album is the folder
			String sAlbum = new File(sFolder).getName();
			row.put("title_key", sTitle.toLowerCase());
			row.put("album", sAlbum);
			row.put("album_id", albumId(db, sVolume, sAlbum));
			row.put("is_music", 1);
		} else {
			row.put("bucket_id", String.valueOf(sFolder.toLowerCase().hashCode()));
			row.put("bucket_display_name", new File(sFolder).getName());
		}

		long id;
		Cursor c = db.query(sTable, new String[] { "_id" }, "_data = ?", new String[] { file.getPath() }, null, null, null);
		if (c.moveToFirst()) {
			id = c.getLong(0);
			db.update(sTable, row, "_id = ?", new String[] { Long.toString(id) });
		} else
			id = db.insert(sTable, null, row);
		c.close();
		return ContentUris.withAppendedId(Uri.parse("content://media/" + sVolume + "/" + sTable + "/media"), id);
	}

	private static long albumId(SQLiteDatabase db, String volume, String album) {
		String[] args = { volume, album };
		Cursor c = db.query("albums", new String[] { "_id" }, "volume = ? AND album = ?", args, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues row = new ContentValues();
		row.put("volume", volume);
		row.put("album", album);
		row.put("album_key", album.toLowerCase());
		return db.insert("albums", null, row);
	}
}
