/*
 * Moves files between the client and the device: download, upload or append, and delete.
 * checkFileState is the shared gate for storage presence, existence and access rights. Paths go
 * through Utils.getRealFile, which maps a "~/" path to an app-private file. FsState is a small
 * record of storage state and sizes with its own fixed-size encoding.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.Context;
import android.os.Environment;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HmFileAccess extends FunctionEngine {

	public static final int CMD_BEGIN = 400;

	public static final int CMD_GET_FILE		= CMD_BEGIN + 1; // download a file 401
	public static final int CMD_PUT_FILE		= CMD_BEGIN + 2; // upload (or append to) a file 402
	public static final int CMD_DELETE_FILE		= CMD_BEGIN + 3; // delete a file 403

	/**
	 * The state, total and free bytes of the internal or the external storage.
	 */
	public static class FsState {
		public int mState;		// 0 unavailable, 1 mounted, 2 mounted read-only
		public long mTotalSize;
		public long mFreeSize;

		public void setStorage(boolean external) {
			File root;
			if (external) {
				String state = Environment.getExternalStorageState();
				// A mounted card gives 1, a read-only one 2, and any other state 0.
				mState = Environment.MEDIA_MOUNTED.equals(state) ? 1
						: Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 2 : 0;
				root = Environment.getExternalStorageDirectory();
			} else {
				// Internal storage always counts as mounted.
				mState = 1;
				root = Environment.getDataDirectory();
			}
			// Both sizes stay 0 when the storage is unavailable, so an unmounted card reports 0
			// total and 0 free.
			mTotalSize = mState != 0 ? root.getTotalSpace() : 0;
			mFreeSize = mState != 0 ? root.getUsableSpace() : 0;
		}

		/**
		 * One detail item: tag, value size 18, then state (short), total and free bytes (long).
		 */
		public void encode(ByteBuffer dest, int tag) {
			dest.putShort((short) tag);
			// 18 is the value length: a short and two longs, 2 + 8 + 8. With the tag and the
			// length the whole item takes 22 bytes.
			dest.putShort((short) 18);
			dest.putShort((short) mState);
			dest.putLong(mTotalSize);
			dest.putLong(mFreeSize);
		}
	}

	/**
	 * Throws 16 when the file is on an external storage that is not there (or read-only for a
	 * write), 7 when it must exist and does not, 15 when it cannot be read or written.
	 */
	public static void checkFileState(File file, boolean mustExist, boolean forRead) throws AgentException {
		String sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Only paths under the external storage root are checked against the card's state.
		if (file.getAbsolutePath().startsWith(sRoot) && !Utils.hasExternalStorage(!forRead))
			throw new AgentException(16);
		// A missing file passes when it need not exist, as for an upload that creates it. Read or
		// write access is checked only on files that exist.
		if (!file.exists()) {
			if (mustExist)
				throw new AgentException(7);
		} else if (forRead ? !file.canRead() : !file.canWrite())
			throw new AgentException(15);
	}

	@Override
	public int[] getProcessableCommands() {
		return new int[] { CMD_GET_FILE, CMD_PUT_FILE, CMD_DELETE_FILE };
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		try {
			switch (pkt.mCommand) {
			case CMD_GET_FILE:		// 401
				onGetFile(os, is, pkt);
				break;
			case CMD_PUT_FILE:		// 402
				onPutFile(os, is, pkt);
				break;
			case CMD_DELETE_FILE:	// 403
				onDeleteFile(os, is, pkt);
				break;
			}
		} catch (AgentException e) {
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Request: path (length-prefixed UTF8), a "~/" path names an app-private file. Reply: the file
	private void onGetFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Two bytes or fewer holds at most the path's length prefix, so no path could be given.
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);
		File theFile = Utils.getRealFile(getService(), Utils.readStringLenUtf8(is));
		checkFileState(theFile, true, true);
		pkt.write(os, 0, theFile);
	}

	// Request: flags (short, bit 0 appends), path, then the file data to the end of the payload.
	// Reply: modification time of the file in seconds (int)
	private void onPutFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The flags short and the path's length prefix take four bytes, so a payload of four or
		// fewer leaves no path.
		if (pkt.mDataLen <= 4)
			throw new AgentException(2);
		int nFlags = is.readUnsignedShort();
		String sPath = Utils.readStringLenUtf8(is);
		// The file data is whatever follows the path. For example, mDataLen 110 with a 6-byte path
		// gives 110 - 4 - 6 = 100 bytes.
		int nFileSize = pkt.mDataLen - 4 - sPath.getBytes("UTF-8").length;

		File theFile = Utils.getRealFile(getService(), sPath);
		FileOutputStream fos;
		try {
			checkFileState(theFile, false, false);
			// Bit 0 chooses MODE_APPEND. Otherwise MODE_PRIVATE writes the file from the start.
			fos = Utils.openOutputStream(getService(), sPath, (nFlags & 0x0001) != 0 ? Context.MODE_APPEND : Context.MODE_PRIVATE);
		} catch (Exception e) {
			// An AgentException from checkFileState keeps its code; any other failure to open
			// becomes error 9.
			throw (e instanceof AgentException) ? (AgentException) e : new AgentException(9);
		}
		try {
			// Exactly nFileSize bytes are requested from the request stream, which is the rest of
			// this payload.
			Utils.pumpStreams(fos, is, nFileSize);
		} finally {
			Utils.closeStream(fos);
		}

		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		// The time is read after the stream has closed, so it reflects this write. Milliseconds
		// become seconds.
		encBuf.putInt((int) (theFile.lastModified() / 1000));
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: path. Reply: header only
	private void onDeleteFile(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);
		File theFile = Utils.getRealFile(getService(), Utils.readStringLenUtf8(is));
		checkFileState(theFile, true, false);
		// File.delete returns false, for example, on a directory that is not empty; the reply then
		// carries error 9.
		if (!theFile.delete())
			throw new AgentException(9);
		pkt.writeHeader(os, 0, 0);
	}
}
