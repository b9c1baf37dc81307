package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.net.Uri;

public class MediaUtils {

	public static String getDefaultMediaPath(int type, boolean create) {
		return null;
	}

	public static Uri getMediaStoreUri(boolean external, int type) {
		return null;
	}

	public static Uri getMediaUri(Media.EntryId entryId) {
		return null;
	}

	public static String getMediaFilePath(ContentResolver cr, Media.EntryId entryId) {
		return null;
	}

	public static Media.EntryId getEntryIdFromUri(Uri uri) {
		return null;
	}

	public static String getBucketId(String folder) {
		return null;
	}

	public static String getBucketDisplayName(String folder) {
		return null;
	}

	public static boolean isExternalMediaStore(Uri uri) {
		return false;
	}
}
