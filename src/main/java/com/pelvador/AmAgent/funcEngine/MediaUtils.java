/*
 * Maps the agent's media type codes to public storage folders and MediaStore content Uris, and
 * maps such Uris back to a Media.EntryId. getMediaStoreUri chooses the table from the type and
 * volume. getMediaUri appends a row id to that table, or to a playlist's members table, and
 * getMediaFilePath queries that row's DATA column. getEntryIdFromUri parses the same Uri shapes
 * back into type, volume, bucket and id. The bucket helpers derive MediaStore's bucket id and
 * display name from a folder path; every method is static and keeps no state.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvador.AmAgent.utils.Utils;

import java.io.File;
import java.util.List;

public class MediaUtils {

	/**
	 * The public folder of the media type on the external storage, created when asked; null for a
	 * type without a folder or when no storage is there.
	 */
	public static String getDefaultMediaPath(int type, boolean create) {
		String sFolder;
		switch (type) {
		case Media.MEDIA_IMAGE_PICTURES:	sFolder = Environment.DIRECTORY_PICTURES; break;
		case Media.MEDIA_IMAGE_DCIM:		sFolder = Environment.DIRECTORY_DCIM; break;
		case Media.MEDIA_VIDEO_MOVIES:		sFolder = Environment.DIRECTORY_MOVIES; break;
		case Media.MEDIA_AUDIO_MUSIC:		sFolder = Environment.DIRECTORY_MUSIC; break;
		case Media.MEDIA_AUDIO_RINGTONES:	sFolder = Environment.DIRECTORY_RINGTONES; break;
		case Media.MEDIA_AUDIO_PODCASTS:	sFolder = Environment.DIRECTORY_PODCASTS; break;
		case Media.MEDIA_AUDIO_ALARMS:		sFolder = Environment.DIRECTORY_ALARMS; break;
		case Media.MEDIA_AUDIO_NOTIFICATIONS:	sFolder = Environment.DIRECTORY_NOTIFICATIONS; break;
		case Media.MEDIA_DOWNLOADS:			sFolder = Environment.DIRECTORY_DOWNLOADS; break;
		// Album, playlist and other types have no standard folder, so they return null before
		// storage is even checked.
		default:							return null;
		}
		// When storage is missing, even a type with a folder gets null.
		if (!Utils.hasExternalStorage(false))
			return null;

		File folder = new File(Environment.getExternalStorageDirectory(), sFolder);
		// The folder is only created on request and only when it is missing; the path is returned
		// in every case.
		if (create && !folder.exists())
			folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static Uri getMediaStoreUri(boolean external, int type) {
		String sVolume = external ? Media.STORE_EXTERNAL : Media.STORE_INTERNAL;
		// Several types share one table: pictures and DCIM both use Images, and all five audio
		// folders use Audio.Media. For that reason getEntryIdFromUri can only map these back to
		// PICTURES and MUSIC.
		switch (type) {
		case Media.MEDIA_IMAGE_PICTURES:
		case Media.MEDIA_IMAGE_DCIM:
			return MediaStore.Images.Media.getContentUri(sVolume);
		case Media.MEDIA_VIDEO_MOVIES:
			return MediaStore.Video.Media.getContentUri(sVolume);
		case Media.MEDIA_AUDIO_MUSIC:
		case Media.MEDIA_AUDIO_RINGTONES:
		case Media.MEDIA_AUDIO_PODCASTS:
		case Media.MEDIA_AUDIO_ALARMS:
		case Media.MEDIA_AUDIO_NOTIFICATIONS:
			return MediaStore.Audio.Media.getContentUri(sVolume);
		case Media.MEDIA_AUDIO_ALBUM:
			return MediaStore.Audio.Albums.getContentUri(sVolume);
		case Media.MEDIA_AUDIO_PLAYLIST:
			return MediaStore.Audio.Playlists.getContentUri(sVolume);
		default:
			return null;
		}
	}

	/**
	 * The Uri of one entry; a playlist member lives under its playlist, whose id the bucket slot
	 * carries.
	 */
	public static Uri getMediaUri(Media.EntryId entryId) {
		if (entryId == null || !entryId.isValidDataId())
			return null;

		Uri storeUri;
		// Each playlist has its own members table, so the bucket id string must parse as the
		// playlist id; a non-numeric bucket id gives null.
		if (entryId.mType == Media.MEDIA_AUDIO_PLAYLIST_MEMBER) {
			try {
				storeUri = MediaStore.Audio.Playlists.Members.getContentUri(
						entryId.mIsExternal ? Media.STORE_EXTERNAL : Media.STORE_INTERNAL, Long.parseLong(entryId.mBuckId));
			} catch (NumberFormatException e) {
				return null;
			}
		} else
			storeUri = getMediaStoreUri(entryId.mIsExternal, entryId.mType);
		// withAppendedId adds "/<id>" to the table Uri; an unknown type has no table and gives
		// null.
		return storeUri != null ? ContentUris.withAppendedId(storeUri, entryId.mDataId) : null;
	}

	public static String getMediaFilePath(ContentResolver cr, Media.EntryId entryId) {
		Uri uri = getMediaUri(entryId);
		if (uri == null)
			return null;

		String sPath = null;
		// Only the DATA column is requested. The path comes from the first row; it is null if the
		// query returns no cursor or no rows.
		Cursor cursor = cr.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					sPath = cursor.getString(0);
			} finally {
				cursor.close();
			}
		}
		return sPath;
	}

	/**
	 * Reads "volume/images|video/media/id", "volume/audio/media|albums|playlists/id" and
	 * "volume/audio/playlists/pid/members/id"; null for anything else.
	 */
	public static Media.EntryId getEntryIdFromUri(Uri uri) {
		if (uri == null)
			return null;

		List<String> segs = uri.getPathSegments();
		long id;
		try {
			// The last segment must be numeric, and this is checked first. For example,
			// "external/images/media" fails here because "media" is not a number.
			id = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception e) {
			return null;
		}
		// Fewer than four segments cannot hold volume, kind, table and id.
		if (segs.size() < 4)
			return null;

		// For example, "external/images/media/42" gives segments [external, images, media, 42],
		// kind "images/media", type PICTURES and id 42. "external/audio/playlists/7/members/42"
		// has six segments and gives bucket "7" with id 42.
		String sKind = segs.get(1) + "/" + segs.get(2);
		int nType;
		String sBucketId = null;
		if (segs.size() == 6 && sKind.equals("audio/playlists") && segs.get(4).equals("members")) {
			nType = Media.MEDIA_AUDIO_PLAYLIST_MEMBER;
			sBucketId = segs.get(3);
		} else if (segs.size() != 4)
			return null;
		else if (sKind.equals("images/media"))
			nType = Media.MEDIA_IMAGE_PICTURES;
		else if (sKind.equals("video/media"))
			nType = Media.MEDIA_VIDEO_MOVIES;
		else if (sKind.equals("audio/media"))
			nType = Media.MEDIA_AUDIO_MUSIC;
		else if (sKind.equals("audio/albums"))
			nType = Media.MEDIA_AUDIO_ALBUM;
		else if (sKind.equals("audio/playlists"))
			nType = Media.MEDIA_AUDIO_PLAYLIST;
		else
			return null;
		// The bucket id is null for every type except playlist members.
		return new Media.EntryId(nType, isExternalMediaStore(uri), sBucketId, id);
	}

	/**
	 * MediaStore's bucket id of a folder: the hash of its lower-cased path.
	 */
	public static String getBucketId(String folder) {
		// Case is folded before hashing, so "/sdcard/DCIM" and "/sdcard/dcim" get the same id. A
		// trailing slash changes the string and therefore the id.
		return String.valueOf(folder.toLowerCase().hashCode());
	}

	public static String getBucketDisplayName(String folder) {
		// getName returns the last path element; for example, "/sdcard/DCIM/Camera" gives
		// "Camera".
		return new File(folder).getName();
	}

	/**
	 * Every volume but the internal one is external storage.
	 */
	public static boolean isExternalMediaStore(Uri uri) {
		List<String> segs = (uri != null) ? uri.getPathSegments() : null;
		// A null Uri or a Uri without path segments counts as not external.
		return segs != null && !segs.isEmpty() && !Media.STORE_INTERNAL.equals(segs.get(0));
	}
}
