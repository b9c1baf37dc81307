/*
 * Serves contact commands over the ContactsAccess singleton taken in onRegistered; registration
 * fails with error 3 when no implementation loads. process reads the whole payload into memory and
 * the handlers parse that copy, never the connection stream. Listing sets the account filter,
 * starts a new query and walks getNextContact until error 6. Records are cached in a temporary
 * file so the count can go first in the reply.
 */
package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class HmContacts extends FunctionEngine {

	public static final int CMD_BEGIN = 100;

	public static final int CMD_GET_ACCOUNTS	= CMD_BEGIN + 1; // 101
	public static final int CMD_GET_GROUPS		= CMD_BEGIN + 2; // 102
	public static final int CMD_GET_CONTACTS	= CMD_BEGIN + 3; // 103
	public static final int CMD_GET_CONTACT		= CMD_BEGIN + 4; // 104
	public static final int CMD_ADD_CONTACT		= CMD_BEGIN + 5; // 105
	public static final int CMD_UPDATE_CONTACT	= CMD_BEGIN + 6; // 106
	public static final int CMD_DELETE_CONTACT	= CMD_BEGIN + 7; // 107

	private ContactsAccess mAccess;

	@Override
	public int[] getProcessableCommands() {
		return new int[] {
				CMD_GET_ACCOUNTS, CMD_GET_GROUPS, CMD_GET_CONTACTS, CMD_GET_CONTACT,
				CMD_ADD_CONTACT, CMD_UPDATE_CONTACT, CMD_DELETE_CONTACT
		};
	}

	@Override
	public void onRegistered() throws Exception {
		mAccess = ContactsAccess.create(getService(), null);
		if (mAccess == null)
			throw new AgentException(3);
	}

	@Override
	public void onUnregistered() {
		mAccess.release();
		mAccess = null;
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		// The whole request is read first, so a record that runs past it cannot read the next request
		byte[] data = new byte[pkt.mDataLen];
		is.readFully(data);
		DataInputStreamX in = new DataInputStreamX(new ByteArrayInputStream(data));
		// clear returns the buffer itself, so every handler starts with an empty shared reply
		// buffer.
		ByteBuffer encBuf = mServer.mReplyBuffer.clear();
		try {
			switch (pkt.mCommand) {
			case CMD_GET_ACCOUNTS:		// 101
				onGetAccounts(os, pkt, encBuf);
				break;
			case CMD_GET_GROUPS:		// 102
				onGetGroups(os, pkt, encBuf);
				break;
			case CMD_GET_CONTACTS:		// 103
				onGetContacts(os, in, pkt, encBuf);
				break;
			case CMD_GET_CONTACT:		// 104
				onGetContact(os, in, pkt, encBuf);
				break;
			case CMD_ADD_CONTACT:		// 105
				onAddContact(os, in, pkt, encBuf);
				break;
			case CMD_UPDATE_CONTACT:	// 106
				onUpdateContact(os, in, pkt);
				break;
			case CMD_DELETE_CONTACT:	// 107
				onDeleteContact(os, in, pkt);
				break;
			}
		} catch (AgentException e) {	// handle the error code
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Reply: count (short), then for each account: ID (int) + name + type (length-prefixed UTF8 strings)
	private void onGetAccounts(DataOutputStream os, NetPacket pkt, ByteBuffer encBuf) throws IOException {
		Pim.Account.encode(encBuf, mAccess.getAccounts(true));
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Reply: count (short), then for each group: ID (int) + account ID (int) + flags (short, 1 system, 2 should sync) + title
	private void onGetGroups(DataOutputStream os, NetPacket pkt, ByteBuffer encBuf) throws IOException, AgentException {
		List<Pim.Group> groups = mAccess.getGroups();
		// A null list becomes error 12, while an empty list is sent as a count of 0.
		if (groups == null)
			throw new AgentException(12);

		encBuf.putShort((short) groups.size());
		for (Pim.Group group : groups) {
			encBuf.putInt((int) group.mId);
			encBuf.putInt((int) group.mAccount.getId());
			// Two bits are combined: a system group that should sync gives 3, and a plain group
			// gives 0.
			encBuf.putShort((short) ((group.mIsSystem ? 1 : 0) | (group.mShouldSync ? 2 : 0)));
			Utils.putStringLenUtf8(encBuf, group.mTitle);
		}
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: optional account ID (int), 0xFFFFFFFF or none for all accounts.
	// Reply: count (int), then each person record, cached in a temporary file
	private void onGetContacts(DataOutputStream os, DataInputStreamX in, NetPacket pkt, ByteBuffer encBuf) throws IOException, AgentException {
		Pim.Account filter = null;
		if (pkt.mDataLen >= 4) {
			long lAccountId = in.readUnsignedInt();
			// 0xFFFFFFFF is the wildcard, not 0. The long literal is needed because
			// readUnsignedInt returns a long. An id that is set but unknown gives error 4.
			if (lAccountId != 0xFFFFFFFFL) {
				filter = mAccess.lookupAccount(lAccountId);
				if (filter == null)
					throw new AgentException(4);
			}
		}
		// Null clears any filter left by an earlier listing.
		mAccess.setFilter(filter);
		// Start from a new query, so contacts added since the last list are in it
		mAccess.closeQueryCursor();

		int nCount = 0;
		File tmpFile = getService().getFileStreamPath("temp.dat");
		FileOutputStream tmpOs = new FileOutputStream(tmpFile);
		try {
			for (;;) {
				ContactsModel.Person person;
				try {
					person = mAccess.getNextContact();
				} catch (AgentException e) {
					// 6 marks the end of the contacts
					if (e.mError == 6)
						break;
					throw e;
				}

				encBuf.clear();
				// Records whose encode returns 0 or less are skipped and not counted, so nCount
				// matches the records written to the file.
				if (person.encode(encBuf) > 0) {
					tmpOs.write(encBuf.array(), 0, encBuf.position());
					nCount++;
				}
			}

			tmpOs.flush();
			pkt.write(os, 0, nCount, tmpFile);

		} finally {
			Utils.closeStream(tmpOs);
			tmpFile.delete();
			mAccess.closeQueryCursor();
		}
	}

	// Request: contact ID (int). Reply: the person record
	private void onGetContact(DataOutputStream os, DataInputStreamX in, NetPacket pkt, ByteBuffer encBuf) throws IOException, AgentException {
		if (pkt.mDataLen < 4)
			throw new AgentException(2);

		// When getContact fails it throws AgentException, which process turns into an error reply.
		ContactsModel.Person person = mAccess.getContact(in.readUnsignedInt());
		person.encode(encBuf);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: a person record without its ID. Reply: the new contact ID (int)
	private void onAddContact(DataOutputStream os, DataInputStreamX in, NetPacket pkt, ByteBuffer encBuf) throws IOException, AgentException {
		// decodeFrom with false reads a record without an id. If it returns false, the reply
		// carries error 2.
		ContactsModel.Person person = mAccess.createPersonInstance(0);
		if (!person.decodeFrom(in, pkt.mDataLen, false))
			throw new AgentException(2);

		long lId = mAccess.addContact(person);
		encBuf.putInt((int) lId);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: a person record with its ID
	private void onUpdateContact(DataOutputStream os, DataInputStreamX in, NetPacket pkt) throws IOException, AgentException {
		// The person is also created with id 0, but decodeFrom with true reads the id from the
		// record, and getId then returns that id for the existence check.
		ContactsModel.Person person = mAccess.createPersonInstance(0);
		if (!person.decodeFrom(in, pkt.mDataLen, true))
			throw new AgentException(2);
		if (!mAccess.isContactExist(person.getId()))
			throw new AgentException(7);

		mAccess.updateContact(person);
		pkt.writeHeader(os, 0, 0);
	}

	// Request: contact ID (int)
	private void onDeleteContact(DataOutputStream os, DataInputStreamX in, NetPacket pkt) throws IOException, AgentException {
		if (pkt.mDataLen < 4)
			throw new AgentException(2);
		// A false result from deleteContact becomes error 7.
		if (!mAccess.deleteContact(in.readUnsignedInt()))
			throw new AgentException(7);

		pkt.writeHeader(os, 0, 0);
	}
}
