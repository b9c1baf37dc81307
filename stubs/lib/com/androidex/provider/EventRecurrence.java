/*
 * Stand-in for com.androidex.provider.EventRecurrence, outside code that cannot be had: an RFC 2445
 * RRULE split into the parts the calendar code reads and sets. ical4j's Recur does the parsing and
 * writes the rule back, so parts without a field here (BYMONTH, BYSETPOS, ...) are kept as given.
 */
package com.androidex.provider;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TemporalAdapter;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.transform.recurrence.Frequency;

import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;

public class EventRecurrence {

	/** freq is 0 when unset, else ical4j's Frequency ordinal + 1 (SECONDLY 1 .. YEARLY 7). */
	public static final int DAILY = 4;
	public static final int WEEKLY = 5;
	public static final int MONTHLY = 6;
	public static final int YEARLY = 7;

	/** One bit per day, Sunday first; 0 means no day (e.g. no WKST). */
	public static final int SU = 0x01;
	public static final int MO = 0x02;
	public static final int TU = 0x04;
	public static final int WE = 0x08;
	public static final int TH = 0x10;
	public static final int FR = 0x20;
	public static final int SA = 0x40;

	public static class InvalidFormatException extends RuntimeException {
		public InvalidFormatException(String s) {
			super(s);
		}
	}

	public int freq;
	/** UNTIL as written in the rule ("20240110" or "20240110T000000Z"), null when absent */
	public String until;
	/** 0 when absent */
	public int count;
	/** 0 when absent */
	public int interval;
	public int wkst;
	public int[] byday;
	/** the ordinal before each BYDAY day (-1 for "-1FR"), 0 for none */
	public int[] bydayNum;
	public int bydayCount;
	public int[] bymonthday;
	public int bymonthdayCount;

	private Recur<Temporal> mRecur;

	public void parse(String recur) {
		Recur<Temporal> r;
		try {
			r = new Recur<Temporal>(recur);
		} catch (RuntimeException e) {
			throw new InvalidFormatException(e.getMessage());
		}
		mRecur = r;
		freq = r.getFrequency().ordinal() + 1;
		until = r.getUntil() != null ? new TemporalAdapter<Temporal>(r.getUntil()).toString() : null;
		count = Math.max(r.getCount(), 0);
		interval = Math.max(r.getInterval(), 0);
		wkst = r.getWeekStartDay() != null ? day2Day(r.getWeekStartDay()) : 0;
		List<WeekDay> days = r.getDayList();
		bydayCount = days.size();
		byday = new int[bydayCount];
		bydayNum = new int[bydayCount];
		for (int i = 0; i < bydayCount; i++) {
			byday[i] = day2Day(days.get(i));
			bydayNum[i] = days.get(i).getOffset();
		}
		List<Integer> monthDays = r.getMonthDayList();
		bymonthdayCount = monthDays.size();
		bymonthday = new int[bymonthdayCount];
		for (int i = 0; i < bymonthdayCount; i++)
			bymonthday[i] = monthDays.get(i);
	}

	/** The RRULE from the fields, with the other parts of the parsed rule kept. */
	@Override
	public String toString() {
		Recur.Builder<Temporal> b = mRecur != null ? new Recur.Builder<Temporal>(mRecur) : new Recur.Builder<Temporal>();
		b.frequency(Frequency.values()[freq - 1]);
		b.until(until != null ? TemporalAdapter.<Temporal>parse(until).getTemporal() : null);
		b.count(count > 0 ? count : null);
		b.interval(interval > 0 ? interval : null);
		b.weekStartDay(wkst != 0 ? WeekDay.getDay(Integer.numberOfTrailingZeros(wkst) + 1) : null);
		List<WeekDay> days = new ArrayList<WeekDay>();
		for (int i = 0; i < bydayCount; i++)
			days.add(new WeekDay(WeekDay.getDay(Integer.numberOfTrailingZeros(byday[i]) + 1), bydayNum[i]));
		b.dayList(days);
		List<Integer> monthDays = new ArrayList<Integer>();
		for (int i = 0; i < bymonthdayCount; i++)
			monthDays.add(bymonthday[i]);
		b.monthDayList(monthDays);
		return b.build().toString();
	}

	/** Monday to Friday, each once and without an ordinal */
	public boolean repeatsOnEveryWeekDay() {
		int days = 0;
		for (int i = 0; i < bydayCount; i++) {
			if (bydayNum[i] != 0)
				return false;
			days |= byday[i];
		}
		return bydayCount == 5 && days == (MO | TU | WE | TH | FR);
	}

	/** monthly on one BYDAY (e.g. "2TU"), without BYMONTHDAY */
	public boolean repeatsMonthlyOnDayCount() {
		return freq == MONTHLY && bydayCount == 1 && bymonthdayCount == 0;
	}

	/** android.text.format.Time's weekDay (0 Sunday .. 6 Saturday) to a day constant */
	public static int timeDay2Day(int day) {
		return 1 << day;
	}

	/** java.util.Calendar's day (SUNDAY 1 .. SATURDAY 7) to a day constant */
	public static int calendarDay2Day(int day) {
		return 1 << (day - 1);
	}

	private static int day2Day(WeekDay day) {
		return 1 << day.getDay().ordinal();
	}
}
