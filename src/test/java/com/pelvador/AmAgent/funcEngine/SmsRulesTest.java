/*
 * Checks the rules under the SMS commands on a Robolectric phone prepared by PhoneHost.setUp.
 * SmsMessage must survive encode and decodeFrom with the changes shown, and
 * SmsAccess.getMessageCount keeps messages from a given time on. A query session of SmsAccess must
 * be begun before messages are read and fails reads once ended. Each test gets a fresh SmsAccess
 * from createMessageAgent, and saveMessage returns a URI whose id getFirstMessage must report.
 */
package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the SMS jobs rest on: the message record, the since filter and the query session. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {

	private SmsAccess mAccess;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		mAccess = SmsAccess.createMessageAgent(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every address given becomes a recipient before encoding, including empty ones.
	 */
	private static SmsMessage msg(int type, long time, String body, String... addresses) {
		SmsMessage m = new SmsMessage();
		m.setFolderType(type);
		m.setTime(time);
		m.setMessageBody(body);
		m.addRecipientAddress(addresses);
		return m;
	}

	private static SmsMessage roundTrip(SmsMessage m) throws Exception {
		// 1024 bytes hold these short messages, and decodeFrom is given only the bytes encode
		// wrote, with buf.position() as their length.
		ByteBuffer buf = ByteBuffer.allocate(1024);
		m.encode(buf);
		return SmsMessage.decodeFrom(new DataInputStreamX(new ByteArrayInputStream(buf.array(), 0, buf.position())),
				buf.position());
	}

	@Test
	public void messageRecordRoundTrip() throws Exception {
		// 1500999 ms must come back as 1500000, and the empty middle address must be dropped.
		SmsMessage m = msg(1, 1500999L, "héllo", "111", "", "222");
		m.setId(77);
		m.setConversationThreadId(5);
		m.setProtocolId(9);
		m.setLocked(true);
		SmsMessage back = roundTrip(m);
		assertEquals(77, back.getId());
		assertEquals(1, back.getFolderType());
		assertEquals(5, back.getConversationThreadId());
		// Whole seconds only; the protocol is not taken from the PC; an inbox message stays unread.
		assertEquals(1500000L, back.getTime());
		assertEquals(0, back.getProtocolId());
		assertTrue(back.isLocked());
		assertFalse(back.hasRead());
		assertEquals(Arrays.asList("111", "222"), back.getRecipientAddresses());
		assertEquals("héllo", back.getMessageBody());
		// Any other box is marked read; no address gives no recipients.
		back = roundTrip(msg(2, 0, "", new String[0]));
		assertTrue(back.hasRead());
		assertTrue(back.getRecipientAddresses().isEmpty());
		try {
			// 31 zero bytes are not a valid record and fail with error 2.
			SmsMessage.decodeFrom(new DataInputStreamX(new ByteArrayInputStream(new byte[31])), 31);
			fail();
		} catch (AgentException e) {
			assertEquals(2, e.mError);
		}
	}

	@Test
	public void sinceFilterKeepsMessagesFromThatTimeOn() throws Exception {
		mAccess.saveMessage(msg(1, 1000000L, "a", "111"));
		mAccess.saveMessage(msg(1, 1500000L, "b", "111"));
		mAccess.saveMessage(msg(2, 2000000L, "c", "222"));
		// The since time is inclusive: 0 keeps all three, 1500000 keeps b and c, 1500001 only c,
		// and a time past all messages none.
		assertEquals(3, mAccess.getMessageCount(0));
		assertEquals(2, mAccess.getMessageCount(1500000L));
		assertEquals(1, mAccess.getMessageCount(1500001L));
		assertEquals(0, mAccess.getMessageCount(2000001L));
	}

	@Test
	public void querySessionWalksRewindsAndEnds() throws Exception {
		try {
			// Reading before any session fails with error 5.
			mAccess.getNextMessage();
			fail();
		} catch (AgentException e) {
			assertEquals(5, e.mError);
		}
		long first = android.content.ContentUris.parseId(mAccess.saveMessage(msg(1, 1000000L, "a", "111")));
		mAccess.saveMessage(msg(2, 2000000L, "b", "222"));

		// The count covers messages from the since time on, so only b at 1500000. A second begin
		// with 0 counts both, and the reads below walk that later session in time order.
		assertEquals(1, mAccess.beginQuerySession(1500000L));
		assertEquals(2, mAccess.beginQuerySession(0));
		SmsMessage m = mAccess.getFirstMessage();
		assertEquals(first, m.getId());
		assertEquals("111", m.getRecipientAddresses().get(0));
		assertEquals("b", mAccess.getNextMessage().getMessageBody());
		// Past the last message the result is null, and getFirstMessage then starts again from the
		// first.
		assertNull(mAccess.getNextMessage());
		assertEquals(first, mAccess.getFirstMessage().getId());
		mAccess.endQuerySession();
		// After endQuerySession, reads fail with error 5 again.
		try {
			mAccess.getFirstMessage();
			fail();
		} catch (AgentException e) {
			assertEquals(5, e.mError);
		}
	}
}
