/*
 * Plays a PC against the started agent over AgentClient and checks its calendar commands: 201
 * lists accounts, 202 lists calendars, 203 counts events in a time window, 204 lists them, 205
 * gets one, 206 adds, 207 updates and 208 deletes. Block encodes an event the way the PC sends it,
 * and readEvent decodes the same layout from replies, so assertSame can compare what was sent with
 * what came back. Results are also checked against the rows of the calendar content provider.
 * startAgent sets a New York device zone and clears the CalendarAccess singleton before the agent
 * starts, and stopAgent restores the zone after the agent stops.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvador.AmAgent.AgentClient;
import com.pelvador.AmAgent.AgentTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calendar jobs as a PC runs them against the started agent, over the calendar provider stand-in. */
public class CalendarTest extends AgentTestCase {

	/**
	 * Item tags of an event. readEvent reads RULE and every tag from TITLE up to 0x20C as strings,
	 * and all others as a length followed by a number.
	 */
	static final int ID = 0x200, CAL = 0x201, FLAGS = 0x202, START = 0x203, END = 0x204, TYPE = 0x205,
			RULE = 0x207, REMINDER = 0x208, TITLE = 0x209, LOCATION = 0x20B;
	/**
	 * Calendar ids: the provider inserts Me, Holidays and Phone in that order, so Me gets 1 and
	 * the local Phone calendar gets 3.
	 */
	static final long ME = 1, PHONE = 3;
	static final String WEEKLY = "FREQ=WEEKLY;COUNT=4;BYDAY=TU";

	/**
	 * The default zone from before the test, put back in stopAgent.
	 */
	private TimeZone mZone;

	@Before
	@Override
	public void startAgent() throws Exception {
		// A device zone west of UTC, so all-day times differ from UTC ones.
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Clearing the static instance by reflection means each test's agent starts without a
		// CalendarAccess left over from an earlier test. It has to happen before super.startAgent.
		Field f = CalendarAccess.class.getDeclaredField("s_instance");
		f.setAccessible(true);
		f.set(null, null);
		super.startAgent();
	}

	@After
	@Override
	public void stopAgent() throws Exception {
		super.stopAgent();
		// Restored only after the agent has stopped, so the agent runs in New York time until its
		// end.
		TimeZone.setDefault(mZone);
	}

	/** seconds of a local (device zone) time in March 2030 */
	static long mar(int day, int hour) {
		// For example, mar(5, 9) is 09:00 on 5 March 2030 in the device zone (New York), as epoch
		// seconds. Provider rows hold milliseconds, hence the * 1000 in the checks.
		return LocalDateTime.of(2030, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** An event block as the PC writes it: u16 count, then tag, length, value items. */
	static class Block extends AgentClient.Payload {
		/**
		 * Number of items written so far; request() needs it for the u16 count that goes in front
		 * of the items.
		 */
		int mCount;

		/**
		 * Items come in a fixed order: CAL, FLAGS, START, END, TYPE, RULE only when given, TITLE,
		 * and a LOCATION that is always "Room 1". Reminders are chained on afterwards.
		 */
		Block(long calId, int flags, long start, long end, int type, String rule, String title) throws IOException {
			i32(CAL, calId).i16(FLAGS, flags).i32(START, start).i32(END, end).i16(TYPE, type);
			if (rule != null) str(RULE, rule);
			str(TITLE, title).str(LOCATION, "Room 1");
		}

		Block i32(int tag, long v) throws IOException {
			// Values are cut to 32 bits. readEvent reads them back unsigned, so ids and times
			// compare as positive longs.
			writeShort(tag); writeShort(4); writeInt((int) v); mCount++;
			return this;
		}

		Block i16(int tag, int v) throws IOException {
			writeShort(tag); writeShort(2); writeShort(v); mCount++;
			return this;
		}

		Block str(int tag, String s) throws IOException {
			// A string item has no separate length short; str16 is read back whole by
			// AgentClient.readStr16.
			writeShort(tag); str16(s); mCount++;
			return this;
		}

		Block reminder(int method, int minutes) throws IOException {
			// Length 6 covers the u16 method plus the 32-bit minutes.
			writeShort(REMINDER); writeShort(6); writeShort(method); writeInt(minutes); mCount++;
			return this;
		}

		/**
		 * With id 0 (an add) the request starts at the count, while an update puts the u32 event
		 * id first. For example, single() gives the count 8 (five numbers, title, location, one
		 * reminder) followed by those items.
		 */
		byte[] request(long id) throws IOException {
			AgentClient.Payload p = new AgentClient.Payload();
			if (id != 0) p.writeInt((int) id);
			p.writeShort(mCount);
			p.write(bytes());
			return p.bytes();
		}
	}

	static Block single() throws IOException {
		// Flags 2 with a 15-minute reminder of method 1; the provider row shows this event as
		// allDay 0 and hasAlarm 1.
		return new Block(ME, 2, mar(5, 9), mar(5, 10), 0, null, "Dentist").reminder(1, 15);
	}

	static Block allDay() throws IOException {
		// Flags 1 with the New York midnights of 6 and 7 March, which must end up as one stored
		// all-day day.
		return new Block(ME, 1, mar(6, 0), mar(7, 0), 0, null, "Holiday");
	}

	static Block weekly(long calId) throws IOException {
		// Type 7 with the WEEKLY rule. The hour from 18:00 to 19:00 is stored as duration P3600S
		// with no dtend.
		return new Block(calId, 0, mar(12, 18), mar(12, 19), 7, WEEKLY, "Choir");
	}

	/** an event from a reply: tag to value, reminders as "method/minutes" under REMINDER */
	static Map<Integer, Object> readEvent(DataInputStream in) throws IOException {
		// REMINDER is always mapped, to an empty list when the event has none, so events with and
		// without reminders still compare as maps.
		Map<Integer, Object> m = new HashMap<>();
		List<String> reminders = new ArrayList<>();
		m.put(REMINDER, reminders);
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			int tag = in.readUnsignedShort();
			// Checked before a length is read, since string items carry no length of their own.
			if (tag == RULE || (tag >= TITLE && tag <= 0x20C)) {
				m.put(tag, AgentClient.readStr16(in));
				continue;
			}
			int len = in.readUnsignedShort();
			if (tag == REMINDER)
				reminders.add(in.readUnsignedShort() + "/" + in.readInt());
			else
				m.put(tag, len == 2 ? (long) in.readUnsignedShort() : in.readInt() & 0xFFFFFFFFL);
		}
		return m;
	}

	/**
	 * The values are written back to back as 32-bit ints, forming the id, calendar and window
	 * arguments of the commands.
	 */
	static byte[] u32(long... values) throws IOException {
		AgentClient.Payload p = new AgentClient.Payload();
		for (long v : values) p.writeInt((int) v);
		return p.bytes();
	}

	static long add(AgentClient pc, Block b) throws IOException {
		// Command 206 is sent with no id prefix. The reply must have status 0 and begins with the
		// new event id.
		AgentClient.Reply r = pc.call(206, b.request(0));
		assertEquals(0, r.status);
		return r.in().readInt();
	}

	static Map<Integer, Object> get(AgentClient pc, long id) throws IOException {
		// A missing id answers status 7 (see missingEventsAnswer7), which fails the assertion
		// here.
		AgentClient.Reply r = pc.call(205, u32(id));
		assertEquals(0, r.status);
		return readEvent(r.in());
	}

	static void assertSame(Block sent, Map<Integer, Object> got) throws IOException {
		// The sent request is decoded with readEvent, which works because request(0) starts with
		// the count just as an event in a reply does. ID is not compared, since an add request has
		// none, and RULE only when one was sent.
		Map<Integer, Object> want = readEvent(new DataInputStream(new java.io.ByteArrayInputStream(sent.request(0))));
		for (int tag : new int[] { CAL, FLAGS, START, END, TYPE, TITLE, LOCATION, REMINDER })
			assertEquals("tag " + Integer.toHexString(tag), want.get(tag), got.get(tag));
		if (want.containsKey(RULE))
			assertEquals(want.get(RULE), got.get(RULE));
	}

	@Test
	public void listsAccountsAndCalendars() throws Exception {
		// Expected account ids are the hash of name and type joined by a newline, cut to 31 bits.
		// The local account's name is taken as the text "null".
		long me = ("me@example.com\ncom.google".hashCode()) & 0x7FFFFFFFL, local = ("null\ncom.android.phone".hashCode()) & 0x7FFFFFFFL;
		try (AgentClient pc = new AgentClient()) {
			DataInputStream in = pc.call(201).in();
			assertEquals(1, in.readUnsignedShort());
			assertEquals(me, in.readInt());
			assertEquals("me@example.com", AgentClient.readStr16(in));
			assertEquals("com.google", AgentClient.readStr16(in));

			// The primary calendar first; flags 1 visible, 2 syncs, 4 not primary.
			String all = "1 " + me + " 700 3 Me|2 " + me + " 200 5 Holidays|3 " + local + " 700 7 Phone|";
			assertEquals(all, calendars(pc.call(202)));
			// Filtering by the account keeps the entries up to the "|" in front of "3 ", that is
			// Me and Holidays; the local account keeps only Phone.
			assertEquals(all.substring(0, all.indexOf("|3 ") + 1), calendars(pc.call(202, u32(me))));
			assertEquals(all.substring(all.indexOf("|3 ") + 1), calendars(pc.call(202, u32(local))));
			assertEquals(7, pc.call(202, u32(12345)).status);
		}
	}

	static String calendars(AgentClient.Reply r) throws IOException {
		DataInputStream in = r.in();
		StringBuilder sb = new StringBuilder();
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			// Account ids are read unsigned, as in the expected text; access level and flags are
			// u16.
			sb.append(in.readInt()).append(" ").append(in.readInt() & 0xFFFFFFFFL).append(" ").append(in.readUnsignedShort()).append(" ")
					.append(in.readUnsignedShort()).append(" ").append(AgentClient.readStr16(in)).append("|");
			// Every calendar of the provider has location Berlin and zone Europe/Berlin, so these
			// are checked here and left out of the returned text.
			assertEquals("Berlin", AgentClient.readStr16(in));
			assertEquals("Europe/Berlin", AgentClient.readStr16(in));
		}
		return sb.toString();
	}

	@Test
	public void addsSingleAllDayAndWeeklyCountEvents() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long single = add(pc, single()), allDay = add(pc, allDay()), weekly = add(pc, weekly(PHONE));
			String[] cols = { "calendar_id", "dtstart", "dtend", "allDay", "hasAlarm", "rrule", "duration", "title" };
			// Ids 1 and 3 are the calendars. getString gives null for an SQL null, which append
			// turns into the text "null".
			assertEquals("1 " + mar(5, 9) * 1000 + " " + mar(5, 10) * 1000 + " 0 1 null null Dentist", row(single, cols));
			// All-day times are stored as UTC midnights, the end one day after the last day.
			long day6 = LocalDateTime.of(2030, 3, 6, 0, 0).atZone(ZoneId.of("UTC")).toEpochSecond() * 1000;
			assertEquals("1 " + day6 + " " + (day6 + 86400000) + " 1 0 null null Holiday", row(allDay, cols));
			assertEquals("3 " + mar(12, 18) * 1000 + " null 0 0 " + WEEKLY + " P3600S Choir", row(weekly, cols));

			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
					new String[] { "event_id", "method", "minutes" }, null, null, null);
			// Only single() carries a reminder, so exactly one reminder row exists, tied to its
			// event id.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(single + " 1 15", c.getLong(0) + " " + c.getInt(1) + " " + c.getInt(2));
			c.close();
		}
	}

	private static String row(long id, String[] cols) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events/" + id), cols, null, null, null);
		assertTrue(c.moveToFirst());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cols.length; i++)
			sb.append(i > 0 ? " " : "").append(c.getString(i));
		c.close();
		return sb.toString();
	}

	@Test
	public void listsEventsInAWindowWithTheSameFields() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// "Before" ends exactly at the window start and "After" starts after the window end,
			// so both stay out of the counts below.
			add(pc, new Block(ME, 0, mar(1, 0) - 3600, mar(1, 0), 0, null, "Before"));
			add(pc, new Block(ME, 0, mar(20, 0), mar(20, 1), 0, null, "After"));
			long[] ids = { add(pc, single()), add(pc, allDay()), add(pc, weekly(ME)) };
			// Another app stored a daily event with an RFC 2445 duration.
			ContentValues v = new ContentValues();
			v.put("calendar_id", PHONE);
			v.put("dtstart", mar(7, 8) * 1000);
			v.put("rrule", "FREQ=DAILY;COUNT=3");
			v.put("duration", "PT30M");
			v.put("title", "Standup");
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);

			// Calendar 0 takes all calendars, and the window runs from 1 to 15 March.
			byte[] window = u32(0, mar(1, 0), mar(15, 0));
			// The 4 are Dentist, Holiday, Standup and Choir. With PHONE only Standup is left, and
			// from 10 March on only Choir (12 March) and After.
			assertEquals(4, pc.call(203, window).in().readInt());
			assertEquals(1, pc.call(203, u32(PHONE, mar(1, 0), mar(15, 0))).in().readInt());
			// Without an end: from the start on.
			assertEquals(2, pc.call(203, u32(0, mar(10, 0))).in().readInt());

			AgentClient.Reply r = pc.call(204, window);
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			assertEquals(4, in.readInt());
			// The expected order is by start: 5, 6, 7 and 12 March. Standup was not sent by the
			// PC, so it has no Block, and only its title and its 30-minute length (1800 s) are
			// checked.
			Block[] sent = { single(), allDay(), null, weekly(ME) };
			for (int i = 0; i < 4; i++) {
				Map<Integer, Object> e = readEvent(in);
				if (i == 2) {
					assertEquals("Standup", e.get(TITLE));
					assertEquals(1800L, (Long) e.get(END) - (Long) e.get(START));
					continue;
				}
				// ids holds three entries, so the weekly event at position 3 maps to ids[2].
				assertEquals(ids[i < 2 ? i : 2], e.get(ID));
				assertSame(sent[i], e);
			}
		}
	}

	@Test
	public void getsOneEvent() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long id = add(pc, single());
			Map<Integer, Object> e = get(pc, id);
			assertEquals(id, e.get(ID));
			assertSame(single(), e);
		}
	}

	@Test
	public void updateKeepsIdAndCalendar() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long id = add(pc, new Block(PHONE, 0, mar(5, 9), mar(5, 10), 0, null, "Dentist"));
			Block changed = new Block(PHONE, 0, mar(5, 11), mar(5, 12), 0, null, "Dentist moved");
			// Command 207 takes the event id before the count, and the reply repeats that id.
			AgentClient.Reply r = pc.call(207, changed.request(id));
			assertEquals(0, r.status);
			assertEquals(id, r.in().readInt());
			assertSame(changed, get(pc, id));

			// Unchanged write backs keep an all-day event's days and a weekly rule's COUNT.
			long allDay = add(pc, allDay()), weekly = add(pc, weekly(PHONE));
			for (long each : new long[] { allDay, weekly }) {
				Map<Integer, Object> e = get(pc, each);
				// The Block is built from the reply's own values, so writing it back must not
				// change anything get returns. LOCATION matches because Block always writes "Room
				// 1".
				Block same = new Block((Long) e.get(CAL), ((Long) e.get(FLAGS)).intValue(), (Long) e.get(START), (Long) e.get(END),
						((Long) e.get(TYPE)).intValue(), (String) e.get(RULE), (String) e.get(TITLE));
				assertEquals(each, pc.call(207, same.request(each)).in().readInt());
				assertEquals(e, get(pc, each));
			}

			// The weekly event made single is saved anew, in its calendar.
			r = pc.call(207, new Block(PHONE, 0, mar(12, 18), mar(12, 19), 0, null, "Choir once").request(weekly));
			assertEquals(0, r.status);
			Map<Integer, Object> e = get(pc, r.in().readInt());
			assertEquals("Choir once", e.get(TITLE));
			assertEquals(PHONE, e.get(CAL));
			assertEquals(0L, e.get(TYPE));
		}
	}

	@Test
	public void deletesOneEvent() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			long id = add(pc, single()), other = add(pc, allDay());
			assertEquals(0, pc.call(208, u32(id)).status);
			// Command 203 with no argument counts 1, the event left, and get asserting status 0
			// shows that it is the all-day one.
			assertEquals(1, pc.call(203).in().readInt());
			get(pc, other);
		}
	}

	@Test
	public void missingEventsAnswer7() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// Event 99 does not exist, so get, update and delete answer 7; 209 without a payload
			// answers 0.
			assertEquals(7, pc.call(205, u32(99)).status);
			assertEquals(7, pc.call(207, single().request(99)).status);
			assertEquals(7, pc.call(208, u32(99)).status);
			assertEquals(0, pc.call(209).status);
		}
	}

	@Test
	public void itemsWithWrongLengthsAnswer4AndKeepTheConnection() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// Count 1, tag 0x0203 (START), length 2, value 7, but START needs 4 bytes.
			pc.send(206, new byte[] { 0, 1, 2, 3, 0, 2, 0, 7 });	// a start time of 2 bytes
			// Count 1, tag 0x7f7f, length 9, with only one byte left.
			pc.send(206, new byte[] { 0, 1, 0x7f, 0x7f, 0, 9, 1 });	// an unknown item past the end
			// Replies come back in order. The reply to command 0, carrying 0x8000 and status 0,
			// shows the connection still works after the two bad requests.
			pc.send(0, null);
			assertEquals(4, pc.receive().status);
			assertEquals(4, pc.receive().status);
			AgentClient.Reply r = pc.receive();
			assertEquals(0x8000, r.command);
			assertEquals(0, r.status);
		}
	}
}
