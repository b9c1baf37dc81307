/*
 * Tests the agent's contact commands end to end, with items built in the agent's wire format and
 * parsed back into comparable strings. Each test starts from a new ContactsAccess singleton and a
 * known set of accounts and groups. record() and person() are the encoder and decoder for one
 * person, so add and list can be compared by value. The last two tests call ContactsAccess and
 * ContactsModel.Person directly rather than over the socket.
 */
package com.pelvador.AmAgent;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.pelvador.AmAgent.funcEngine.ContactsAccess;
import com.pelvador.AmAgent.funcEngine.ContactsModel;
import com.pelvador.AmAgent.funcEngine.Pim;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ContactsTest extends AgentTestCase {

	/**
	 * Group row ids: the first two are fixed values of groups that exist before the test, and
	 * mWork is inserted by setUp.
	 */
	private long mMyContacts, mFriends, mWork;
	private String mMe, mOther;	// account ids as the PC sees them (hex)

	@Before
	@Override
	public void startAgent() throws Exception {
		// The access object is one per process: start each test with a new one (no account filter).
		Field f = ContactsAccess.class.getDeclaredField("s_instance");
		f.setAccessible(true);
		f.set(null, null);
		super.startAgent();
		// the stand-in phone's groups of me@example.com
		mMyContacts = 1;
		mFriends = 2;
		// Inserted with should_sync 0 under the account o@x / com.other, so a second account with
		// exactly one group is listed.
		mWork = group("Work", null, 0, "o@x", "com.other");
		// Account ids are kept as hex strings because the tests compare them against
		// Integer.toHexString of the u32 on the wire. That match holds only while getId() lies
		// within 0..0xFFFFFFFF.
		mMe = Long.toHexString(new Pim.Account("me@example.com", "com.google").getId());
		mOther = Long.toHexString(new Pim.Account("o@x", "com.other").getId());
	}

	private long group(String title, String systemId, int sync, String name, String type) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("system_id", systemId);
		v.put("should_sync", sync);
		v.put("account_name", name);
		v.put("account_type", type);
		// The insert returns the new row's Uri, and parseId takes the trailing number as the group
		// id.
		return ContentUris.parseId(mService.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, v));
	}

	/** A person record: [u32 id] u16 count, then {u32 id, u16 type, u16 flags, u16 len, value}. */
	private static byte[] record(Long id, Object... items) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// A null id omits the leading u32, which is the form the add command expects. Updates pass
		// the id so it is written first.
		if (id != null) o.writeInt((int) (long) id);
		// items come in triples of item id, type and value, so the count is length / 3. For
		// example, alice() supplies 27 elements, giving 9 items.
		o.writeShort(items.length / 3);
		for (int i = 0; i < items.length; i += 3) {
			// A value may be raw bytes (as for photos) or a String sent as UTF-8. The flags short
			// that follows is always written as 0.
			byte[] v = items[i + 2] instanceof byte[] ? (byte[]) items[i + 2] : ((String) items[i + 2]).getBytes(StandardCharsets.UTF_8);
			o.writeInt((Integer) items[i]);
			o.writeShort((Integer) items[i + 1]);
			o.writeShort(0);
			o.writeShort(v.length);
			o.write(v);
		}
		return b.toByteArray();
	}

	/** Reads one person: element 0 is its id, then "type value" per item. */
	private static List<String> person(DataInputStream in) throws Exception {
		List<String> p = new ArrayList<String>();
		p.add(String.valueOf(in.readInt()));
		// The count is an unsigned short, and each item's id and flags are read and dropped. Only
		// "type value" is kept, so items compare independent of the ids the agent assigns.
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			in.readInt();
			int type = in.readUnsignedShort();
			in.readShort();
			byte[] v = new byte[in.readUnsignedShort()];
			in.readFully(v);
			p.add(type + " " + new String(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] u32(long v) {
		// Truncates to the low 32 bits in big-endian order. For example, 0xFFFFFFFFL becomes bytes
		// FF FF FF FF and reads back as -1.
		return ByteBuffer.allocate(4).putInt((int) v).array();
	}

	/** The items of a contact of account me@example.com: name, two phones, e-mail, postal address, Friends. */
	private Object[] alice(String name, String mobile) {
		// Uses the item ids 0 and 9 throughout; the three 9 items form one postal address (street,
		// town, code). The group item carries the Friends row id in hex.
		return new Object[] { 0, 3332, mMe, 0, 0x700, name, 0, 0xB03, mobile, 0, 0xB19, "777\0Sat", 0, 0x800, "a@x",
				9, 2323, "1 Main St", 9, 2324, "Town", 9, 2326, "12345", 0, 3333, Long.toHexString(mFriends) };
	}

	private static List<String> expected(Object... items) {
		List<String> e = new ArrayList<String>();
		// Turns the triples into the same "type value" form that person() produces, ignoring the
		// item id in each triple.
		for (int i = 0; i < items.length; i += 3) e.add(items[i + 1] + " " + items[i + 2]);
		return e;
	}

	private static long add(AgentClient pc, Object... items) throws Exception {
		// Command 105 takes an id-less record and answers the new contact id as a u32.
		AgentClient.Reply r = pc.call(105, record(null, items));
		assertEquals(0, r.status);
		return r.in().readInt();
	}

	private static List<List<String>> list(AgentClient pc, byte[] accountId) throws Exception {
		// A null payload sends no account id. Every contact is returned, and trailing bytes after
		// the last person fail the test.
		AgentClient.Reply r = pc.call(103, accountId);
		assertEquals(0, r.status);
		DataInputStream in = r.in();
		List<List<String>> all = new ArrayList<List<String>>();
		for (int n = in.readInt(); n > 0; n--) all.add(person(in));
		assertEquals(0, in.available());
		return all;
	}

	@Test
	public void accountsAndGroupsAreListed() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			DataInputStream in = pc.call(101).in();
			// Command 101 answers a u16 count, then per account a u32 id, the name and the type.
			assertEquals(2, in.readUnsignedShort());
			assertEquals(mMe, Integer.toHexString(in.readInt()));
			assertEquals("me@example.com", AgentClient.readStr16(in));
			assertEquals("com.google", AgentClient.readStr16(in));
			assertEquals(mOther, Integer.toHexString(in.readInt()));
			assertEquals("o@x", AgentClient.readStr16(in));
			assertEquals("com.other", AgentClient.readStr16(in));

			in = pc.call(102).in();
			// Command 102 answers a u16 count, then per group a u32 id, a u32 account id, a short
			// and the title. The expected short values are 3, 2 and 0 in list order.
			assertEquals(3, in.readUnsignedShort());
			Object[][] groups = { { mMyContacts, mMe, 3, "My Contacts" }, { mFriends, mMe, 2, "Friends" }, { mWork, mOther, 0, "Work" } };
			for (Object[] g : groups) {
				assertEquals((long) (Long) g[0], in.readInt());
				assertEquals(g[1], Integer.toHexString(in.readInt()));
				assertEquals(g[2], (int) in.readShort());
				assertEquals(g[3], AgentClient.readStr16(in));
			}
		}
	}

	@Test
	public void addedContactsListBackWithTheirFields() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			Object[] a = alice("Alice Smith", "555-1");
			// Bob belongs to the other account and to the Work group, so his record shows that
			// items keep their account and group.
			Object[] b = { 0, 3332, mOther, 0, 0x700, "Bob", 0, 0xB02, "555-2", 0, 0xB06, "555-3", 0, 0x804, "b@x",
					4, 2308, "2 Side Rd", 4, 2312, "North", 0, 3333, Long.toHexString(mWork) };
			long idA = add(pc, a), idB = add(pc, b);
			assertNotEquals(idA, idB);

			List<List<String>> all = list(pc, null);
			assertEquals(2, all.size());
			assertEquals(String.valueOf(idA), all.get(0).get(0));
			assertTrue(all.get(0).toString(), all.get(0).containsAll(expected(a)));
			// The agent adds a 1802 item holding the display name even though only 0x700 was sent.
			assertTrue(all.get(0).contains("1802 Alice Smith"));
			assertEquals(String.valueOf(idB), all.get(1).get(0));
			assertTrue(all.get(1).toString(), all.get(1).containsAll(expected(b)));
			// nothing more than sent: account, name twice (aggregate and structured), lookup key and the items
			assertEquals(1 + b.length / 3 + 2, all.get(1).size());
		}
	}

	@Test
	public void oneContactIsGot() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// A second contact is added first so that command 104 has to select by id rather than
			// return the only contact.
			add(pc, 0, 0x700, "Other");
			long id = add(pc, alice("Alice Smith", "555-1"));
			AgentClient.Reply r = pc.call(104, u32(id));
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			List<String> p = person(in);
			assertEquals(0, in.available());
			assertEquals(String.valueOf(id), p.get(0));
			assertTrue(p.toString(), p.containsAll(expected(alice("Alice Smith", "555-1"))));
		}
	}

	@Test
	public void contactIsUpdated() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long id = add(pc, alice("Alice Smith", "555-1"));
			// No group given: the contact is put in its account's My Contacts group.
			assertEquals(0, pc.call(106, record(id, 0, 3332, mMe, 0, 0x700, "Alice Jones", 0, 0xB03, "555-9", 0, 1808, "1")).status);
			List<String> p = person(pc.call(104, u32(id)).in());
			// The expected list also proves that items left out of the update record are removed.
			// The second phone, e-mail, address and Friends are gone, and 3334 holds the contact
			// id as its value.
			assertEquals(Arrays.asList(String.valueOf(id), "3332 " + mMe, "1802 Alice Jones", "3334 " + id, "1808 1",
					"1792 Alice Jones", "2819 555-9", "3333 " + Long.toHexString(mMyContacts)), p);
			assertEquals(1, list(pc, null).size());
		}
	}

	@Test
	public void contactIsDeleted() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long keep = add(pc, 0, 0x700, "Keep");
			long gone = add(pc, 0, 0x700, "Gone");
			// Command 107 deletes by u32 id. Getting the same id afterwards answers status 7.
			assertEquals(0, pc.call(107, u32(gone)).status);
			List<List<String>> all = list(pc, null);
			assertEquals(1, all.size());
			assertEquals(String.valueOf(keep), all.get(0).get(0));
			assertEquals(7, pc.call(104, u32(gone)).status);
		}
	}

	@Test
	public void missingContactAnswersNotFound() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			add(pc, 0, 0x700, "Someone");
			// Id 99 was never given out, so get, update and delete all answer status 7.
			assertEquals(7, pc.call(104, u32(99)).status);
			assertEquals(7, pc.call(106, record(99L, 0, 0x700, "X")).status);
			assertEquals(7, pc.call(107, u32(99)).status);
			assertEquals(2, pc.call(107, new byte[3]).status);	// too short: its bytes are still consumed
			assertEquals(1, list(pc, null).size());
		}
	}

	@Test
	public void accountFilterSelectsContactsAndGroups() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long me = add(pc, alice("Alice", "1"));
			long local = add(pc, 0, 0x700, "Local");
			// The all-ones id lists every account's contacts. The contact without an account item
			// is placed in the phone-local account, shown by its 3332 item.
			List<List<String>> all = list(pc, u32(0xFFFFFFFFL));
			assertEquals(2, all.size());
			// Element 1 of a person is its 3332 account item, as in "3332 <hex id>". substring(5)
			// drops the "3332 " prefix.
			String localAccount = all.get(1).get(1);
			assertEquals("3332 " + Long.toHexString(new Pim.Account(null, Pim.PHONE_LOCAL_TYPE).getId()), localAccount);

			all = list(pc, u32(Long.parseLong(mMe, 16)));
			assertEquals(1, all.size());
			assertEquals(String.valueOf(me), all.get(0).get(0));
			assertEquals(2, pc.call(102).in().readUnsignedShort());	// groups of me@example.com only
			// added while filtered: the contact goes to the filtered account
			add(pc, 0, 0x700, "Later");
			// 2 contacts: Alice plus "Later", which had no account item and went to the filtered
			// account.
			assertEquals(2, list(pc, u32(Long.parseLong(mMe, 16))).size());

			all = list(pc, u32(Long.parseLong(localAccount.substring(5), 16)));
			assertEquals(1, all.size());
			assertEquals(String.valueOf(local), all.get(0).get(0));
			assertEquals(0, list(pc, u32(Long.parseLong(mOther, 16))).size());
			// An empty payload lists all three contacts. An unknown account id answers status 4.
			assertEquals(3, list(pc, new byte[0]).size());
			assertEquals(4, pc.call(103, u32(12345)).status);
		}
	}

	@Test
	public void accountLookupKeepsIdsAndFindsThePhoneLocalAccount() throws Exception {
		ContactsAccess access = ContactsAccess.getInstanceNull();
		// The false flag appears to be a create switch: with an empty name and true (below) a
		// phone-local account is made, while null with false answers null.
		Pim.Account me = access.lookupAccount("me@example.com", "com.google", false);
		assertEquals(Long.parseLong(mMe, 16), me.getId());
		access.getAccounts(true);
		// Lookups by id run after getAccounts(true) and must return an equal Account for the id
		// that was derived from name and type.
		assertEquals(me, access.lookupAccount(me.getId()));
		assertEquals("o@x", access.lookupAccount(Long.parseLong(mOther, 16)).getName());
		// a missing name or type means the phone-local account, made on demand
		assertNull(access.lookupAccount(null, "com.google", false));
		Pim.Account local = access.lookupAccount("", null, true);
		assertTrue(local.isPhoneLocalType());
		// Once made, the phone-local account is returned as the same instance for any lookup with
		// a missing name, whatever type is given.
		assertSame(local, access.lookupAccount(null, "x", false));
		assertSame(local, access.lookupAccount(local.getId()));
		assertNull(access.lookupAccount(12345));
	}

	@Test
	public void personRecordRoundTrips() throws Exception {
		ContactsAccess access = ContactsAccess.getInstanceNull();
		// in the order Person.encode writes: account, lookup key, ringtone, flags, then the kinds
		byte[] rec = record(5L, 0, 3332, mMe, 0, 3334, "key", 0, 65120, "ring", 0, 65089, "1", 0, 1808, "1",
				-1, 0x700, "Ann Lee", -1, 0x701, "Ann", 3, 0xB19, "777\0Sat", 4, 0x800, "a@x",
				9, 2323, "1 Main St", 9, 2324, "Town", 7, 3333, "2", 8, 0xFE50, new byte[] { 1, 2, 3 });
		ContactsModel.Person p = access.createPersonInstance(0);
		assertTrue(p.decodeFrom(new DataInputStreamX(new java.io.ByteArrayInputStream(rec)), rec.length, true));
		ByteBuffer buf = ByteBuffer.allocate(1000);
		// encode returns the number of items written: 13 triples in rec.
		assertEquals(13, p.encode(buf));
		assertArrayEquals(rec, Arrays.copyOf(buf.array(), buf.position()));

		// a photo that does not fit is left out and not counted; an empty one is not stored
		ContactsModel.Person q = access.createPersonInstance(0);
		// The buffer allocated below is 100 bytes. The id (4), count (2) and the "Big" name item
		// (13) take 19 of them, so the 200-byte photo item (210 bytes) cannot fit.
		byte[] big = record(6L, -1, 0x700, "Big", 1, 0xFE50, new byte[200], 2, 0xFE50, new byte[0]);
		q.decodeFrom(new DataInputStreamX(new java.io.ByteArrayInputStream(big)), big.length, true);
		// The empty photo turns into no ContentValues, so toContentValues answers false for it.
		assertFalse(q.lookupDataKind(2, ContactsModel.PhotoData.class).toContentValues(new ContentValues(), 0));
		buf = ByteBuffer.allocate(100);
		// Only the name item is counted and written. flip() then limits the decode below to the
		// bytes that were written.
		assertEquals(1, q.encode(buf));
		buf.flip();
		assertEquals(Arrays.asList("6", "1792 Big"), person(new DataInputStream(new java.io.ByteArrayInputStream(buf.array(), 0, buf.limit()))));
	}
}
