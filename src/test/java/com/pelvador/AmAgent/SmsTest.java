/*
 * Exercises the agent's SMS commands over a client connection. Command 303 adds a message, 301
 * counts and 302 lists the messages at or after an optional time, 305 sets the read flag, 304
 * deletes by id and 306 sends a text. The helpers build request bodies in the field order the
 * agent reads them, and parse list replies field by field, checking that no bytes are left over.
 * Every reply carries a status: 0 for success, 7 for an unknown id, and 2 for a short or cut
 * request.
 */
package com.pelvador.AmAgent;

import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The SMS jobs of a PC client: commands 301-306. */
public class SmsTest extends AgentTestCase {

	/**
	 * Two message times in Unix seconds, one hour apart, so that a since filter can separate them.
	 */
	static final long T1 = 1700000000L, T2 = 1700003600L;

	/** A message as the PC writes it: id, box type, flags, protocol, seconds, thread id, reserved, address, body. */
	static byte[] message(int type, int flags, long seconds, String address, String body) throws IOException {
		// The id, protocol, thread id and reserved long are written as zero. The agent returns its
		// own id, and the tests read its thread from the list.
		AgentClient.Payload p = new AgentClient.Payload();
		p.writeInt(0);
		p.writeShort(type);
		p.writeShort(flags);
		p.writeInt(0);
		// Seconds go out as a 32-bit field; T1 and T2 both fit below 2^31.
		p.writeInt((int) seconds);
		p.writeInt(0);
		p.writeLong(0);
		// The address and body follow as length-prefixed strings written by str16.
		return p.str16(address).str16(body).bytes();
	}

	/** A listed message: id, type, flags, seconds, thread id, address, body. */
	static List<Object[]> list(AgentClient pc, byte[] since) throws IOException {
		// A null since sends no body and covers every message.
		AgentClient.Reply r = pc.call(302, since);
		assertEquals(0, r.status);
		DataInputStream in = r.in();
		List<Object[]> msgs = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			int id = in.readInt(), type = in.readShort(), flags = in.readShort();
			in.readInt();
			// Seconds are read as an unsigned 32-bit value, so the long that was written comes
			// back unchanged.
			long secs = in.readInt() & 0xffffffffL;
			int thread = in.readInt();
			in.readLong();
			msgs.add(new Object[] { id, type, flags, secs, thread, AgentClient.readStr16(in), AgentClient.readStr16(in) });
		}
		// No bytes may trail the entries, so the count at the head must match what follows.
		assertEquals(0, in.available());
		return msgs;
	}

	static int add(AgentClient pc, byte[] msg) throws IOException {
		AgentClient.Reply r = pc.call(303, msg);
		assertEquals(0, r.status);
		// The reply body starts with the id the agent gave the new message.
		return r.in().readInt();
	}

	static int count(AgentClient pc, byte[] since) throws IOException {
		AgentClient.Reply r = pc.call(301, since);
		assertEquals(0, r.status);
		return r.in().readInt();
	}

	/**
	 * A since time as a 4-byte value. Times above 2^31 - 1 become negative ints but keep their
	 * bits.
	 */
	static byte[] u32(long v) throws IOException {
		AgentClient.Payload p = new AgentClient.Payload();
		p.writeInt((int) v);
		return p.bytes();
	}

	@Test
	public void addInboxAndSentThenCountAndListThemBack() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			int inbox = add(pc, message(1, 0, T1, "+15550001", "hello"));
			int sent = add(pc, message(2, 0, T2, "+15550001", "héllo ✓"));
			assertNotEquals(inbox, sent);
			assertEquals(2, count(pc, null));
			List<Object[]> msgs = list(pc, null);
			assertEquals(2, msgs.size());
			Object[] a = msgs.get(0), b = msgs.get(1);
			// The sent one is stored as read; both join the address's thread.
			assertArrayEquals(new Object[] { inbox, 1, 0, T1, a[4], "+15550001", "hello" }, a);
			// The sent message comes back with flags 1 even though it was written with 0, and it
			// shares a's thread. The non-ASCII body survives the round trip.
			assertArrayEquals(new Object[] { sent, 2, 1, T2, a[4], "+15550001", "héllo ✓" }, b);
			assertNotEquals(0, a[4]);
		}
	}

	@Test
	public void countAndListOnlyThoseSinceATime() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			add(pc, message(1, 0, T1, "111", "old"));
			int recent = add(pc, message(1, 0, T2, "222", "new"));
			// Since is inclusive: T2 still counts the T2 message, while T2 + 1 counts none.
			assertEquals(2, count(pc, u32(0)));
			assertEquals(1, count(pc, u32(T2)));
			List<Object[]> msgs = list(pc, u32(T2));
			assertEquals(1, msgs.size());
			assertEquals(recent, msgs.get(0)[0]);
			assertEquals(0, count(pc, u32(T2 + 1)));
		}
	}

	@Test
	public void markOneRead() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			int id = add(pc, message(1, 0, T1, "111", "unread"));
			AgentClient.Payload p = new AgentClient.Payload();
			p.writeInt(id);
			// The payload is the message id followed by a one-byte read flag of 1.
			p.writeByte(1);
			assertEquals(0, pc.call(305, p.bytes()).status);
			assertEquals(1, list(pc, null).get(0)[2]);
		}
	}

	@Test
	public void deleteOne() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			int id = add(pc, message(1, 0, T1, "111", "a"));
			int kept = add(pc, message(1, 0, T1, "111", "b"));
			assertEquals(0, pc.call(304, u32(id)).status);
			List<Object[]> msgs = list(pc, null);
			assertEquals(1, msgs.size());
			assertEquals(kept, msgs.get(0)[0]);
		}
	}

	@Test
	public void sendOne() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			assertEquals(0, pc.call(306, new AgentClient.Payload().str16("+15550002").str16("on my way").bytes()).status);
		}
		// After the client has closed, the shadow SmsManager holds the last text sent.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550002", sent.getDestinationAddress());
		assertEquals("on my way", sent.getText());
	}

	@Test
	public void missingIdAnswersNotFoundAndShortRequestsTooShort() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// An id that was never added answers 7, for delete and for mark-read alike.
			assertEquals(7, pc.call(304, u32(4242)).status);
			AgentClient.Payload p = new AgentClient.Payload();
			p.writeInt(4242);
			p.writeByte(1);
			assertEquals(7, pc.call(305, p.bytes()).status);
			// Short or cut requests answer 2 and leave nothing behind in the stream.
			assertEquals(2, pc.call(303, new byte[10]).status);
			byte[] cut = message(1, 0, T1, "111", "cut");
			assertEquals(2, pc.call(303, java.util.Arrays.copyOf(cut, cut.length - 1)).status);
			assertEquals(2, pc.call(304, new byte[2]).status);
			// A string length prefix of 5 followed by only one byte is a cut request.
			assertEquals(2, pc.call(306, new byte[] { 0, 5, 'a' }).status);
			// None of the rejected adds was stored.
			assertEquals(0, count(pc, null));
		}
	}
}
