/*
 * Tests the agent's bookmark commands over a live client connection. 702 adds a title and URL and
 * answers a new id, 701 lists every bookmark in insertion order, and 703 deletes one by its 4-byte
 * id.
 */
package com.pelvador.AmAgent;

import org.junit.Test;

import java.io.DataInputStream;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BookmarksTest extends AgentTestCase {

	/**
	 * Sends title and URL as two length-prefixed strings, asserts status 0, then reads the new id
	 * as a u32 from the reply body.
	 */
	private static int add(AgentClient pc, String title, String url) throws Exception {
		AgentClient.Reply r = pc.call(702, new AgentClient.Payload().str16(title).str16(url).bytes());
		assertEquals(0, r.status);
		return r.in().readInt();
	}

	@Test
	public void addsListsAndDeletesBookmarks() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		try (AgentClient pc = new AgentClient()) {
			int idA = add(pc, "Example", "http://example.com/");
			int idB = add(pc, "Ünïcode", "http://example.org/a?b=1");
			assertTrue(idA != idB);

			AgentClient.Reply r = pc.call(701);
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			assertEquals(2, in.readInt());
			assertEquals(idA, in.readInt());
			assertEquals("Example", AgentClient.readStr16(in));
			assertEquals("http://example.com/", AgentClient.readStr16(in));
			// Each entry carries a time in seconds that must be within a minute of now. The int
			// after it is 0 for a fresh bookmark.
			assertTrue(Math.abs(in.readInt() - now) < 60);
			assertEquals(0, in.readInt());
			assertEquals(idB, in.readInt());
			assertEquals("Ünïcode", AgentClient.readStr16(in));
			assertEquals("http://example.org/a?b=1", AgentClient.readStr16(in));
			// The second entry's two trailing ints are read only so that available() can prove no
			// bytes follow.
			in.readInt();
			in.readInt();
			assertEquals(0, in.available());

			byte[] idAPayload = ByteBuffer.allocate(4).putInt(idA).array();
			assertEquals(0, pc.call(703, idAPayload).status);
			in = pc.call(701).in();
			assertEquals(1, in.readInt());
			assertEquals(idB, in.readInt());

			// Already gone, never there, and a request too short
			assertEquals(7, pc.call(703, idAPayload).status);
			assertEquals(7, pc.call(703, ByteBuffer.allocate(4).putInt(idB + 100).array()).status);
			// A 2-byte payload is shorter than an id and answers status 2. The next 701 still
			// succeeds, so the connection stays in step.
			assertEquals(2, pc.call(703, new byte[] { 0, 1 }).status);
			assertEquals(0, pc.call(701).status);
		}
	}
}
