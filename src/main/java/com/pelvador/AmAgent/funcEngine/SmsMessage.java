/*
 * Holds one SMS record and converts it to and from a binary record. encode writes a 28-byte fixed
 * header, then the comma-joined recipients and the body, each as a 16-bit length plus UTF-8 bytes;
 * decodeFrom reads that layout back. The round trip keeps only 32 bits of the ids, 16 bits of the
 * flags and whole seconds of the time, and the protocol always comes back as 0.
 */
package com.pelvador.AmAgent.funcEngine;

import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SmsMessage
{
	long mId;
	/**
	 * Bit set of the FLAG_ constants; encode keeps only its low 16 bits.
	 */
	int mFlags;
	/**
	 * Milliseconds; encode stores whole seconds, so 1500 ms comes back from decodeFrom as 1000.
	 */
	long mTime;
	long mThreadId;

	int mBoxType;
	int mProtocol;

	/**
	 * Never null: reset clears this list instead of replacing it, and callers of
	 * getRecipientAddresses() hold this same instance.
	 */
	ArrayList<String>	mRecipients = new ArrayList<String>();
	String mTextBody;

	public static final int FLAG_HAS_READ 		= 0x0001;
	public static final int FLAG_LOCKED 		= 0x0002;
	public static final int FLAG_SIM_MESSAGE	= 0x0800;

	public final long getId() { return mId; }
	public final void setId(long id) { mId = id; }

	public final long getTime() { return mTime; }
	public final void setTime(long time) { mTime = time; }

	public final long getConversationThreadId() { return mThreadId; }
	public final void setConversationThreadId(long id) { mThreadId = id; }

	public final int getFolderType() { return mBoxType; }
	public final void setFolderType(int type) { mBoxType = type; }

	public final int getProtocolId() { return mProtocol; }
	public final void setProtocolId(int id) { mProtocol = id; }

	public final boolean hasRead() { return hasFlags(FLAG_HAS_READ); }
	public final void setRead(boolean read) {
		if (read) addFlags(FLAG_HAS_READ); else clearFlags(FLAG_HAS_READ);
	}

	public final boolean isSimMessage() { return hasFlags(FLAG_SIM_MESSAGE); }
	public final void setSimMessage(boolean onSim) {
		if (onSim) addFlags(FLAG_SIM_MESSAGE); else clearFlags(FLAG_SIM_MESSAGE);
	}

	public final boolean isLocked() { return hasFlags(FLAG_LOCKED); }
	public final void setLocked(boolean locked) {
		if (locked) addFlags(FLAG_LOCKED); else clearFlags(FLAG_LOCKED);
	}

	/**
	 * True only if every bit in the mask is set, e.g. FLAG_HAS_READ | FLAG_LOCKED fails when only
	 * the read bit is on.
	 */
	public final boolean hasFlags(int flags) { return (mFlags & flags) == flags; }
	public final void addFlags(int flags) { mFlags |= flags; }
	public final void clearFlags(int flags) { mFlags &= ~flags; }

	public String getMessageBody() {
		return mTextBody;
	}

	public void setMessageBody(String text) {
		this.mTextBody = text;
	}

	public List<String> getRecipientAddresses() {
		return mRecipients;
	}

	public void getRecipientAddresses(Set<String> address) {
		address.clear();
		for (String addr : mRecipients)
			address.add(addr);
	}

	public void addRecipientAddress(String[] address) {
		for (String addr : address)
			addRecipientAddress(addr);
	}

	/**
	 * Null and empty addresses are dropped, which also discards the empty pieces that splitting
	 * the decoded address list can produce.
	 */
	public void addRecipientAddress(String address) {
		if (!TextUtils.isEmpty(address)) {
			mRecipients.add(address);
		}
	}

	public void reset() {
		mId = 0;
		mTime = 0;
		mThreadId = 0;

		mBoxType = 0;
		mProtocol = 0;

		mFlags = 0;

		mTextBody = null;
		mRecipients.clear();
	}

	public void encode(ByteBuffer outBuf) {

		// Fixed header: 4+2+2+4+4+4+8 = 28 bytes.
		outBuf.putInt((int)mId);
		outBuf.putShort((short)mBoxType);
		outBuf.putShort((short)mFlags);
		outBuf.putInt(mProtocol);
		outBuf.putInt((int)(mTime/1000));
		outBuf.putInt((int)mThreadId);
		outBuf.putLong(0);

		StringBuilder sbAddresses = new StringBuilder();
		// Empty entries are skipped so no stray commas appear, e.g. ["a", "", "b"] becomes "a,b".
		for (String recpt : mRecipients) {
			if (!TextUtils.isEmpty(recpt)) {
				if (sbAddresses.length() != 0)
					sbAddresses.append(',');
				sbAddresses.append(recpt);
			}
		}

		Utils.putStringLenUtf8(outBuf, sbAddresses.toString());
		Utils.putStringLenUtf8(outBuf, this.mTextBody);
	}

	public static SmsMessage decodeFrom(DataInputStreamX is, int len)
		throws IOException, AgentException
	{
		// 32 is the 28-byte header plus the two 2-byte string lengths, the size of a record with
		// no recipients and no body.
		if (len<4*8) throw new AgentException(2);

		SmsMessage newMsg = new SmsMessage();
		newMsg.mId = is.readUnsignedInt();
		newMsg.mBoxType = is.readUnsignedShort();
		newMsg.mFlags = is.readUnsignedShort();
		is.readInt(); // Skip mProtocol
		newMsg.mProtocol = 0;
		newMsg.mTime = is.readUnsignedInt() * 1000L;
		newMsg.mThreadId = is.readUnsignedInt();
		is.readLong();	// Reserved
		// An empty address string splits into one empty piece, which addRecipientAddress ignores.
		newMsg.addRecipientAddress(Utils.readStringLenUtf8(is).split(","));
		newMsg.mTextBody = Utils.readStringLenUtf8(is);

		// Messages outside box type 1 are always marked as read.
		if (newMsg.mBoxType!=1)
			newMsg.setRead(true);

		return newMsg;
	}

}
