/*
 * Serves calendar commands through a CalendarAccess created at registration. It covers accounts,
 * calendars, counting and listing events through an event filter, reading, saving and deleting
 * single events, and a sync request. The shared reply buffer is cleared once in process, so
 * handlers append to it and send what it holds. The count and the listing both set the filter
 * first. The listing walks getFirstEvent and getNextEvent until error 6, then closes the query
 * cursors.
 */
package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class HmCalendar extends FunctionEngine {

	public static final int CMD_BEGIN = 200;

	public static final int CMD_GET_ACCOUNTS	= CMD_BEGIN + 1; // accounts that own calendars 201
	public static final int CMD_GET_CALENDARS	= CMD_BEGIN + 2; // calendars, of all or one account 202
	public static final int CMD_GET_EVENT_COUNT	= CMD_BEGIN + 3; // number of events that pass the event filter 203
	public static final int CMD_GET_EVENTS		= CMD_BEGIN + 4; // events that pass the event filter 204
	public static final int CMD_GET_EVENT		= CMD_BEGIN + 5; // one event by id 205
	public static final int CMD_ADD_EVENT		= CMD_BEGIN + 6; // 206
	public static final int CMD_UPDATE_EVENT	= CMD_BEGIN + 7; // 207
	public static final int CMD_DELETE_EVENT	= CMD_BEGIN + 8; // 208
	public static final int CMD_SYNC			= CMD_BEGIN + 9; // ask the calendar sync adapters for the calendar list 209

	private CalendarAccess mCalAccess;

	@Override
	public int[] getProcessableCommands() {
		return new int[] {
				CMD_GET_ACCOUNTS, CMD_GET_CALENDARS, CMD_GET_EVENT_COUNT, CMD_GET_EVENTS, CMD_GET_EVENT,
				CMD_ADD_EVENT, CMD_UPDATE_EVENT, CMD_DELETE_EVENT, CMD_SYNC
		};
	}

	@Override
	public void onRegistered() {
		mCalAccess = CalendarAccess.create(getService(), null);
	}

	@Override
	public void onUnregistered() {
		mCalAccess.release();
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		// Cleared once per request, so handlers write from position 0. onGetEvents is the only one
		// that clears it again, once per event, because it copies each event out to a file.
		mServer.mReplyBuffer.clear();
		try {
			switch (pkt.mCommand) {
			case CMD_GET_ACCOUNTS:
				onGetAccounts(os, pkt);
				break;
			case CMD_GET_CALENDARS:
				onGetCalendars(os, is, pkt);
				break;
			case CMD_GET_EVENT_COUNT:
				// An empty payload gives a filter of zeros, which sets no condition on calendar,
				// start or end.
				mCalAccess.setEventFilter(readEventFilter(is, pkt));
				mServer.mReplyBuffer.putInt(mCalAccess.getEventCount());
				pkt.write(os, 0, mServer.mReplyBuffer.array(), mServer.mReplyBuffer.position());
				break;
			case CMD_GET_EVENTS:
				mCalAccess.setEventFilter(readEventFilter(is, pkt));
				onGetEvents(os, pkt);
				break;
			case CMD_GET_EVENT:
				// A failure inside getEvent comes back as an AgentException and becomes a
				// header-only reply.
				mCalAccess.getEvent(readId(is, pkt)).encode(mServer.mReplyBuffer);
				pkt.write(os, 0, mServer.mReplyBuffer.array(), mServer.mReplyBuffer.position());
				break;
			case CMD_ADD_EVENT:
				onSaveEvent(os, is, pkt, false);
				break;
			case CMD_UPDATE_EVENT:
				onSaveEvent(os, is, pkt, true);
				break;
			case CMD_DELETE_EVENT:
				// A false result from deleteEvent is reported as error 7.
				if (!mCalAccess.deleteEvent(readId(is, pkt)))
					throw new AgentException(7);
				pkt.writeHeader(os, 0, 0);
				break;
			case CMD_SYNC:
				mCalAccess.requestCalendarMetafeedSync();
				pkt.writeHeader(os, 0, 0);
				break;
			}
		} catch (AgentException e) {
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Reply: u16 count, then per account: u32 id, name, type
	private void onGetAccounts(DataOutputStream os, NetPacket pkt) throws IOException {
		ByteBuffer encBuf = mServer.mReplyBuffer;
		Pim.Account.encode(encBuf, mCalAccess.getAccounts(true));
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: [u32 account id], none or 0 for every account.
	// Reply: u16 count, then per calendar: u32 id, u32 account id, u16 access level, u16 flags, name, location, time zone
	private void onGetCalendars(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Zero stands for all accounts, both when the payload is shorter than four bytes and when
		// the id read is 0.
		long accountId = 0;
		if (pkt.mDataLen >= 4)
			accountId = is.readUnsignedInt();

		Pim.Account account = null;
		// An id that is set but unknown gives error 7 before the filter is touched.
		if (accountId != 0 && (account = mCalAccess.lookupAccount(accountId)) == null)
			throw new AgentException(7);
		mCalAccess.setFilter(account);
		// The calendar list is read while the account filter is in place.
		List<Pim.Calendar> calendars = mCalAccess.getCalendars(true);
		if (account != null) {
			// The calendar cache serves the event writes, so it goes back to every account.
			mCalAccess.setFilter(null);
			mCalAccess.getCalendars(true);
		}

		ByteBuffer encBuf = mServer.mReplyBuffer;
		encBuf.putShort((short) calendars.size());
		for (Pim.Calendar cal : calendars) {
			encBuf.putInt((int) cal.mId);
			// Ids and the account id are cut to 32 bits, and the access level and flags to 16.
			encBuf.putInt((int) cal.mAccount.getId());
			encBuf.putShort((short) cal.mAccessLevel);
			encBuf.putShort((short) cal.mFlags);
			Utils.putStringLenUtf8(encBuf, cal.mDisplayName);
			Utils.putStringLenUtf8(encBuf, cal.mLocation);
			Utils.putStringLenUtf8(encBuf, cal.mTimeZone);
		}
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	// Request: [u32 calendar id, u32 start, u32 end] in seconds; a missing or 0 value sets no condition
	private CalendarAccess.EventFilter readEventFilter(DataInputStreamX is, NetPacket pkt) throws IOException {
		long[] values = new long[3];
		// Each value needs four more payload bytes. A payload of 8 fills the calendar and the
		// start and leaves the end at 0.
		int nRemain = pkt.mDataLen;
		for (int i = 0; i < values.length && nRemain >= 4; i++, nRemain -= 4)
			values[i] = is.readUnsignedInt();
		// Start and end arrive in seconds and reach the filter in milliseconds: 3600 becomes
		// 3600000. The multiplication is done in long.
		return new CalendarAccess.EventFilter(values[0], 1000L * values[1], 1000L * values[2]);
	}

	private long readId(DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// Fewer than four bytes leaves no room for an id, so the reply carries error 2.
		if (pkt.mDataLen < 4)
			throw new AgentException(2);
		return is.readUnsignedInt();
	}

	// Reply: u32 count, then the events as Event.encode writes them, cached in a temporary file
	private void onGetEvents(DataOutputStream os, NetPacket pkt) throws IOException, AgentException {
		int nCount = 0;
		ByteBuffer tlvEncBuf = mServer.mReplyBuffer;
		File tmpFile = getService().getFileStreamPath("temp.dat");
		FileOutputStream tmpOs = new FileOutputStream(tmpFile);
		try {
			try {
				// The loop has no exit condition and ends only when getFirstEvent or getNextEvent
				// throws. If the first call already throws 6, the reply count is 0.
				for (CalendarModel.Event event = mCalAccess.getFirstEvent();; event = mCalAccess.getNextEvent()) {
					tlvEncBuf.clear();
					event.encode(tlvEncBuf);
					tmpOs.write(tlvEncBuf.array(), 0, tlvEncBuf.position());
					nCount++;
				}
			} catch (AgentException e) {
				// 6 ends the walk over the events
				if (e.mError != 6)
					throw e;
			}
			tmpOs.flush();
			pkt.write(os, 0, nCount, tmpFile);
		} finally {
			// The cursors are closed and the temporary file deleted even when an error or an
			// IOException ends the walk.
			mCalAccess.closeQueryCursors();
			Utils.closeStream(tmpOs);
			tmpFile.delete();
		}
	}

	// Request: [u32 id when updating] + an event block. Reply: u32 id of the saved event
	private void onSaveEvent(DataOutputStream os, DataInputStreamX is, NetPacket pkt, boolean bUpdate) throws IOException, AgentException {
		// An update needs four more bytes than an add because of the leading id, so the minimum is
		// 6 against 2.
		if (pkt.mDataLen < (bUpdate ? 6 : 2))
			throw new AgentException(2);
		// A null from createEventFromStream is reported as error 4.
		CalendarModel.Event event = mCalAccess.createEventFromStream(is, pkt.mDataLen, bUpdate);
		if (event == null)
			throw new AgentException(4);

		long id;
		if (bUpdate) {
			// The existence check comes before updateEvent, so an unknown id gives error 7 and
			// nothing is written.
			if (!mCalAccess.isEventExist(event.getId()))
				throw new AgentException(7);
			id = mCalAccess.updateEvent(event);
		} else
			id = mCalAccess.addEvent(event);

		// The reply carries the id that updateEvent or addEvent returned, cut to 32 bits.
		mServer.mReplyBuffer.putInt((int) id);
		pkt.write(os, 0, mServer.mReplyBuffer.array(), mServer.mReplyBuffer.position());
	}
}
