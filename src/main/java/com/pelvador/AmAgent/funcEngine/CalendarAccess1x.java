/*
 * Reads and writes calendar accounts, calendars, events and reminders through the content provider
 * tables named by Calendar1x, converting rows to and from Pim and CalendarModel objects. Reads go
 * through openEventCursor and then getEvent(Cursor), which builds an event, moves all-day times
 * into the device zone and loads its reminders. Writes go from addEvent or updateEvent to
 * saveEvent, which builds the row with getContentValues, inserts or updates it, then rewrites the
 * reminders. The base clause mEventsWhereInit is shared by the event queries, and the inherited
 * mEventFilter narrows openEventCursor.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.androidex.provider.Calendar1x;
import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class CalendarAccess1x extends CalendarAccess {
	
	/**
	 * Epoch-millisecond threshold: getEvent rejects a row whose start and end are both below it
	 * and whose title begins with "Fake event".
	 */
	protected static final long FAKE_DTTIME_MILLIS = 946684800000L;
	/**
	 * Column order must match COLIDX_ACCOUNT_NAME, which reads position 1.
	 */
	private static final String[] ACCOUNT_PROJECT = new String[] {
		"_id",// 0
		"_sync_account", // 1
	};
	
	private static final int COLIDX_ACCOUNT_NAME = 1;
	
	/**
	 * The COLIDX_CAL_* indexes below follow this order, so reordering or inserting a column breaks
	 * every getter in queryCalendars.
	 */
	private static final String[] CAL_PROJECTION = new String[] {
		"_id",// 0
		"displayName",// 1
		"access_level",// 2
		"location", // 3
		"timezone", //4
		"selected", //5
		"sync_events", //6
		"_sync_account", // 7
	};
	
	private static final int COLIDX_CAL_ID 		 		= 0;
	private static final int COLIDX_CAL_DISPLAY_NAME 	= 1;
	private static final int COLIDX_CAL_ACCESS_LEVEL	= 2;
	private static final int COLIDX_CAL_LOCATION		= 3;
	private static final int COLIDX_CAL_TIMEZONE		= 4;
	private static final int COLIDX_CAL_SELECTED		= 5;
	private static final int COLIDX_CAL_SYNC_EVENTS		= 6;
	private static final int COLIDX_CAL_SYNC_ACCOUNT	= 7;
	
	
	/**
	 * The COLIDX_EVENTS_* indexes follow this order; getEvent(Cursor) expects any cursor it gets
	 * to use this projection.
	 */
	private static final String[] EVENTS_PROJECTION = new String[] {
		"_id",				// 0
		"calendar_id",		// 1
		"dtstart",			// 2
		"dtend",			// 3
		"allDay",			// 4
		"hasAlarm",			// 5
		"duration",			// 6
		"rrule",			// 7
		"title",			// 8
		"description",		// 9
		"eventLocation",	// 10
		"visibility",		// 11
		"timezone",			// 12
	};
	
	private static final int COLIDX_EVENTS_ID			= 0;
	private static final int COLIDX_EVENTS_CALENDAR_ID	= 1;
	private static final int COLIDX_EVENTS_DTSTART		= 2;
	private static final int COLIDX_EVENTS_DTEND		= 3;
	private static final int COLIDX_EVENTS_ALL_DAY		= 4;
	private static final int COLIDX_EVENTS_HAS_ALARM	= 5;
	private static final int COLIDX_EVENTS_DURATION		= 6;
	private static final int COLIDX_EVENTS_RRULE		= 7;
	private static final int COLIDX_EVENTS_TITLE		= 8;
	private static final int COLIDX_EVENTS_DESCRIPTION	= 9;
	private static final int COLIDX_EVENTS_EVENT_LOCATION = 10;
	private static final int COLIDX_EVENTS_VISIBILITY	= 11;
	private static final int COLIDX_EVENTS_TIMEZONE		= 12;
	
	/**
	 * Only method and minutes are read; the id column is selected but not indexed.
	 */
	private static final String[] REMINDERS_PROJECTION = new String[] {
		"_id",	//0
		"method",
		"minutes",
	};
	
	private static final int COLIDX_REMINDERS_METHOD	= 1;
	private static final int COLIDX_REMINDERS_MINUTES	= 2;
	
	/**
	 * The event id is formatted in as a number with %d, and only rows with method 0 or 1 are
	 * loaded.
	 */
	private static final String REMINDERS_WHERE = "event_id=%d AND (method=1 OR method=0)";
				
	
	/**
	 * Not set in this class, so it starts null; when null the event queries add no base condition.
	 */
	protected String mEventsWhereInit; // for query only.
	protected Uri mEventsUri;
	protected Uri mRemindersUri;
	/**
	 * Substituted for any reminder row whose minutes value is -1.
	 */
	protected int mDefaultReminderMinutes;
	
	/**
	 * Points the event and reminder URIs at the Calendar1x tables and sets a default reminder of
	 * 10 minutes.
	 */
	public CalendarAccess1x(Context ctx, Handler ah) {
		super(ctx, ah);
		
		mCOLNAME_ACCOUNTNAME = "_sync_account";
		mEventsUri	   = Calendar1x.Events.CONTENT_URI;
		mRemindersUri  = Calendar1x.Reminders.CONTENT_URI;
    	mDefaultReminderMinutes = 10;
	}
	
	/**
	 * Does nothing for this provider.
	 */
	@Override
	public void requestCalendarMetafeedSync() {
	}
	
	@Override
	protected void queryAccounts(List<Pim.Account> accFoundList) {
		
		accFoundList.clear();
		Cursor calsCursor = null;
		
		try {
			calsCursor = Calendar1x.Calendars.query(mContext.getContentResolver(), ACCOUNT_PROJECT, null, null);
			while (calsCursor.moveToNext()) {
	            String sAccName = calsCursor.getString(COLIDX_ACCOUNT_NAME);
	            if (TextUtils.isEmpty(sAccName)) {
	            	continue;
	            }
	            
	            Pim.Account account = new Pim.Account(sAccName, "com.google");
	            accFoundList.add(account);
			}
		} catch (Exception e) {
		} finally {
			if (calsCursor != null) calsCursor.close();
		}
		return;
	}
	
	@Override
	public void queryCalendars(HashMap<Long, Pim.Calendar> calendars) {

		calendars.clear ();
		ContentResolver cr = mContext.getContentResolver();
		
		Uri calendarUri = getQueryUriWithAccount(Calendar1x.Calendars.CONTENT_URI);
		
		Cursor calsCursor = null;
		
		try {
			calsCursor = cr.query(calendarUri, CAL_PROJECTION, null, null, null);
			while (calsCursor.moveToNext()) {

				long id = calsCursor.getLong (COLIDX_CAL_ID);
				String sDisplayName  = calsCursor.getString(COLIDX_CAL_DISPLAY_NAME);
				boolean bSelected	 = calsCursor.getInt(COLIDX_CAL_SELECTED) != 0;
				boolean bSyncEvents  = calsCursor.getInt(COLIDX_CAL_SYNC_EVENTS) != 0;
				int nAccessLevel 	 = calsCursor.getInt (COLIDX_CAL_ACCESS_LEVEL);
				String sLocation 	 = calsCursor.getString(COLIDX_CAL_LOCATION);
				String sTimeZone 	 = calsCursor.getString(COLIDX_CAL_TIMEZONE);
				
				String  sAccountName = null;
				// A null account column stays null when passed to lookupAccount.
				if (!calsCursor.isNull(COLIDX_CAL_SYNC_ACCOUNT)) {
					sAccountName = calsCursor.getString(COLIDX_CAL_SYNC_ACCOUNT);
				}
				
				Pim.Calendar cal = new Pim.Calendar(id, sDisplayName, sLocation, sTimeZone, nAccessLevel);
				if (bSelected) cal.addFlags(1);
				if (bSyncEvents) cal.addFlags(2);
				
				cal.setAccount(lookupAccount(sAccountName, "com.google", true));
				
				calendars.put(id, cal);
			}
		} catch (Exception e) {
			calendars.clear();
		} finally {
			if (calsCursor != null) calsCursor.close();
		}
		return;
	}
	
	@Override
	protected Cursor openEventCursor(boolean bApplyTimeRange) throws AgentException {
				
		// Clauses are joined with AND, for example a null base, calendar 3 and start 1000 give
		// "calendar_id=3 AND dtstart>=1000 AND dtstart<=?" with the end as the argument. Rows always
		// come back sorted by dtstart.
		String sWhere = mEventsWhereInit;
		String[] sWhereArgs = null;
		
		// With no filter the query uses the base clause alone, which is null here and so returns
		// every event.
		if (mEventFilter != null) {
			StringBuilder sb = new StringBuilder();
			if (mEventsWhereInit != null) {
				sb.append(mEventsWhereInit);
			}
			if (mEventFilter.hasCalendarCondition()) {
				if (sb.length() > 0) sb.append(" AND ");
				sb.append("calendar_id").append("=").append(mEventFilter.mCalendarId); 
			}
			if (bApplyTimeRange) {
				if (sb.length() > 0) sb.append(" AND ");
				sb.append("dtstart").append(">=").append(mEventFilter.mStartTime);
				sb.append(" AND dtstart<=?");
				sWhereArgs = new String[] { Long.toString(mEventFilter.mEndTime) };
			}
			sWhere = sb.toString();
		}
		
		ContentResolver cr = mContext.getContentResolver();
		return cr.query(mEventsUri, EVENTS_PROJECTION, sWhere, sWhereArgs, "dtstart");
	}
	
	@Override
	public CalendarModel.Event createEventFromStream(DataInputStreamX is, int dataLen, boolean bHasId) throws IOException, AgentException {
		CalendarModel.Event event = new CalendarModel.Event();
		long id = 0;
		if (bHasId) {
			id = is.readUnsignedInt();
			dataLen -= 4;
		}
		if (!event.decodeFrom(is, dataLen)) return null;
		// decodeFrom resets the event, so the leading id is set after it.
		if (bHasId) event.mId = id;
		return event;
	}
	
	@Override
	protected CalendarModel.Event getEvent(Cursor cursor) throws AgentException {
		
		CalendarModel.Event event = null;
		Cursor reminderCursor = null;
		
		try {
			long dtStart = cursor.getLong(COLIDX_EVENTS_DTSTART);
			long dtEnd	 = cursor.getLong(COLIDX_EVENTS_DTEND);
			String sTitle = cursor.getString(COLIDX_EVENTS_TITLE);
			// Both times must be below the threshold and the title must have the prefix; such a
			// row raises code 8 instead of returning an event.
			if ((dtStart < FAKE_DTTIME_MILLIS && dtEnd < FAKE_DTTIME_MILLIS) && sTitle != null && sTitle.startsWith("Fake event")) {
				throw new AgentException(8);
			}
			
			event = new CalendarModel.Event();

			event.mId = cursor.getLong(COLIDX_EVENTS_ID);
			event.mCalendarId = cursor.getLong(COLIDX_EVENTS_CALENDAR_ID);
			event.mIsAllDay = cursor.getInt(COLIDX_EVENTS_ALL_DAY) != 0;
			event.mHasAlarm = cursor.getInt(COLIDX_EVENTS_HAS_ALARM) != 0;
			event.mVisibility = cursor.getInt(COLIDX_EVENTS_VISIBILITY);
			event.mStartTime = dtStart;
			event.mEndTime = dtEnd;
			String sRrule = cursor.getString(COLIDX_EVENTS_RRULE);
			String sDuration = cursor.getString(COLIDX_EVENTS_DURATION);
			event.setRecurrence(sRrule, sDuration);
			event.mTitle = sTitle;
			event.mLocation = cursor.getString(COLIDX_EVENTS_EVENT_LOCATION);
			event.mDescription = cursor.getString(COLIDX_EVENTS_DESCRIPTION);
			event.mTimeZone = cursor.getString(COLIDX_EVENTS_TIMEZONE);

            // All-day times stored in a zone other than GMT or UTC are re-read in the device zone,
            // and the event zone is replaced with it.
            if (event.mIsAllDay) {
            	String eventTz = event.mTimeZone;
            	if (!"GMT".equals(eventTz) && !"UTC".equals(eventTz)) {
            		String adjustTz = Time.getCurrentTimezone();
            		event.mTimeZone = adjustTz;
            		event.mStartTime = adjustAllDayTime(event.mStartTime, adjustTz);
            		event.mEndTime = adjustAllDayTime(event.mEndTime, adjustTz);
            	}
			}
            
            if (event.mHasAlarm) {
            	ContentResolver cr = mContext.getContentResolver();
                String where = String.format(REMINDERS_WHERE, event.mId);
                reminderCursor = cr.query(mRemindersUri, REMINDERS_PROJECTION, where, null, null);

                int method;
                int minutes;
                while (reminderCursor.moveToNext()) {
                    method = reminderCursor.getInt(COLIDX_REMINDERS_METHOD);
                    minutes = reminderCursor.getInt(COLIDX_REMINDERS_MINUTES);
                    // A stored -1 means the default, so it becomes mDefaultReminderMinutes, which
                    // is 10.
                    if (minutes == -1) {
                    	minutes = mDefaultReminderMinutes;
                    }
        			event.addReminder(method, minutes);
                }
            }
		} catch (Exception e) {
			if (e instanceof AgentException) {
				throw (AgentException) e;
			}
			throw new AgentException(12);
		} finally {
			if (reminderCursor != null) reminderCursor.close();
		}
		
		return event;
	}
	
	@Override
	protected long adjustAllDayTime(long mills, String timeZone) {
		
		Time tmpTime = new Time();
		String sysTimeZone = tmpTime.timezone;
    	tmpTime.timezone = "UTC";
		tmpTime.set(mills);
    	tmpTime.timezone = sysTimeZone;
    	
		return tmpTime.normalize(true);
	}
	
	@Override
	public CalendarModel.Event getEvent(long eventId) throws AgentException {
		
		Uri eventUri = ContentUris.withAppendedId(mEventsUri, eventId);
		
		Cursor cursor = null;
		ContentResolver cr = mContext.getContentResolver();
		
		try {
			cursor = cr.query(eventUri, EVENTS_PROJECTION, null, null, null);
			if (!cursor.moveToNext()) throw new AgentException(7);
			return getEvent(cursor);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	@Override
	public boolean isEventExist(long eventId) {
		
		Uri eventUri = ContentUris.withAppendedId(mEventsUri, eventId);
		
		Cursor cursor = null;
		ContentResolver cr = mContext.getContentResolver();
		
		try {
			cursor = cr.query(eventUri, Utils.DB_BASEID, mEventsWhereInit, null, null);
			if (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return false;
	}   
	
	@Override
	public boolean deleteEvent(long eventId) {
		
		Uri eventUri = ContentUris.withAppendedId(mEventsUri, eventId);
		
		boolean deleted = false;
		
		try {
			deleted = mContext.getContentResolver().delete(eventUri, null, null) > 0;
		} catch (Exception e) {
		}
		
		return deleted;
	}
	
	@Override
	public long addEvent(CalendarModel.Event event) throws AgentException {

		return saveEvent(event, true);
	}
	
	@Override
	public long updateEvent(CalendarModel.Event event) throws AgentException {
		return saveEvent(event, false);
	}
	
	
	@Override
	protected ContentValues getContentValues(CalendarModel.Event event, boolean bForInsert) {
		
		ContentValues values = new ContentValues();
		String sTimezone;
		
		// This rewrites event.mStartTime and mEndTime in place. The start is cut to its local day
		// and stored as UTC midnight. The end is cut and moved one day on unless it is a midnight
		// already, so a local end on day 5 at 10:00 or on day 6 at 0:00 becomes UTC midnight of day 6.
		if (event.mIsAllDay) {
			Time tmpStartTime = new Time();
			String timezone = tmpStartTime.timezone;
			tmpStartTime.set(event.mStartTime);
			tmpStartTime.normalize(true);
			tmpStartTime.hour = 0;
			tmpStartTime.minute = 0;
			tmpStartTime.second = 0;
			tmpStartTime.timezone = "UTC";
			event.mStartTime = tmpStartTime.normalize(true);
						
			Time tmpEndTime = new Time();
			tmpEndTime.set(event.mEndTime);
			tmpEndTime.normalize(true);
			boolean bPastMidnight = tmpEndTime.hour != 0 || tmpEndTime.minute != 0 || tmpEndTime.second != 0;
			tmpEndTime.hour = 0;
			tmpEndTime.minute = 0;
			tmpEndTime.second = 0;
			if (bPastMidnight) tmpEndTime.monthDay++;
			tmpEndTime.timezone = "UTC";
			event.mEndTime = tmpEndTime.normalize(true);
			sTimezone = "UTC";
		} else {
			// Timed events are stored with the device default zone ID, not the event's own zone.
			sTimezone = TimeZone.getDefault().getID();
		}
		
		// The calendar is set on insert, or on update when the event has no calendar id; if
		// lookupCalendar returns null the column is omitted.
		if (bForInsert || event.mCalendarId == 0) {
			Pim.Calendar calendar = lookupCalendar(event.mCalendarId, true);
			if (calendar != null) {
				values.put("calendar_id", calendar.mId);
			}
		}
		
		values.put("eventTimezone", sTimezone);
		values.put("allDay", event.mIsAllDay ? 1 : 0);
		values.put("hasAlarm", event.mHasAlarm ? 1 : 0);
		
		values.put("dtstart", event.mStartTime);

		// A type of RECR_NONE stores dtend. A recurring type with a rule stores rrule and
		// duration. A recurring type with no rule falls back to dtend.
		if (event.mRecrType == CalendarModel.Event.RECR_NONE) {
			values.put("dtend", event.mEndTime);
		} else if (!TextUtils.isEmpty(event.mRecrRule)) {
			// Recurring events should expect a
			// Duration instead of DTEND
			String sDuration;
			if (event.mIsAllDay) {
				// All-day durations round up to whole days: a span of 86,400,001 ms gives 2 days,
				// "P2D". A timed span of 90 minutes gives "P5400S".
				long days = (event.mEndTime - event.mStartTime
						+ 86400000L - 1)
						/ 86400000L;
				sDuration = "P" + days + "D";
			} else {
				long seconds = (event.mEndTime - event.mStartTime)
						/ 1000L;
				sDuration = "P" + seconds + "S";
			}
			values.put("rrule", event.mRecrRule);
			values.put("duration", sDuration);
		} else {
			// For non-recurring events, we must provide a end date
			values.put("dtend", event.mEndTime);
		}
		
		values.put("title", event.mTitle);
		values.put("description", event.mDescription);
		values.put("eventLocation", event.mLocation);
		values.put("visibility", event.mVisibility);

		// Every saved row gets fixed status 1 and transparency 0.
		values.put("eventStatus", 1);
		values.put("transparency", 0);

		return values;
	}
	
	/**
	 * Values are built first, so all-day times are already rewritten into the event before any
	 * provider call. On success the event id is set from the row URI and reminders are replaced.
	 * Any non-AgentException failure becomes code 12.
	 */
	protected long saveEvent(CalendarModel.Event event, boolean bInsert) throws AgentException {

		boolean bUpdated;
		Uri eventUri = null;
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = getContentValues(event, bInsert);
		
		try {
			if (!bInsert) {
				eventUri = ContentUris.withAppendedId(mEventsUri, event.mId);
				// Turning a recurring row into a single event is done by delete and insert, so the
				// event gets a new id rather than keeping the old one.
				if (isRecurrenceEvent(event.mId) && event.mRecrRule == null) {					
					// if previous event is a recurrence event and new event is a normal
					// then delete previous event and insert a new one
					cr.delete(eventUri, null, null);
					bInsert = true;
					eventUri = null;
					// re-inserted in the calendar an insert would use
					Pim.Calendar calendar = lookupCalendar(event.mCalendarId, true);
					if (calendar != null) {
						values.put("calendar_id", calendar.mId);
					}
				}
			}

			bUpdated = false;
			if (bInsert) {
				eventUri = cr.insert(mEventsUri, values);
				if (eventUri != null) {
					bUpdated = true;
				}
			} else {
				if (cr.update(eventUri, values, null, null) > 0) {
					bUpdated = true;
				}
			}
			
			if (!bUpdated) {
				throw new AgentException(12);
			}
			
			// On update the URI was built from event.mId, so the id is unchanged; on insert it
			// comes from the URI the provider returned.
			event.mId = ContentUris.parseId(eventUri);
			saveReminders(event);
		} 
		catch (Exception e) {
			throw e instanceof AgentException ? (AgentException)e : new AgentException(12);
		}
		
		return event.mId;
	}
	
	/**
	 * True when the stored rrule of that event is non-empty.
	 */
	protected boolean isRecurrenceEvent(long eventId) {
		final String[] PROJECTION = new String[] { "_id", "rrule" };
		Uri uri = ContentUris.withAppendedId(mEventsUri, eventId);
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, PROJECTION, null, null, null);
			c.moveToFirst();
			if (TextUtils.isEmpty(c.getString(1))) {				
				return false;
			}
			return true;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Deletes all reminders for the event first, then inserts one row per reminder only if
	 * mHasAlarm is set, so clearing the alarm removes every stored reminder. The one ContentValues
	 * is cleared before each row.
	 */
	private void saveReminders(CalendarModel.Event event) {
		
		String sWhere = "event_id=?";
		String[] sWhereArgs = new String[] { Long.toString(event.mId) };
		
		ContentResolver cr = mContext.getContentResolver();
		cr.delete(Calendar1x.Reminders.CONTENT_URI, sWhere, sWhereArgs);
		
		if (event.mHasAlarm) {
			ContentValues values = new ContentValues();
			
			for (CalendarModel.Reminder reminder : event.mReminders) {
				values.clear();
				values.put("minutes", reminder.mMinutes);
				values.put("method", reminder.mMethod);
				values.put("event_id", event.mId);
				
				cr.insert(Calendar1x.Reminders.CONTENT_URI, values);
			}
		}
	}
}
