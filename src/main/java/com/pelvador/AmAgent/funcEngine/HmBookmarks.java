/*
 * Serves the browser bookmarks through the browser's bookmarks content provider: listing, adding
 * and deleting rows whose bookmark column is 1. The resolver is taken in onRegistered and dropped
 * in onUnregistered, so process works only between the two. Provider SQLExceptions and null
 * results become error 12, short payloads error 2, and a delete that matches nothing error 7. Each
 * error goes back as a header-only reply.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HmBookmarks extends FunctionEngine {

	public static final int CMD_BEGIN = 700;

	public static final int CMD_GET_BOOKMARKS	= CMD_BEGIN + 1; // List the browser bookmarks 701
	public static final int CMD_ADD_BOOKMARK	= CMD_BEGIN + 2; // Add a bookmark 702
	public static final int CMD_DELETE_BOOKMARK	= CMD_BEGIN + 3; // Delete a bookmark 703

	private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	/**
	 * The column order fixes the indices 0 to 4 that onGetBookmarks reads, so reordering it means
	 * changing those reads too.
	 */
	private static final String[] BOOKMARK_PROJECTION = new String[] { "_id", "title", "url", "created", "visits" };

	private ContentResolver mResolver;

	@Override
	public int[] getProcessableCommands() {
		return new int[] { CMD_GET_BOOKMARKS, CMD_ADD_BOOKMARK, CMD_DELETE_BOOKMARK };
	}

	@Override
	public void onRegistered() {
		mResolver = mServer.getService().getContentResolver();
	}

	@Override
	public void onUnregistered() {
		mResolver = null;
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		try {
			switch (pkt.mCommand) {
			case CMD_GET_BOOKMARKS:		// 701
				onGetBookmarks(os, is, pkt);
				break;
			case CMD_ADD_BOOKMARK:		// 702
				onAddBookmark(os, is, pkt);
				break;
			case CMD_DELETE_BOOKMARK:	// 703
				onDeleteBookmark(os, is, pkt);
				break;
			}
		} catch (AgentException e) {
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Reply: bookmark count (int), then per bookmark: ID (int), title, URL (length-prefixed UTF8
	// strings), creation time in seconds (int), visits (int)
	private void onGetBookmarks(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		Cursor cursor = null;
		try {
			// Only rows with bookmark 1 are listed; rows with any other value in that column are
			// skipped.
			cursor = mResolver.query(BOOKMARKS_URI, BOOKMARK_PROJECTION, "bookmark = ?", new String[] { "1" }, null);
			if (cursor == null)
				throw new AgentException(12);

			int nCount = 0;
			ByteBuffer encBuf = mServer.mReplyBuffer;
			// The temporary file is used to cache query results
			File tmpFile = getService().getFileStreamPath("temp.dat");
			FileOutputStream tmpOs = new FileOutputStream(tmpFile);
			try {
				while (cursor.moveToNext()) {
					encBuf.clear();
					encBuf.putInt(cursor.getInt(0));
					Utils.putStringLenUtf8(encBuf, cursor.getString(1));
					Utils.putStringLenUtf8(encBuf, cursor.getString(2));
					// The stored time is in milliseconds and the reply is in seconds: 2500 becomes
					// 2. The int cast limits it to 32 bits.
					encBuf.putInt((int) (cursor.getLong(3) / 1000));
					encBuf.putInt(cursor.getInt(4));
					tmpOs.write(encBuf.array(), 0, encBuf.position());
					nCount++;
				}

				tmpOs.flush();
				pkt.write(os, 0, nCount, tmpFile);

			} finally {
				Utils.closeStream(tmpOs);
				tmpFile.delete();
			}

		} catch (SQLException e) {
			throw new AgentException(12);

		} finally {
			// The cursor is closed on every path, including after an AgentException.
			if (cursor != null)
				cursor.close();
		}
	}

	// Request: title, URL (length-prefixed UTF8 strings). Reply: the new bookmark ID (int)
	private void onAddBookmark(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Four bytes is the smallest payload that can hold two string length prefixes, that is,
		// two empty strings.
		if (pkt.mDataLen < 4)
			throw new AgentException(2);

		ContentValues values = new ContentValues();
		values.put("title", Utils.readStringLenUtf8(is));
		values.put("url", Utils.readStringLenUtf8(is));
		values.put("bookmark", 1);
		// created is stored in milliseconds, matching the division by 1000 in the listing.
		// bookmark 1 makes the new row show up there.
		values.put("created", System.currentTimeMillis());
		values.put("visits", 0);

		Uri newUri;
		try {
			newUri = mResolver.insert(BOOKMARKS_URI, values);
		} catch (SQLException e) {
			throw new AgentException(12);
		}
		if (newUri == null)
			throw new AgentException(12);

		ByteBuffer encBuf = mServer.mReplyBuffer;
		encBuf.clear();
		// parseId reads the trailing id of the returned uri, and the id is cut to int for the
		// reply.
		encBuf.putInt((int) ContentUris.parseId(newUri));
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: bookmark ID (int)
	private void onDeleteBookmark(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		if (pkt.mDataLen < 4)
			throw new AgentException(2);

		int nId = is.readInt();
		int nDeleted;
		try {
			// Requiring bookmark 1 means an id that belongs to a row outside the listed set is not
			// deleted.
			nDeleted = mResolver.delete(BOOKMARKS_URI, "_id = ? AND bookmark = ?", new String[] { String.valueOf(nId), "1" });
		} catch (SQLException e) {
			throw new AgentException(12);
		}
		// Zero deleted rows means no such bookmark was found, so the reply carries error 7.
		if (nDeleted == 0)
			throw new AgentException(7);

		pkt.writeHeader(os, 0, 0);
	}
}
