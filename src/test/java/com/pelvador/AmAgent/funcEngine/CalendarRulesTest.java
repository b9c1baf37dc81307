/*
 * Checks the calendar engine's rules without a phone. These are the round trip of an encoded event
 * block, the mapping of recurrence rules to types and back, RFC 2445 duration parsing, and the
 * normalising of event filter bounds. Events are encoded into a ByteBuffer and decoded through
 * DataInputStreamX with the encoded length, so a failed decode shows up as null. The parts that
 * depend on the time zone set the default to UTC and restore it in a finally block.
 */
package com.pelvador.AmAgent.funcEngine;

import com.androidex.provider.EventRecurrence;
import com.pelvador.AmAgent.DataInputStreamX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import static com.pelvador.AmAgent.funcEngine.CalendarModel.Event.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The rules the calendar jobs rest on: the event block, recurrences, durations and the event filter. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	static CalendarModel.Event decode(byte[] block, int len) throws Exception {
		CalendarModel.Event e = new CalendarModel.Event();
		// decodeFrom signals a rejected block by returning false, which becomes null here.
		return e.decodeFrom(new DataInputStreamX(new ByteArrayInputStream(block)), len) ? e : null;
	}

	static CalendarModel.Event roundTrip(CalendarModel.Event e) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(4096);
		e.encode(buf);
		return decode(buf.array(), buf.position());
	}

	/**
	 * Joins every field, plus each reminder as method/minutes, so that two events can be compared
	 * as one string.
	 */
	static String fields(CalendarModel.Event e) {
		StringBuilder sb = new StringBuilder(e.mId + " " + e.mCalendarId + " " + e.mIsAllDay + " " + e.mHasAlarm + " "
				+ e.mVisibility + " " + e.mStartTime + " " + e.mEndTime + " " + e.mRecrType + " " + e.mRecrUntil + " "
				+ e.mRecrRule + " " + e.mTitle + " " + e.mDescription + " " + e.mLocation + " " + e.mTimeZone);
		for (CalendarModel.Reminder r : e.mReminders)
			sb.append(" ").append(r.mMethod).append("/").append(r.mMinutes);
		return sb.toString();
	}

	static long utcDay(int y, int m, int d) {
		// Midnight UTC of the given day, in epoch milliseconds.
		return LocalDate.of(y, m, d).atStartOfDay(ZoneOffset.UTC).toEpochSecond() * 1000;
	}

	@Test
	public void eventBlockRoundTrip() throws Exception {
		CalendarModel.Event e = new CalendarModel.Event();
		e.mId = 7;
		e.mCalendarId = 3;
		e.mHasAlarm = true;
		e.mVisibility = VISB_PRIVATE;
		// 9:00 UTC on 2030-03-05, lasting one hour.
		e.mStartTime = utcDay(2030, 3, 5) + 9 * 3600000;
		e.mEndTime = e.mStartTime + 3600000;
		e.mRecrType = RECR_CUSTOM;
		e.mRecrRule = "FREQ=MONTHLY;COUNT=6;INTERVAL=2;BYMONTHDAY=5,20";
		e.mTitle = "Dentist";
		e.mDescription = "Check-up";
		e.mLocation = "Room 1";
		e.mTimeZone = "Europe/Berlin";
		e.addReminder(1, 15);
		e.addReminder(2, 1440);
		assertEquals(fields(e), fields(roundTrip(e)));

		// Reminders go only with the alarm flag; an unknown item is skipped.
		e.mHasAlarm = false;
		e.mTitle = null;
		ByteBuffer buf = ByteBuffer.allocate(4096);
		int n = e.encode(buf);
		// Appends an item tagged 0x2FF with length 3 and three zero bytes. It then rewrites the
		// leading short from n, the value encode returned, to n + 1, so the decoder reads the
		// extra item.
		buf.putShort((short) 0x2FF).putShort((short) 3).put(new byte[3]).putShort(0, (short) (n + 1));
		CalendarModel.Event back = decode(buf.array(), buf.position());
		// With the alarm flag off no reminders come back, and the unknown item is skipped without
		// rejecting the block.
		assertEquals(0, back.mReminders.size());
		assertNull(back.mTitle);
		assertEquals("Room 1", back.mLocation);

		// An int item of another length rejects the block.
		byte[] bad = { 0, 1, 0x02, 0x00, 0, 2, 0, 7 };
		assertNull(decode(bad, bad.length));
	}

	@Test
	public void recurrenceTypesAndRules() throws Exception {
		// Each pair is a rule and its getRecurrenceType value. 1 to 6 are the plain daily,
		// weekdays, weekly, monthly by weekday, monthly by day and yearly forms. 7 covers COUNT,
		// UNTIL, INTERVAL, other day sets and other frequencies. 0 covers an unknown FREQ or null.
		String[][] types = {
				{ "FREQ=DAILY", "1" }, { "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "2" }, { "FREQ=WEEKLY;BYDAY=TU", "3" },
				{ "FREQ=MONTHLY;BYDAY=-1FR", "4" }, { "FREQ=MONTHLY;BYMONTHDAY=5", "5" }, { "FREQ=YEARLY", "6" },
				{ "FREQ=WEEKLY;COUNT=4;BYDAY=TU", "7" }, { "FREQ=DAILY;UNTIL=20300310", "7" }, { "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO", "7" },
				{ "FREQ=WEEKLY;BYDAY=MO,WE", "7" }, { "FREQ=DAILY;BYDAY=SA,SU", "7" }, { "FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU", "7" },
				{ "FREQ=HOURLY", "7" }, { "FREQ=SOMETIMES", "0" }, { null, "0" } };
		CalendarModel.Event e = new CalendarModel.Event();
		for (String[] t : types)
			assertEquals(t[0], Integer.parseInt(t[1]), getRecurrenceType(e.parseRecurrenceRule(t[0])));

		// Parts are written back as given, in ical4j's order.
		for (String rule : new String[] { "FREQ=WEEKLY;WKST=SU;COUNT=4;BYDAY=TU,TH",
				"FREQ=MONTHLY;UNTIL=20300310T000000Z;INTERVAL=2;BYDAY=-1FR", "FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=1,15;BYSETPOS=1" }) {
			EventRecurrence r = new EventRecurrence();
			r.parse(rule);
			// toString gives back the rule exactly as it was parsed.
			assertEquals(rule, r.toString());
		}
		try {
			// XX is not a day, so parse throws InvalidFormatException.
			new EventRecurrence().parse("FREQ=WEEKLY;BYDAY=XX");
			fail();
		} catch (EventRecurrence.InvalidFormatException expected) {
		}

		// A date-only UNTIL is recorded.
		e.setRecurrence("FREQ=DAILY;UNTIL=20300310", "P1D");
		// An UNTIL of 20300310 becomes midnight UTC on 2030-03-10 in mRecrUntil.
		assertEquals(utcDay(2030, 3, 10), e.mRecrUntil);

		// A block with a plain type gets its rule from the start day: Friday 2030-03-29, the last
		// one of its month; all-day UNTILs are dates.
		TimeZone zone = TimeZone.getDefault();
		// Using UTC as the default zone keeps the weekday and date arithmetic fixed.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			e = new CalendarModel.Event();
			e.mStartTime = utcDay(2030, 3, 29);
			e.mEndTime = e.mStartTime + 86400000;
			e.mIsAllDay = true;
			e.mRecrUntil = utcDay(2030, 6, 1);
			// WKST follows FirstDayOfWeek: MO if it is Monday, otherwise SU.
			String wkst = ";WKST=" + (FirstDayOfWeek == java.util.Calendar.MONDAY ? "MO" : "SU");
			String[] rules = { "FREQ=DAILY" + wkst, "FREQ=WEEKLY" + wkst + ";BYDAY=MO,TU,WE,TH,FR", "FREQ=WEEKLY" + wkst + ";BYDAY=FR",
					"FREQ=MONTHLY" + wkst + ";BYDAY=-1FR", "FREQ=MONTHLY" + wkst + ";BYMONTHDAY=29", "FREQ=YEARLY" + wkst };
			for (int type = RECR_DAILY; type <= RECR_YEARLY; type++) {
				e.mRecrType = type;
				// The stale rule is ignored, because for a plain type the rule is rebuilt from the
				// start day.
				e.mRecrRule = "FREQ=HOURLY";
				CalendarModel.Event back = roundTrip(e);
				// UNTIL is inserted after WKST as the date 20300601 only, because the event is
				// all-day.
				assertEquals(rules[type - 1].replace(wkst, wkst + ";UNTIL=20300601"), back.mRecrRule);
			}
			// An unparsable custom rule leaves the event single.
			e.mRecrType = RECR_CUSTOM;
			e.mRecrRule = "FREQ=WEEKLY;BYDAY=XX";
			CalendarModel.Event back = roundTrip(e);
			assertEquals(RECR_NONE, back.mRecrType);
			assertNull(back.mRecrRule);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void durations() {
		// The expected values are seconds, scaled by 1000 in the check. For example, P1DT2H30M =
		// 86400 + 7200 + 1800 = 95400 and P2W = 2 × 604800. Minutes are accepted even without T,
		// and a malformed, empty or null input gives 0.
		String[][] cases = { { "P3600S", "3600" }, { "PT1H", "3600" }, { "PT30M", "1800" }, { "P30M", "1800" }, { "P1D", "86400" },
				{ "P1DT2H30M", "95400" }, { "P2W", "1209600" }, { "-PT15M", "-900" }, { "PT", "0" }, { "P1X", "0" },
				{ "1H", "0" }, { "P5", "0" }, { "", "0" }, { null, "0" } };
		for (String[] c : cases)
			assertEquals(c[0], 1000L * Long.parseLong(c[1]), parseRfc2445Duration(c[0]));
	}

	@Test
	public void eventFilter() {
		// Each row is the calendar id, start and end, followed by the expected start and end.
		// Reversed bounds are swapped, a negative start becomes 0, and an end of 0 or below
		// becomes Long.MAX_VALUE.
		long[][] cases = { { 3, 100, 500, 100, 500 }, { 0, 500, 100, 100, 500 }, { 0, -5, -10, 0, Long.MAX_VALUE },
				{ 0, 100, 0, 100, Long.MAX_VALUE }, { 0, 100, -1, 100, Long.MAX_VALUE }, { 0, 0, 0, 0, Long.MAX_VALUE } };
		for (long[] c : cases) {
			CalendarAccess.EventFilter f = new CalendarAccess.EventFilter(c[0], c[1], c[2]);
			assertEquals(c[3] + ".." + c[4], f.mStartTime + ".." + f.mEndTime);
			// Only a positive calendar id adds a calendar condition; 0 and -1 do not.
			assertEquals(c[0] > 0, f.hasCalendarCondition());
		}
		assertFalse(new CalendarAccess.EventFilter(-1, 0, 0).hasCalendarCondition());
	}
}
