/*
 * Converts calendar events to and from a counted list of tagged binary items, and between Android
 * RFC 2445 recurrence rules and a small set of preset repeat types. An Event is filled either by
 * callers, through setRecurrence and addReminder, or by decodeFrom, which clears it and reads
 * items back by tag. encode writes a placeholder item count, the items, and then patches the count
 * in place. After decoding, updateRecurrenceRule rebuilds the rule string from the decoded repeat
 * type, start time and until time, so the recurrence type, rather than the received rule text, is
 * what defines non-custom rules.
 */
package com.pelvador.AmAgent.funcEngine;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.androidex.provider.EventRecurrence;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.utils.Utils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

public class CalendarModel {
	private static final String DBTAG = "CalendarModel";

	/**
	 * Item tags shared by encode and decodeFrom; on read each item is a 2-byte tag, a 2-byte
	 * length and the value.
	 */
	public static final short TAG_EVENT_ID = 0x200;
	public static final short TAG_EVENT_CALENDAR_ID = 0x201;
	public static final short TAG_EVENT_FLAGS = 0x202;
	public static final short TAG_EVENT_DTSTART = 0x203;
	public static final short TAG_EVENT_DTEND = 0x204;
	public static final short TAG_EVENT_RECR_TYPE = 0x205;
	public static final short TAG_EVENT_RECR_UNTIL = 0x206;
	public static final short TAG_EVENT_RECR_RULE = 0x207;
	public static final short TAG_EVENT_REMINDER = 0x208;
	public static final short TAG_EVENT_TITLE = 0x209;
	public static final short TAG_EVENT_DESCRIPTION = 0x20A;
	public static final short TAG_EVENT_LOCATION = 0x20B;
	public static final short TAG_EVENT_TIMEZONE = 0x20C;
	public static final short TAG_EVENT_VISIBILITY = 0x20D;

	/**
	 * One alarm entry of an event, carried as its own TAG_EVENT_REMINDER item.
	 */
	public static class Reminder {
		public static final int METHOD_DEFAULT = 0;
		public static final int METHOD_ALERT = 1;
		public static final int METHOD_EMAIL = 2;
		public static final int METHOD_SMS = 3;
		int mMethod;
		int mMinutes;

		public Reminder(int method, int minutes) {
			mMethod = method;
			mMinutes = minutes;
		}

		/**
		 * The payload is 6 bytes: the method as a big-endian short, then the minutes as an int,
		 * the same order readReminder reads them back.
		 */
		public void encode(ByteBuffer outBuf) {
			ByteBuffer data = ByteBuffer.allocate(6);
			data.putShort((short) mMethod);
			data.putInt(mMinutes);
			Utils.addDetailItem(outBuf, TAG_EVENT_REMINDER, data.array());
		}
	}

	public static class Event {
		public static final int FLAG_ALLDAY = 1;
		public static final int FLAG_HASALARM = 2;

		public static final int VISB_DEFAULT = 0;
		public static final int VISB_CONFIDENTIAL = 1;
		public static final int VISB_PRIVATE = 2;
		public static final int VISB_PUBLIC = 3;

		public static final int RECR_NONE = 0;
		public static final int RECR_DAILY = 1;
		public static final int RECR_EVERY_WEEKDAY = 2;
		public static final int RECR_WEEKLY_ON_DAY = 3;
		public static final int RECR_MONTHLY_ON_DAY_COUNT = 4;
		public static final int RECR_MONTHLY_ON_DAY = 5;
		public static final int RECR_YEARLY = 6;
		public static final int RECR_CUSTOM = 7;

		/**
		 * Read once when the class loads, from the default locale's Calendar, and used as WKST for
		 * every rebuilt non-custom rule.
		 */
		public static int FirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		/**
		 * Times here are in milliseconds, but they travel as whole seconds in an int, so encode
		 * drops sub-second parts.
		 */
		long mId;
		long mCalendarId;
		long mRecrUntil;
		long mEndTime;
		long mStartTime;
		int mVisibility;
		int mRecrType;
		String mRecrRule;
		boolean mIsAllDay;
		boolean mHasAlarm;
		String mTitle;
		String mLocation;
		String mDescription;
		String mTimeZone;
		/**
		 * Reminders are only written when mHasAlarm is set, so reminders on an event without an
		 * alarm are lost on encode.
		 */
		ArrayList<Reminder> mReminders = new ArrayList<Reminder>();

		/**
		 * Restores every field to the state decodeFrom relies on, so tags missing from the input
		 * leave zero or null rather than stale values.
		 */
		public void reset() {
			mId = 0;
			mCalendarId = 0;
			mRecrUntil = 0;
			mEndTime = 0;
			mStartTime = 0;
			mVisibility = 0;
			mRecrType = 0;
			mRecrRule = null;
			mIsAllDay = false;
			mHasAlarm = false;
			mTitle = null;
			mLocation = null;
			mDescription = null;
			mTimeZone = null;
			mReminders.clear();
		}

		public long getId() {
			return mId;
		}

		/**
		 * Stores the raw rrule even when it fails to parse; in that case the type becomes
		 * RECR_NONE.
		 */
		public EventRecurrence setRecurrence(String rrule, String duration) {
			EventRecurrence recur = parseRecurrenceRule(rrule);
			setRecurrence(recur, duration);
			mRecrRule = rrule;
			return recur;
		}

		public void setRecurrence(EventRecurrence recur, String duration) {
			mRecrType = getRecurrenceType(recur);
			long recDur = parseRfc2445Duration(duration);
			// An unset end time, or any recurring event, takes start plus duration; with start
			// 1,000,000 and "PT1H" the end is 4,600,000, and a bad duration gives 0 so the end
			// equals the start.
			if (mEndTime == 0 || mRecrType != RECR_NONE)
				mEndTime = mStartTime + recDur;
			if (recur != null && !TextUtils.isEmpty(recur.until)) {
				Time untilTime = new Time(Time.TIMEZONE_UTC);
				// Until is read as UTC; if parsing fails, mRecrUntil keeps its earlier value. parse()
				// returns whether the text ended in Z, not whether it parsed, so a date is taken too.
				try {
					untilTime.parse(recur.until);
					mRecrUntil = untilTime.toMillis(true);
				} catch (TimeFormatException e) {
				}
			}
		}

		public void addReminder(int method, int minutes) {
			mReminders.add(new Reminder(method, minutes));
		}

		/**
		 * Returns the number of items written, which is also stored in the 2-byte count at the
		 * start of the record.
		 */
		public int encode(ByteBuffer outBuf) {
			int nCountPos = outBuf.position();
			int nCount = 0;
			// Placeholder, overwritten at the end once the optional items have been counted.
			outBuf.putShort((short) nCount);
			Utils.addDetailItem(outBuf, TAG_EVENT_ID, (int) mId);
			Utils.addDetailItem(outBuf, TAG_EVENT_CALENDAR_ID,
					(int) mCalendarId);
			short flags = 0;
			if (mIsAllDay)
				flags |= FLAG_ALLDAY;
			if (mHasAlarm)
				flags |= FLAG_HASALARM;
			Utils.addDetailItem(outBuf, TAG_EVENT_FLAGS, flags);
			Utils.addDetailItem(outBuf, TAG_EVENT_VISIBILITY,
					(short) mVisibility);

			Utils.addDetailItem(outBuf, TAG_EVENT_DTSTART,
					(int) (mStartTime / 1000L));
			Utils.addDetailItem(outBuf, TAG_EVENT_DTEND,
					(int) (mEndTime / 1000L));
			Utils.addDetailItem(outBuf, TAG_EVENT_RECR_TYPE, (short) mRecrType);
			Utils.addDetailItem(outBuf, TAG_EVENT_RECR_UNTIL,
					(int) (mRecrUntil / 1000L));
			Utils.addDetailItem(outBuf, TAG_EVENT_RECR_RULE, mRecrRule);

			// The nine items written above are always present: id, calendar id, flags, visibility,
			// start, end, repeat type, until and rule.
			nCount += 9;
			if (!TextUtils.isEmpty(mTitle)) {
				Utils.addDetailItem(outBuf, TAG_EVENT_TITLE, mTitle);
				++nCount;
			}

			if (!TextUtils.isEmpty(mDescription)) {
				Utils.addDetailItem(outBuf, TAG_EVENT_DESCRIPTION, mDescription);
				++nCount;
			}

			if (!TextUtils.isEmpty(mLocation)) {
				Utils.addDetailItem(outBuf, TAG_EVENT_LOCATION, mLocation);
				++nCount;
			}

			if (!TextUtils.isEmpty(mTimeZone)) {
				Utils.addDetailItem(outBuf, TAG_EVENT_TIMEZONE, mTimeZone);
				++nCount;
			}

			if (mHasAlarm && mReminders.size() > 0) {
				for (Reminder reminder : mReminders) {
					reminder.encode(outBuf);
					++nCount;
				}
			}

			// Absolute put, so the buffer position stays after the last item.
			outBuf.putShort(nCountPos, (short) nCount);
			return nCount;
		}

		/**
		 * Returns false when an item is short or has a wrong fixed length; the remaining declared
		 * bytes are then skipped so the stream stays aligned for the next record.
		 */
		public boolean decodeFrom(DataInputStreamX is, int dataLen)
				throws IOException {
			// Held in an array so each read helper can decrement the one shared byte budget.
			int[] remainSize = { dataLen };
			int nCount = is.readUnsignedShort();
			remainSize[0] -= 2;
			reset();

			try {
				// Four bytes are the least a further item needs: its tag and its length.
				while (nCount-- > 0 && remainSize[0] >= 4) {
					int elmType = is.readUnsignedShort();
					remainSize[0] -= 2;

					switch (elmType) {
					case TAG_EVENT_ID:
						mId = readLenUnsignedInt(is, remainSize);
						break;
					case TAG_EVENT_CALENDAR_ID:
						mCalendarId = readLenUnsignedInt(is, remainSize);
						break;
					case TAG_EVENT_FLAGS: {
						int flags = readLenUnsignedShort(is, remainSize);
						mIsAllDay = (flags & FLAG_ALLDAY) != 0;
						mHasAlarm = (flags & FLAG_HASALARM) != 0;
					}
						break;
					case TAG_EVENT_VISIBILITY:
						mVisibility = readLenUnsignedShort(is, remainSize);
						break;
					case TAG_EVENT_DTSTART:
						// Seconds on the wire, read unsigned and scaled to milliseconds.
						mStartTime = 1000L * readLenUnsignedInt(is, remainSize);
						break;
					case TAG_EVENT_DTEND:
						mEndTime = 1000L * readLenUnsignedInt(is, remainSize);
						break;
					case TAG_EVENT_RECR_TYPE:
						mRecrType = readLenUnsignedShort(is, remainSize);
						break;
					case TAG_EVENT_RECR_UNTIL:
						mRecrUntil = 1000L * readLenUnsignedInt(is, remainSize);
						break;
					case TAG_EVENT_RECR_RULE:
						mRecrRule = readLenString(is, remainSize);
						break;
					case TAG_EVENT_TITLE:
						mTitle = readLenString(is, remainSize);
						break;
					case TAG_EVENT_DESCRIPTION:
						mDescription = readLenString(is, remainSize);
						break;
					case TAG_EVENT_LOCATION:
						mLocation = readLenString(is, remainSize);
						break;
					case TAG_EVENT_TIMEZONE:
						mTimeZone = readLenString(is, remainSize);
						break;
					case TAG_EVENT_REMINDER:
						mReminders.add(readReminder(is, remainSize));
						break;
					// Unknown tags are stepped over by their length, so newer item types do not
					// break decoding.
					default: { // skip unknown tlv element
						int elmLen = is.readUnsignedShort();
						remainSize[0] -= 2;
						if (elmLen > remainSize[0])
							throw new BufferUnderflowException();
						is.skipBytes(elmLen);
						remainSize[0] -= elmLen;
					}
						break;
					}
				}

				// Runs only after a full decode, since it needs the start time, until time,
				// all-day flag and repeat type together.
				updateRecurrenceRule();
				return true;
			} catch (final BufferUnderflowException e) {
				is.skipBytes(remainSize[0]);
				return false;
			}
		}

		/**
		 * Regenerates mRecrRule from mRecrType; RECR_CUSTOM keeps and parses the received rule,
		 * and an empty or unparsable one turns the event into a non-repeating one.
		 */
		private void updateRecurrenceRule() {
			if (mRecrType == RECR_NONE) {
				mRecrRule = null;
				return;
			}

			// Uses the default time zone, so the weekday and month day derived below are local
			// ones.
			Time startTime = new Time();
			startTime.set(mStartTime);
			EventRecurrence eventRecur = new EventRecurrence();
			switch (mRecrType) {
			case RECR_DAILY:
				eventRecur.freq = EventRecurrence.DAILY;
				break;
			// Monday to Friday with no ordinal, which is the shape getRecurrenceType maps back to
			// RECR_EVERY_WEEKDAY.
			case RECR_EVERY_WEEKDAY: {
				final int dayCount = 5;
				int[] byday = new int[dayCount];
				int[] bydayNum = new int[dayCount];
				byday[0] = EventRecurrence.MO;
				byday[1] = EventRecurrence.TU;
				byday[2] = EventRecurrence.WE;
				byday[3] = EventRecurrence.TH;
				byday[4] = EventRecurrence.FR;
				for (int day = 0; day < dayCount; day++)
					bydayNum[day] = 0;
				eventRecur.freq = EventRecurrence.WEEKLY;
				eventRecur.byday = byday;
				eventRecur.bydayNum = bydayNum;
				eventRecur.bydayCount = dayCount;
			}
				break;
			case RECR_WEEKLY_ON_DAY: {
				int[] days = new int[1];
				int[] dayNum = new int[1];
				// Repeats on the start's weekday, converted from Time numbering to EventRecurrence
				// numbering.
				days[0] = EventRecurrence.timeDay2Day(startTime.weekDay);
				dayNum[0] = 0;
				eventRecur.freq = EventRecurrence.WEEKLY;
				eventRecur.byday = days;
				eventRecur.bydayNum = dayNum;
				eventRecur.bydayCount = 1;
			}
				break;
			case RECR_MONTHLY_ON_DAY_COUNT: {
				int[] byday = new int[1];
				int[] bydayNum = new int[1];
				// Week-of-month ordinal: day 15 gives 14 / 7 + 1 = 3, the third such weekday; day
				// 29 gives 5, which is turned into -1, the last one in the month.
				int dayCount = (startTime.monthDay - 1) / 7 + 1;
				if (dayCount == 5)
					dayCount = -1;
				bydayNum[0] = dayCount;
				byday[0] = EventRecurrence.timeDay2Day(startTime.weekDay);
				eventRecur.freq = EventRecurrence.MONTHLY;
				eventRecur.bydayCount = 1;
				eventRecur.bymonthdayCount = 0;
				eventRecur.byday = byday;
				eventRecur.bydayNum = bydayNum;
			}
				break;
			case RECR_MONTHLY_ON_DAY: {
				// Repeats on the start's day of the month, e.g. the 31st.
				int[] bymonthday = { startTime.monthDay };
				eventRecur.freq = EventRecurrence.MONTHLY;
				eventRecur.bydayCount = 0;
				eventRecur.bymonthdayCount = 1;
				eventRecur.bymonthday = bymonthday;
			}
				break;
			case RECR_YEARLY:
				eventRecur.freq = EventRecurrence.YEARLY;
				break;
			case RECR_CUSTOM:
				try {
					if (TextUtils.isEmpty(mRecrRule))
						throw new EventRecurrence.InvalidFormatException("RecrRule string is empty");
					eventRecur.parse(mRecrRule);
				} catch (RuntimeException ex) {
					mRecrRule = null;
					mRecrType = RECR_NONE;
					return;
				}
				break;
			default:
				break;
			}

			// Until is kept in UTC; for all-day events it is cut to midnight and flagged all-day
			// before being formatted.
			if (mRecrUntil != 0) {
				Time untilTime = new Time(Time.TIMEZONE_UTC);
				untilTime.set(mRecrUntil);
				if (mIsAllDay) {
					untilTime.hour = untilTime.minute = untilTime.second = 0;
					untilTime.allDay = true;
					untilTime.normalize(true);
				}

				eventRecur.until = untilTime.format2445();
			}

			// A custom rule keeps whatever WKST it was parsed with.
			if (mRecrType != RECR_CUSTOM)
				eventRecur.wkst = EventRecurrence
						.calendarDay2Day(FirstDayOfWeek);
			mRecrRule = eventRecur.toString();
		}

		/**
		 * The length must be exactly 4 and fit in the budget; any other length aborts decoding
		 * through BufferUnderflowException.
		 */
		private long readLenUnsignedInt(DataInputStreamX is, int[] remainSize)
				throws IOException, BufferUnderflowException {
			int elmSize = is.readUnsignedShort();
			remainSize[0] -= 2;
			if (elmSize > remainSize[0] || elmSize != 4)
				throw new BufferUnderflowException();
			remainSize[0] -= elmSize;
			return is.readUnsignedInt();
		}

		/**
		 * Same as readLenUnsignedInt with a required length of exactly 2.
		 */
		private int readLenUnsignedShort(DataInputStreamX is, int[] remainSize)
				throws IOException, BufferUnderflowException {
			int elmSize = is.readUnsignedShort();
			remainSize[0] -= 2;
			if (elmSize > remainSize[0] || elmSize != 2)
				throw new BufferUnderflowException();
			remainSize[0] -= elmSize;
			return is.readUnsignedShort();
		}

		/**
		 * Any length that fits the remaining budget is accepted and read as UTF-8 bytes.
		 */
		private String readLenString(DataInputStreamX is, int[] remainSize)
				throws IOException, BufferUnderflowException {
			int elmSize = is.readUnsignedShort();
			remainSize[0] -= 2;
			if (elmSize > remainSize[0])
				throw new BufferUnderflowException();
			remainSize[0] -= elmSize;
			return Utils.readStringUtf8(is, elmSize);
		}

		/**
		 * Only checks that the declared length fits the budget before reading the 6-byte payload.
		 */
		private Reminder readReminder(DataInputStreamX is, int[] remainSize)
				throws IOException, BufferUnderflowException {
			int elmSize = is.readUnsignedShort();
			remainSize[0] -= 2;
			if (elmSize > remainSize[0])
				throw new BufferUnderflowException();
			int method = is.readUnsignedShort();
			int minutes = is.readInt();
			// method (2) and minutes (4)
			remainSize[0] -= 6;
			return new Reminder(method, minutes);
		}

		/**
		 * Returns null for an empty rule or for any exception thrown while parsing.
		 */
		public EventRecurrence parseRecurrenceRule(String rrule) {
			EventRecurrence recur = null;
			if (!TextUtils.isEmpty(rrule)) {
				try {
					recur = new EventRecurrence();
					recur.parse(rrule);
				} catch (Exception e) {
					recur = null;
				}
			}

			return recur;
		}

		/**
		 * Custom detection runs first, so only the preset shapes reach the frequency switch; null
		 * or an unlisted frequency gives RECR_NONE.
		 */
		public static int getRecurrenceType(EventRecurrence recur) {
			int recurrenceType;
			if (recur == null)
				recurrenceType = RECR_NONE;
			else if (isCustomRecurrence(recur)) {
				recurrenceType = RECR_CUSTOM;
			} else {
				switch (recur.freq) {
				case EventRecurrence.DAILY:
					recurrenceType = RECR_DAILY;
					break;
				case EventRecurrence.WEEKLY:
					recurrenceType = recur.repeatsOnEveryWeekDay() ? RECR_EVERY_WEEKDAY
							: RECR_WEEKLY_ON_DAY;
					break;
				case EventRecurrence.MONTHLY:
					recurrenceType = recur.repeatsMonthlyOnDayCount() ? RECR_MONTHLY_ON_DAY_COUNT
							: RECR_MONTHLY_ON_DAY;
					break;
				case EventRecurrence.YEARLY:
					recurrenceType = RECR_YEARLY;
					break;
				default:
					recurrenceType = RECR_NONE;
					break;
				}
			}
			return recurrenceType;
		}

		public static boolean isCustomRecurrence(EventRecurrence recur) {
			boolean isCustom = false;
			// Any UNTIL, COUNT or nonzero interval makes a rule custom; otherwise only the shapes
			// RECR_* can express (daily or yearly without days, every weekday, a single weekday, nth
			// weekday, a single month day) are not.
			if (recur.until != null || recur.interval != 0 || recur.count != 0)
				isCustom = true;
			else if (recur.freq == 0)
				isCustom = false;
			else {
				// Frequencies not listed below, such as hourly, stay custom.
				isCustom = true;
				switch (recur.freq) {
				case EventRecurrence.DAILY:
					isCustom = recur.bydayCount != 0 || recur.bymonthdayCount != 0;
					break;
				// Weekly is preset only for every weekday or exactly one BYDAY day; zero or
				// several other days are custom.
				case EventRecurrence.WEEKLY:
					if (recur.repeatsOnEveryWeekDay())
						isCustom = false;
					else if (recur.bydayCount == 1)
						isCustom = false;
					break;
				case EventRecurrence.MONTHLY:
					if (recur.repeatsMonthlyOnDayCount())
						isCustom = false;
					else if (recur.bydayCount == 0 && recur.bymonthdayCount == 1)
						isCustom = false;
					break;
				case EventRecurrence.YEARLY:
					isCustom = recur.bydayCount != 0 || recur.bymonthdayCount != 0;
					break;
				}
			}
			return isCustom;
		}

		/**
		 * RFC 2445 durations: [+|-]P, then number and unit pairs, W weeks, D days, H hours, M
		 * minutes, S seconds, with the T before the time part skipped. "P3600S" and "PT1H" give
		 * 3,600,000 ms, "P1D" 86,400,000 ms, "PT30M" and "P30M" 1,800,000 ms; anything else gives 0.
		 */
		public static long parseRfc2445Duration(String sDuration) {
			if (!TextUtils.isEmpty(sDuration)) {
				int nLen = sDuration.length();
				// A leading sign is skipped here and applied to the total only at the end, so
				// "-PT15M" gives -900,000.
				int nPos = (sDuration.charAt(0) == '-' || sDuration.charAt(0) == '+') ? 1 : 0;
				if (nPos >= nLen || sDuration.charAt(nPos) != 'P')
					return 0;
				final long[] unitMillis = { 1000L, 60000L, 3600000L, 86400000L, 604800000L };
				// nNum is -1 while no digits are pending, which lets T appear only between pairs
				// and rejects a unit with no number.
				long nTotal = 0, nNum = -1;
				for (nPos++; nPos < nLen; nPos++) {
					char c = sDuration.charAt(nPos);
					// M always means minutes; months are not supported. In "PT1H30M", H adds
					// 3,600,000 and M adds 1,800,000, for 5,400,000.
					int nUnit = "SMHDW".indexOf(c);
					if (c >= '0' && c <= '9')
						nNum = (nNum < 0 ? 0 : nNum * 10) + (c - '0');
					else if (c == 'T' && nNum < 0)
						continue;
					else if (nUnit < 0 || nNum < 0)
						return 0;
					else {
						nTotal += nNum * unitMillis[nUnit];
						nNum = -1;
					}
				}
				// Trailing digits with no unit, as in "P1D2", leave nNum pending and the method
				// falls through to 0.
				if (nNum < 0)
					return sDuration.charAt(0) == '-' ? -nTotal : nTotal;
			}

			return 0;
		}
	}
}
