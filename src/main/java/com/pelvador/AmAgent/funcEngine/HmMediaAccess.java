package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class HmMediaAccess extends FunctionEngine {

	public static final int CMD_BEGIN				= 600;

	public static final int CMD_IMAGE_GET_BUCKET_LIST	= CMD_BEGIN + 1; // Getting the photo / video bucket information 601
	public static final int CMD_IMAGE_GET_BUCKET_MEDIA	= CMD_BEGIN + 2; // Getting files in a photo / video bucket 602
	public static final int CMD_MEDIA_GET_FILE			= CMD_BEGIN + 3; // downloading photo / video / music file 603
	public static final int CMD_MEDIA_PUT_FILE			= CMD_BEGIN + 4; // upload files 604
	public static final int CMD_MEDIA_DELETE			= CMD_BEGIN + 5; // delete photo / video / sound file and its MediaStore entry 605

	public static final int CMD_AUDIO_GET_ALBUM_LIST	= CMD_BEGIN + 6; // 606 Get the music album list
	public static final int CMD_AUDIO_GET_PLAYLIST_LIST= CMD_BEGIN + 7; // 607 Get the audio playlist list
	public static final int CMD_AUDIO_GET_SONG_LIST		= CMD_BEGIN + 8; // Get the songs of an album / playlist, or all songs when no ID is sent 608
	public static final int CMD_AUDIO_GET_SONG_INFO		= CMD_BEGIN + 9; // To obtain specific song information 609

	public static final int CMD_AUDIO_ADD_PLAYLIST			= CMD_BEGIN + 10; // Add a new play list 610
	public static final int CMD_AUDIO_ADD_PLAYLIST_SONG = CMD_BEGIN + 11; // Add a song to the playlist 611
	public static final int CMD_AUDIO_RENAME_PLAYLIST	= CMD_BEGIN + 12; // Rename the playlist 612
	public static final int CMD_AUDIO_CLEAR_PLAYLIST	= CMD_BEGIN + 13; // Delete the songs in the playlist 613
	public static final int CMD_AUDIO_SET_RINGTONE		= CMD_BEGIN + 14; // Set the song as ringtone 614
	public static final int CMD_MEDIA_GET_DEFPATH		= CMD_BEGIN + 15; // Get the default storage path of multimedia files, such as photos / video storage path 615
	public static final int CMD_MEDIA_GET_STATSINFO		= CMD_BEGIN + 16; // Get the storage state and the total size of image / video / music files 616

	// Log
	private static final String DBTAG = "HmMediaAccess";	

	// The member variables
	private ContentResolver 	mResolver;
	private SparseArray<Media.ImageMedia> mMediaParam = new SparseArray<Media.ImageMedia>(2);	// Two media targets

	@Override
	public int[] getProcessableCommands() {
		// Return the feature ID that can be processed
		return new int[] { 
				CMD_IMAGE_GET_BUCKET_LIST, CMD_IMAGE_GET_BUCKET_MEDIA,
				CMD_MEDIA_GET_FILE, CMD_MEDIA_PUT_FILE, CMD_MEDIA_DELETE,
				CMD_MEDIA_GET_DEFPATH, CMD_MEDIA_GET_STATSINFO,
				// Audio command
				CMD_AUDIO_GET_ALBUM_LIST, CMD_AUDIO_GET_PLAYLIST_LIST, CMD_AUDIO_GET_SONG_LIST, CMD_AUDIO_GET_SONG_INFO, 
				CMD_AUDIO_ADD_PLAYLIST, CMD_AUDIO_ADD_PLAYLIST_SONG, CMD_AUDIO_RENAME_PLAYLIST, CMD_AUDIO_CLEAR_PLAYLIST, CMD_AUDIO_SET_RINGTONE
		};	
	}

	@Override
	public void onRegistered() {
		// Initialize the default media paths (audio, image, video)
		MediaUtils.getDefaultMediaPath(Media.MEDIA_AUDIO_MUSIC, true);
		MediaUtils.getDefaultMediaPath(Media.MEDIA_IMAGE_PICTURES, true);
		MediaUtils.getDefaultMediaPath(Media.MEDIA_VIDEO_MOVIES, true);

		mResolver = mServer.getService().getContentResolver();

		// Initialize the media parameters (image, video)
		mMediaParam.put(Media.MEDIA_IMAGE_PICTURES, new Media.ImageMedia());
		mMediaParam.put(Media.MEDIA_VIDEO_MOVIES, new Media.VideoMedia());
	}

	@Override
	public void onUnregistered() {
		mMediaParam.clear();
		mResolver = null;
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		try {
			// Run different actions depending on the command
			switch (pkt.mCommand) {
			case CMD_IMAGE_GET_BUCKET_LIST:		// 0x0259		601
				onGetImageVideoBuckets(os, is, pkt);
				break;
			case CMD_IMAGE_GET_BUCKET_MEDIA:	// 0x025A		602
				onGetImageVideoEntries(os, is, pkt);
				break;
			case CMD_MEDIA_GET_FILE:			// 0x025B		603
				onGetMediaFile(os, is, pkt);
				break;
			case CMD_MEDIA_PUT_FILE:			// 0x025C		604
				onPutMediaFile(os, is, pkt);
				break;
			case CMD_MEDIA_DELETE:				// 0x025D		605
				onDeleteMediaFile(os, is, pkt);
				break;

			case CMD_AUDIO_GET_ALBUM_LIST:		// 606
				onGetAudioAlbumPlaylists(os, is ,pkt, true);
				break;
			case CMD_AUDIO_GET_PLAYLIST_LIST:	// 607
				onGetAudioAlbumPlaylists(os, is, pkt, false);
				break;
			case CMD_AUDIO_GET_SONG_LIST:		// 608
				onGetAudioSongs(os, is, pkt);
				break;
			case CMD_AUDIO_GET_SONG_INFO:		// 609
				onGetAudioOneSongInfo(os, is, pkt);
				break;

			case CMD_AUDIO_ADD_PLAYLIST:		// 610
				onAddAudioPlaylist(os, is, pkt);
				break;
			case CMD_AUDIO_ADD_PLAYLIST_SONG:	// 611
				onAddAudioSongToPlaylist(os, is, pkt);
				break;
			case CMD_AUDIO_RENAME_PLAYLIST:		// 612
				onRenameAudioPlaylist(os, is, pkt);
				break;
			case CMD_AUDIO_CLEAR_PLAYLIST:		// 613
				onClearAudioPlaylist(os, is, pkt);
				break;
			case CMD_AUDIO_SET_RINGTONE:		// 614
				onSetRingTone(os, is, pkt);
				break;
			case CMD_MEDIA_GET_DEFPATH:			// 615
				onGetMediaPath(os, is, pkt);
				break;
			case CMD_MEDIA_GET_STATSINFO:		// 616
				onGetMediaStatsInfo(os, is, pkt);
				break;
			}			
		} catch (AgentException e) {	// handle the error code
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	//============================================================================= CMD_IMAGE_GET_BUCKET_LIST ===========================
	// Request: media type (short).
	// Reply: bucket count (int), then for each valid bucket:
	// state (short) + encoded bucket ID + name + store path (length-prefixed UTF8 strings)
	private void onGetImageVideoBuckets(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be at least 2
		if (pkt.mDataLen < 2)
			throw new AgentException(2);

		// Read the media type parameters
		int nType = is.readUnsignedShort();
		Media.ImageMedia media = mMediaParam.get(nType);
		// Unknown media type
		if (media == null)
			throw new AgentException(4);

		// Build a reply packet
		int nCount = 0, nEncSize = 0;
		ByteBuffer lineEncBuf = mServer.mReplyBuffer.clear();
		HashMap<String, Media.Bucket> buckets = media.getBuckets(mResolver);
		if (buckets.size() == 0) {	// No buckets: reply with a zero count
			lineEncBuf.putInt(0);
			pkt.write(os, 0, lineEncBuf.array(), lineEncBuf.position());
		} else {
			// The reply length is not known in advance, so collect the items first
			ByteArrayOutputStream itemsEncOs = new ByteArrayOutputStream(256);

			try {
				// Encode each bucket and collect it
				for (Media.Bucket eachBucket : buckets.values()) {
					lineEncBuf.clear();
					if (encodeBucket(lineEncBuf, nType, eachBucket)) {
						nCount++;
						nEncSize += lineEncBuf.position();
						itemsEncOs.write(lineEncBuf.array(), 0, lineEncBuf.position());
					}
				}

				int nPayloadLen = nEncSize + 4;
				pkt.writeHeader(os, 0, nPayloadLen);
				os.writeInt(nCount);
				itemsEncOs.writeTo(os);
			
			} finally {
				Utils.closeStream(itemsEncOs);
			}
		}
	}

	//============================================================================ CMD_IMAGE_GET_BUCKET_MEDIA ============================
	// Request: encoded bucket ID (from CMD_IMAGE_GET_BUCKET_LIST).
	// Reply: the image / video entries of that bucket
	private void onGetImageVideoEntries(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 2
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		// Read the bucket ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId entryId = Media.EntryId.decode(sEncodedId);
		if (entryId == null || !entryId.isValidBucketId())
			throw new AgentException(4);

		Media.ImageMedia media = mMediaParam.get(entryId.mType);
		if (media != null)
			media.getBuckets(mResolver);	// load the buckets, 601 may not have come first
		// Unknown media type or bucket
		if (media == null || !media.setCurrentBucket(entryId.mBuckId))
			throw new AgentException(7);

		queryAndReplyMediaEntries(os, pkt, media);
	}

	//================================================================================================= CMD_MEDIA_GET_FILE ==================
	// The file is given either by its full path or by an encoded media ID whose file path is looked up.
	private void onGetMediaFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 4
		if (pkt.mDataLen <= 4)
			throw new AgentException(2);

		// Read the file acquisition mode, value = 0x0001 is the file path method
		int nHint = is.readUnsignedShort();
		String sEncodedId = Utils.readStringLenUtf8(is); // Can be a file full path or a file ID
		String sPath;

		// Determine if the file path is given
		if ((nHint & 0x0001) == 0x0001) {
			sPath = sEncodedId;
		} else {
			// The file ID is given
			Media.EntryId entryId = Media.EntryId.decode(sEncodedId);
			if (entryId == null || !entryId.isValidDataId())
				throw new AgentException(4);
			sPath = MediaUtils.getMediaFilePath(mResolver, entryId);
			if (TextUtils.isEmpty(sPath))
				throw new AgentException(7);
		}

		File theFile = new File(sPath);
		// Check the file status, see if it exists and if it can be read
		HmFileAccess.checkFileState(theFile, true, true);
		// Output the file content
		pkt.write(os, 0, theFile);
	}

	//========================================================================================= CMD_MEDIA_PUT_FILE ==================
	// Upload data: path length (short) + path (UTF8) + file data
	// Saves the file, adds it to the MediaStore and replies the media ID and the modification date of the file
	private void onPutMediaFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Read the path length and path, require at least one character of the path length
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		int nPathLen = is.readShort();
		if (nPathLen == 0)
			throw new AgentException(4);
		String sFilePath = Utils.readStringUtf8(is, nPathLen);

		// Open the output stream, and remember to close it when done or error
		int nFileSize = 0;
		boolean bFileSaved = false;
		FileOutputStream fos = null;
		try {
			nFileSize = pkt.mDataLen - (nPathLen + 2);
			fos = Utils.openOutputStream(sFilePath, false);
			// Copy the file data from the stream into the file
			Utils.pumpStreams(fos, is, nFileSize);
			bFileSaved = true;

			// Let the media scanner add the saved file to the MediaStore
			Media.ScanParam param = new Media.ScanParam(sFilePath);
			getService().scanMediaFile(param, true);

			// Get the media ID from the resulting URI
			Media.EntryId entryId = MediaUtils.getEntryIdFromUri(param.mResultUri);
			if (entryId == null)
				throw new AgentException(11);

			// Format reply: Media ID + modification date
			ByteBuffer encBuf = mServer.mReplyBuffer.clear();
			Utils.putStringLenUtf8(encBuf, entryId.encode());
			File destfile = Utils.getRealFile(getService(), sFilePath);
			encBuf.putInt((int) (destfile.lastModified() / 1000)); // Output the modification date
			pkt.write(os, 0, encBuf.array(), encBuf.position());

		} catch (FileNotFoundException e) {
			// The file cannot be created; skip its data
			is.skipBytes(nFileSize);
			throw new AgentException(7);

		} catch (AgentException e) {
			throw e;

		} catch (Exception e) {
			throw new AgentException(9);

		} finally {
			//Close the file stream
			Utils.closeStream(fos);
			// Delete the partially written file if saving failed
			if (!bFileSaved && fos != null) {
				File file = new File(sFilePath);
				file.delete();
			}
		}			
	}

	//====================================================================================================== CMD_MEDIA_DELETE ======================
	// Deletes a media entry from the MediaStore.
	private void onDeleteMediaFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 2
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);                       

		// Read the encoded media ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId entryId = Media.EntryId.decode(sEncodedId);
		if (entryId == null || !entryId.isValidDataId())
			throw new AgentException(4);

		// Determine the database entry and the file path (the file may not exist)
		Uri mediaUri = MediaUtils.getMediaUri(entryId);
		if (mediaUri == null)
			throw new AgentException(7);

		String dataPath = MediaUtils.getMediaFilePath(mResolver, entryId);
		// Audio files are deleted together with their empty artist / album folders
		if (entryId.mType == Media.MEDIA_AUDIO_MUSIC)	{
			// Remove the database entry first
			mResolver.delete(mediaUri, null, null);

			if (!TextUtils.isEmpty(dataPath)) {
				File audioFile = new File(dataPath);
				// Check the file state
				HmFileAccess.checkFileState(audioFile, true, false); 
				if (audioFile.delete()) {
					// Try to remove the album folder and the artist folder above it; only empty folders get deleted
					File artistAlbumFolder = audioFile.getParentFile();
					if (artistAlbumFolder != null) {
						artistAlbumFolder.delete();
						artistAlbumFolder = artistAlbumFolder.getParentFile();
					}
					if (artistAlbumFolder != null)
						artistAlbumFolder.delete();
				}
			}

		} else {
			// Image / video: check the file state before removing the database entry
			if (!TextUtils.isEmpty(dataPath)) {
				File theFile = new File(dataPath);
				HmFileAccess.checkFileState(theFile, true, false);
			}
			mResolver.delete(mediaUri, null, null);
		}

		pkt.writeHeader(os, 0, 0);
	}

	//========================================================================================== CMD_MEDIA_GET_DEFPATH ================
	// The data is a short = media type (image, video, audio)
	// The reply is a reserved short followed by the default storage path of this media type
	private void onGetMediaPath(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be at least 2
		if (pkt.mDataLen < 2)
			throw new AgentException(2);

		int nType = is.readUnsignedShort();
		String path = MediaUtils.getDefaultMediaPath(nType, true);
		// No path available for this media type
		if (path == null)
			throw new AgentException(7);

		// Outputs the path as a variable-length string
		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		encBuf.putShort((short) 0);	// Reserved, must be 0
		Utils.putStringLenUtf8(encBuf, path);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Encodes a valid bucket into the reply buffer
	private boolean encodeBucket(ByteBuffer outBuf, int mediaType, Media.Bucket bucket) {
		boolean bEncoded;
		if (bucket.isValid()) {
			Media.EntryId entryId = bucket.getEntryId(mediaType);

			outBuf.putShort((short) bucket.mState);
			Utils.putStringLenUtf8(outBuf, entryId.encode());	// ID
			Utils.putStringLenUtf8(outBuf, bucket.mName);
			Utils.putStringLenUtf8(outBuf, bucket.mStorePath);
			bEncoded = true;
		} else
			bEncoded = false;

		return bEncoded;
	}

	//===================================================================================== CMD_AUDIO_GET_ALBUM_LIST and CMD_AUDIO_GET_PLAYLIST_LIST ===============
	// Replies the album or playlist entries
	private void onGetAudioAlbumPlaylists(DataOutputStream os, DataInputStreamX is, NetPacket pkt, boolean asAlbum) throws IOException, AgentException {
		// An optional short parameter is read but not used
		if (pkt.mDataLen >= 2) {
			is.readUnsignedShort();
		}

		queryAndReplyMediaEntries(os, pkt, asAlbum ? new Media.AudioAlbum() : new Media.AudioPlaylist());
	}

	//===================================================================================== CMD_AUDIO_GET_SONG_LIST ===============
	// With an album / playlist ID, replies the songs of that album / playlist; without an ID, replies all songs.
	private void onGetAudioSongs(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		Media.EntryId entryId = null;
		// Read the ID parameter for obtaining a list of songs, if any
		if (pkt.mDataLen >= 2) {
			String sEntryId = Utils.readStringLenUtf8(is);
			entryId = Media.EntryId.decode(sEntryId);
			if (entryId == null || !entryId.isValidDataId())
				throw new AgentException(4);
		}

		// With an ID, limit the songs to that album or playlist
		Media.AudioSong songs;
		if (entryId == null)
			songs = new Media.AudioSong();
		else {
			switch (entryId.mType) {
			case Media.MEDIA_AUDIO_ALBUM:
				songs = new Media.AudioSong();
				songs.setFilter(entryId.mDataId); // Set the query criteria by this album ID
				break;
			case Media.MEDIA_AUDIO_PLAYLIST:
				songs = new Media.AudioPlaylistSong(entryId.mDataId);
				break;
			default: // The rest are all error
				throw new AgentException(4);
			}
		}

		queryAndReplyMediaEntries(os, pkt, songs);
	}

	//===================================================================================== CMD_AUDIO_GET_SONG_INFO ===============
	// Getting the information of one song is not supported; the ID is only validated
	private void onGetAudioOneSongInfo(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Optional song ID
		if (pkt.mDataLen >= 2) {
			Media.EntryId entryId = Media.EntryId.decode(Utils.readStringLenUtf8(is));
			if (entryId == null || !entryId.isValidDataId() || (entryId.mType != Media.MEDIA_AUDIO_MUSIC && entryId.mType != Media.MEDIA_AUDIO_PLAYLIST_MEMBER))
				throw new AgentException(4);

		}
		// This function is not supported
		throw new AgentException(3);
	}

	// Queries the media entries and replies them, cached in a temporary file
	private void queryAndReplyMediaEntries(DataOutputStream os, NetPacket pkt, Media.MediaBase media) throws IOException, AgentException {
		Cursor cursor = null;

		try {
			cursor = media.QueryMediaInfo(mResolver);
			if (cursor == null) {
				// When the query fails, check whether the SD card is available
				if (media.mIsExternalVol && !Utils.hasExternalStorage(false))
					throw new AgentException(16);
				else
					throw new AgentException(12);
			}

			int nCount = 0;
			ByteBuffer tlvEncBuf = mServer.mReplyBuffer;
			// The temporary file is used to cache query results
			File tmpFile = getService().getFileStreamPath("temp.dat");
			FileOutputStream tmpOs = new FileOutputStream(tmpFile);
			try {
				// Process all query results
				for (;;) {
					Media.MediaBase.Info info = (Media.MediaBase.Info) media.getNextMediaInfo(cursor);
					if (info == null)
						break;

					// Encode the entry and cache it
					tlvEncBuf.clear();
					if (info.encode(tlvEncBuf) > 0) {
						tmpOs.write(tlvEncBuf.array(), 0, tlvEncBuf.position());
						nCount++;
					}
				}

				tmpOs.flush();
				// Reply with the entry count and the cached entries
				pkt.write(os, 0, nCount, tmpFile);

			} finally {
				Utils.closeStream(tmpOs);
				// After the reply is completed, delete the temporary file
				tmpFile.delete();
			}

		} catch (SQLException e) {
			throw new AgentException(12);

		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	//===================================================================================== CMD_AUDIO_ADD_PLAYLIST ===============
	// Enter the playlist name and create a playlist directly
	private void onAddAudioPlaylist(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 2
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		// Read the name of a new playlist
		String sPlName = Utils.readStringLenUtf8(is);      
		// Create a new playlist
		Media.AudioPlaylist plFactory = new Media.AudioPlaylist();
		Media.AudioPlaylist.Info newInfo = plFactory.createPlaylist(mResolver, sPlName);
		// Reply with the ID of the new playlist
		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		newInfo.encodeIdOnly(encBuf);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	//===================================================================================== CMD_AUDIO_ADD_PLAYLIST_SONG ===============
	// Add a song to the playlist
	private void onAddAudioSongToPlaylist(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 4
		if (pkt.mDataLen <= 4)
			throw new AgentException(2);

		// Read playlist ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId plEntryId = Media.EntryId.decode(sEncodedId);
		if (plEntryId == null || !plEntryId.isValidDataId(Media.MEDIA_AUDIO_PLAYLIST))
			throw new AgentException(4);

		// Read the ID of the song
		Media.EntryId songEntryId = Media.EntryId.decode(Utils.readStringLenUtf8(is));
		if (songEntryId == null || !songEntryId.isValidDataId(Media.MEDIA_AUDIO_MUSIC))
			throw new AgentException(4);        

		Media.AudioPlaylistSong plsFactory = new Media.AudioPlaylistSong(plEntryId.mDataId);
		Media.AudioPlaylistSong.Info newInfo = plsFactory.addSong(mResolver, songEntryId.mDataId);

		// Reply with the ID of the new playlist entry
		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		newInfo.encodeIdOnly(encBuf);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	//===================================================================================== CMD_AUDIO_RENAME_PLAYLIST ===============
	// Rename playlist
	private void onRenameAudioPlaylist(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 4
		if (pkt.mDataLen <= 4)
			throw new AgentException(2);

		// Read playlist ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId plEntryId = Media.EntryId.decode(sEncodedId);
		if (plEntryId == null || !plEntryId.isValidDataId(Media.MEDIA_AUDIO_PLAYLIST))
			throw new AgentException(4);

		// Read the new name of the playlist
		String sNewName = Utils.readStringLenUtf8(is);
		Media.AudioPlaylist.renamePlaylist(mResolver, plEntryId.mDataId, sNewName);

		pkt.writeHeader(os, 0, 0);
	}

	//===================================================================================== CMD_AUDIO_CLEAR_PLAYLIST ===============
	// Delete the songs in the playlist and reply the number of removed entries
	private void onClearAudioPlaylist(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 2
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		// Read playlist ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId plEntryId = Media.EntryId.decode(sEncodedId);
		if (plEntryId == null || !plEntryId.isValidDataId(Media.MEDIA_AUDIO_PLAYLIST))
			throw new AgentException(4);

		int count = Media.AudioPlaylist.clearPlaylist(mResolver, plEntryId.mDataId);

		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		encBuf.putInt(count);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	//===================================================================================== CMD_AUDIO_SET_RINGTONE ===============
	// Set the ringtone
	private void onSetRingTone(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be more than 2
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		// Read song ID
		String sEncodedId = Utils.readStringLenUtf8(is);
		Media.EntryId songEntryId = Media.EntryId.decode(sEncodedId);
		if (songEntryId == null || !songEntryId.isValidDataId(Media.MEDIA_AUDIO_MUSIC))
			throw new AgentException(4);

		Media.AudioSong.setRingtone(mResolver, songEntryId);

		pkt.writeHeader(os, 0, 0);
	}

	//===================================================================================== data acquisition function =============
	// Returns the total size of the media files of a category, or -1 if there is no MediaStore URI for it
	public static long getMediaFilesSize(ContentResolver cr, boolean bOnExternal, int category) {
		// MediaStore URI for the storage and category
		Uri mediaUri = MediaUtils.getMediaStoreUri(bOnExternal, category);
		if (mediaUri == null)
			return -1;

		// Sum the sizes of all files in the category
		long totalSize = 0;
		Cursor cursor = null;
		try {
			cursor = cr.query(mediaUri, new String[] {MediaStore.MediaColumns.DATA}, 
					null, null, null);
			while (cursor.moveToNext()) {
				// Calculate the size of each file
				String path = cursor.getString(0);
				try {
					File theFile = new File(path);
					totalSize += theFile.length();

				} catch (Exception e2) {
				}
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return totalSize;
	}

	//============================================================================ CMD_MEDIA_GET_STATSINFO ======================
	// Request: storage selector (byte), values of 16 and above select the external storage.
	// Reply: TLV count (short) + storage state, followed by the image / video / audio file sizes when the state is not 0
	private void onGetMediaStatsInfo(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The requested data length must be at least 1
		if (pkt.mDataLen < 1)
			throw new AgentException(2);

		boolean bOnExternal = (is.readByte() >= 16);

		// Determine the information that the target memory device needs to query, and output the description items one by one in detail
		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		HmFileAccess.FsState fsState = new HmFileAccess.FsState();
		fsState.setStorage(bOnExternal);

		// First set the number of output detail elements to 0, and update later
		int nTlvCount = 0;
		encBuf.putShort((short) nTlvCount);

		// Output the storage state / size item
		fsState.encode(encBuf, Media.TAG_STATS_STORAGE);
		nTlvCount++;

		if (fsState.mState != 0) {
			// Output the sizes of image, video and audio files
			ContentResolver cr = mServer.getService().getContentResolver();

			long size = getMediaFilesSize(cr, bOnExternal, Media.MEDIA_IMAGE_PICTURES);
			Utils.addDetailItem(encBuf, Media.TAG_STATS_IMAGE_SIZE, size);

			size = getMediaFilesSize(cr, bOnExternal, Media.MEDIA_VIDEO_MOVIES);
			Utils.addDetailItem(encBuf, Media.TAG_STATS_VIDEO_SIZE, size);

			size = getMediaFilesSize(cr, bOnExternal, Media.MEDIA_AUDIO_MUSIC);
			Utils.addDetailItem(encBuf, Media.TAG_STATS_AUDIO_SIZE, size);

			nTlvCount += 3;
		}

		// Fill in the actual count and perform the output
		encBuf.putShort(0, (short) nTlvCount);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}
}
