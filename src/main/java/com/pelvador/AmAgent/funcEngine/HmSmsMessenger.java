/*
 * Serves the text-message commands 301 to 306 that reach the agent over its network protocol.
 * process reads the whole request payload into memory and dispatches on the command number. Each
 * handler decodes its request, calls the SmsAccess accessor and writes a reply through the
 * NetPacket. The accessor is created and opened in onRegistered and closed in onUnregistered, so
 * process may only run between the two. Failures become a status code in the reply header: a short
 * payload gives 2, and an AgentException gives its own code. Replies are built in
 * mServer.mReplyBuffer, except the message list, which is staged in a temporary file.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentUris;
import android.net.Uri;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HmSmsMessenger extends FunctionEngine {

	/**
	 * The six commands are numbered from this base, and getProcessableCommands returns exactly
	 * those six.
	 */
	public static final int CMD_BEGIN = 300;

	public static final int CMD_GET_COUNT		= CMD_BEGIN + 1;	// Count the messages since a time 301
	public static final int CMD_GET_MESSAGES	= CMD_BEGIN + 2;	// List the messages since a time 302
	public static final int CMD_ADD_MESSAGE		= CMD_BEGIN + 3;	// Save a message 303
	public static final int CMD_DELETE_MESSAGE	= CMD_BEGIN + 4;	// Delete a message 304
	public static final int CMD_SET_READ		= CMD_BEGIN + 5;	// Mark a message read / unread 305
	public static final int CMD_SEND_MESSAGE	= CMD_BEGIN + 6;	// Send a text message 306

	// Log
	private static final String DBTAG = "HmSmsMessenger";

	/**
	 * Assigned in onRegistered and set to null in onUnregistered; every handler uses it without a
	 * null check.
	 */
	private SmsAccess mSmsAccess;

	@Override
	public int[] getProcessableCommands() {
		return new int[] {
				CMD_GET_COUNT, CMD_GET_MESSAGES, CMD_ADD_MESSAGE,
				CMD_DELETE_MESSAGE, CMD_SET_READ, CMD_SEND_MESSAGE
		};
	}

	@Override
	public void onRegistered() throws Exception {
		mSmsAccess = SmsAccess.createMessageAgent(getService());
		// A null accessor makes registration throw, so no handler can run without an accessor.
		if (mSmsAccess == null)
			throw new Exception(DBTAG + ": no message access for this SDK");
		mSmsAccess.open();
	}

	@Override
	public void onUnregistered() {
		if (mSmsAccess != null)
			mSmsAccess.close();
		mSmsAccess = null;
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		// The whole request payload is read first, so a string that runs past it cannot read the next request
		byte[] payload = new byte[pkt.mDataLen];
		// This read is outside the try below, so a stream that ends before mDataLen bytes arrive
		// raises an EOFException that reaches the caller instead of becoming a status-2 reply.
		is.readFully(payload);
		DataInputStreamX in = new DataInputStreamX(new ByteArrayInputStream(payload));
		try {
			// A command with no matching case falls through and writes no reply at all.
			switch (pkt.mCommand) {
			case CMD_GET_COUNT:			// 301
				onGetMessageCount(os, in, pkt);
				break;
			case CMD_GET_MESSAGES:		// 302
				onGetMessages(os, in, pkt);
				break;
			case CMD_ADD_MESSAGE:		// 303
				onAddMessage(os, in, pkt);
				break;
			case CMD_DELETE_MESSAGE:	// 304
				onDeleteMessage(os, in, pkt);
				break;
			case CMD_SET_READ:			// 305
				onSetMessageRead(os, in, pkt);
				break;
			case CMD_SEND_MESSAGE:		// 306
				onSendMessage(os, in, pkt);
				break;
			}
		} catch (EOFException e) {	// a string runs past the payload
			// A request shorter than the fields its handler reads is answered with status 2 and an
			// empty body.
			pkt.writeHeader(os, 2, 0);
		} catch (AgentException e) {	// handle the error code
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Request: [since (u32 seconds); absent or 0 = all]. In milliseconds, as the provider keeps dates.
	private static long readSince(DataInputStreamX is, NetPacket pkt) throws IOException {
		// A payload shorter than 4 bytes means "all messages" and returns 0. Otherwise seconds
		// become milliseconds in long arithmetic; for example, since = 3600 gives 3 600 000.
		return pkt.mDataLen >= 4 ? is.readUnsignedInt() * 1000L : 0;
	}

	//============================================================================ CMD_GET_COUNT ============================
	// Reply: message count (int)
	private void onGetMessageCount(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		int nCount = mSmsAccess.getMessageCount(readSince(is, pkt));
		// A negative count is taken as a provider failure and reported as status 12.
		if (nCount < 0)
			throw new AgentException(12);

		// clear resets the position to 0, so after putInt the position is 4, which is the reply
		// length passed to write.
		ByteBuffer encBuf = mServer.mReplyBuffer;
		encBuf.clear();
		encBuf.putInt(nCount);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	//============================================================================ CMD_GET_MESSAGES =========================
	// Reply: message count (int), then each message as SmsMessage.encode writes it
	private void onGetMessages(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		long since = readSince(is, pkt);
		try {
			// The session is opened before the first message is fetched, and the outer finally
			// ends it even if encoding, the file or the socket fails.
			mSmsAccess.beginQuerySession(since);

			int nCount = 0;
			ByteBuffer encBuf = mServer.mReplyBuffer;
			// The temporary file is used to cache query results
			File tmpFile = getService().getFileStreamPath("temp.dat");
			FileOutputStream tmpOs = new FileOutputStream(tmpFile);
			try {
				// getFirstMessage starts the walk and getNextMessage continues it until null. Each
				// message is encoded into the reused reply buffer and appended to the file, so the
				// buffer only ever holds one encoded message.
				for (SmsMessage msg = mSmsAccess.getFirstMessage(); msg != null; msg = mSmsAccess.getNextMessage()) {
					encBuf.clear();
					msg.encode(encBuf);
					tmpOs.write(encBuf.array(), 0, encBuf.position());
					nCount++;
				}

				// Flushing makes sure every encoded byte is in the file before pkt.write sends the
				// count and the file contents.
				tmpOs.flush();
				// Reply with the message count and the cached messages
				pkt.write(os, 0, nCount, tmpFile);

			} finally {
				Utils.closeStream(tmpOs);
				tmpFile.delete();
			}
		} finally {
			mSmsAccess.endQuerySession();
		}
	}

	//============================================================================ CMD_ADD_MESSAGE ==========================
	// Request: a message as SmsMessage.decodeFrom reads it. Reply: the new message id (u32)
	private void onAddMessage(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// decodeFrom is given the payload length so it knows how far the request reaches.
		SmsMessage msg = SmsMessage.decodeFrom(is, pkt.mDataLen);
		Uri uri = mSmsAccess.saveMessage(msg);

		ByteBuffer encBuf = mServer.mReplyBuffer;
		encBuf.clear();
		// parseId takes the trailing number of the inserted row's Uri; the int cast keeps its low
		// 32 bits for the u32 reply.
		encBuf.putInt((int) ContentUris.parseId(uri));
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	//============================================================================ CMD_DELETE_MESSAGE =======================
	// Request: message id (u32)
	private void onDeleteMessage(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Fewer than 4 bytes cannot hold the id, so the request is rejected with status 2 before
		// anything is read.
		if (pkt.mDataLen < 4)
			throw new AgentException(2);

		// deleteMessage reports an unknown id or a provider error as an AgentException, which
		// process turns into the reply status.
		mSmsAccess.deleteMessage(is.readUnsignedInt());
		pkt.writeHeader(os, 0, 0);
	}

	//============================================================================ CMD_SET_READ =============================
	// Request: message id (u32), read (u8)
	private void onSetMessageRead(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// The request needs 4 bytes of id plus 1 byte of flag.
		if (pkt.mDataLen < 5)
			throw new AgentException(2);

		long id = is.readUnsignedInt();
		// Any nonzero byte counts as read, not only 1.
		boolean bRead = is.readUnsignedByte() != 0;
		mSmsAccess.setMessageRead(id, bRead);
		pkt.writeHeader(os, 0, 0);
	}

	//============================================================================ CMD_SEND_MESSAGE =========================
	// Request: number, text (length-prefixed UTF8 strings)
	private void onSendMessage(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// A length prefix that runs past the payload ends in an EOFException, which process
		// answers with status 2.
		String sNumber = Utils.readStringLenUtf8(is);
		String sText = Utils.readStringLenUtf8(is);
		// A send that the accessor reports as failed is answered with status 1.
		if (!mSmsAccess.sendMessage(sNumber, sText))
			throw new AgentException(1);
		pkt.writeHeader(os, 0, 0);
	}
}
