/*
 * Reads accounts and calendars from the older calendar provider layout exposed through Calendar2x,
 * and writes events and their reminders back to it. The constructor points the inherited column
 * names, event and reminder URIs and base event filter at that layout, so inherited queries run
 * against it. Accounts come from calendars grouped by sync account, and calendars are loaded into
 * a map keyed by id with flag bits. Each event save is one content-provider batch that writes the
 * event and replaces its reminders together.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.androidex.provider.Calendar2x;
import com.pelvador.AmAgent.AgentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarAccess2x extends CalendarAccess1x {

	/**
	 * Only the account name (index 1) and type (index 2) are read from this projection, and the
	 * _id column is never read.
	 */
	private static final String[] ACCOUNT_PROJECT
			= new String[] { "_id", "_sync_account", "_sync_account_type" };
	private static final int COLIDX_ACCOUNT_NAME = 1;
	private static final int COLIDX_ACCOUNT_TYPE = 2;

	/**
	 * Column 10 is a computed SQL expression that is non-zero when the calendar's sync account
	 * equals its owner account.
	 */
	private static final String[] CAL_PROJECTION = new String[] { "_id", // 0
			"displayName", // 1
			"access_level", // 2
			"location", // 3
			"timezone", // 4
			"selected", // 5
			"sync_events", // 6
			"_sync_account", // 7
			"_sync_account_type", // 8
			"ownerAccount", // 9
			"(_sync_account=ownerAccount) AS \"primary\"", }; // 10
	private static final int COLIDX_CAL_ID = 0;
	private static final int COLIDX_CAL_DISPLAY_NAME = 1;
	private static final int COLIDX_CAL_ACCESS_LEVEL = 2;
	private static final int COLIDX_CAL_LOCATION = 3;
	private static final int COLIDX_CAL_TIMEZONE = 4;
	private static final int COLIDX_CAL_SELECTED = 5;
	private static final int COLIDX_CAL_SYNC_EVENTS = 6;
	private static final int COLIDX_CAL_SYNC_ACCOUNT = 7;
	private static final int COLIDX_CAL_SYNC_ACCOUNT_TYPE = 8;
	private static final int COLIDX_CAL_IS_PRIMARY = 10;

	private static final String IS_PRIMARY = "\"primary\"";
	/**
	 * Sorting on the computed column puts calendars whose sync account equals their owner account
	 * before the rest.
	 */
	private static final String CALENDARS_ORDERBY = "\"primary\" DESC";

	public CalendarAccess2x(final Context context, final Handler handler) {
		super(context, handler);
		mCOLNAME_ACCOUNTNAME = "_sync_account";
		mCOLNAME_ACCOUNTTYPE = "_sync_account_type";

		mEventsUri = Calendar2x.Events.CONTENT_URI;
		mRemindersUri = Calendar2x.Reminders.CONTENT_URI;
		// The inherited event queries start from this filter, so rows with a non-zero deleted
		// column are left out.
		mEventsWhereInit = "deleted=0";
	}

	/** calendar (2.x) meta-feed sync request */
	@Override
	public void requestCalendarMetafeedSync() {
		final Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		// Both flags mark this as a user-started sync of the calendar list only.
		extras.putBoolean("metafeedonly", true);
		ContentResolver.requestSync(null /* all accounts */,
				Calendar2x.Calendars.CONTENT_URI.getAuthority(), extras);
	}

	@Override
	protected void queryAccounts(final List<Pim.Account> accounts) {
		accounts.clear();
		// The selection text closes the provider's own parenthesis, so the SQL becomes roughly
		// "(1) GROUP BY (_sync_account)" and returns one row per sync account.
		final String sWhere = "1"
				+ ") GROUP BY (" + // XXX undocumented GROUP BY usage
				"_sync_account";
		Cursor c = null;
		try {
			c = Calendar2x.Calendars.query(mContext.getContentResolver(), ACCOUNT_PROJECT,
					sWhere, "_sync_account");
			// Rows with an empty account name are skipped, and an exception leaves in the list
			// whatever accounts were added before it.
			while (c.moveToNext()) {
				final String sAccName = c.getString(COLIDX_ACCOUNT_NAME);
				final String sAccType = c.getString(COLIDX_ACCOUNT_TYPE);

				if (!TextUtils.isEmpty(sAccName)) {
					final Pim.Account account = new Pim.Account(sAccName, sAccType);
					accounts.add(account);
				}
			}
		} catch (final Exception e) {
			// ignored
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** query for all sync-able calendars */
	@Override
	public void queryCalendars(final HashMap<Long, Pim.Calendar> calendars) {
		// Any exception below, including a null cursor, clears the map again, so callers get
		// either every row or nothing.
		calendars.clear();

		final ContentResolver resolver = mContext.getContentResolver();
		final Uri uri = getQueryUriWithAccount(Calendar2x.Calendars.CONTENT_URI);
		Cursor c = null;
		try {
			c = resolver.query(uri, CAL_PROJECTION, null, null, CALENDARS_ORDERBY);
			while (c.moveToNext()) {
				final long id = c.getLong(COLIDX_CAL_ID);
				final String sName = c.getString(COLIDX_CAL_DISPLAY_NAME);

				final boolean bSelected = (c.getInt(COLIDX_CAL_SELECTED) != 0);
				final boolean bSync = (c.getInt(COLIDX_CAL_SYNC_EVENTS) != 0);
				// non-zero when the calendar belongs to its sync account: "(_sync_account=ownerAccount)"
				final int isPrimary = (c.getInt(COLIDX_CAL_IS_PRIMARY) != 0) ? 1 : 0;

				final int nAccess = c.getInt(COLIDX_CAL_ACCESS_LEVEL);
				final String sLocation = c.getString(COLIDX_CAL_LOCATION);
				final String sTimeZone = c.getString(COLIDX_CAL_TIMEZONE);

				String sAccName = null;
				String sAccType = null;
				// The account type is read only when a sync account name is present, and both stay
				// null otherwise.
				if (!c.isNull(COLIDX_CAL_SYNC_ACCOUNT)) {
					sAccName = c.getString(COLIDX_CAL_SYNC_ACCOUNT);
					sAccType = c.getString(COLIDX_CAL_SYNC_ACCOUNT_TYPE);
				}

				final Pim.Calendar cal = new Pim.Calendar(id, sName, sLocation, sTimeZone, nAccess);
				// A selected, non-syncing calendar that is not primary gets flags 1 and 4, while a
				// primary one never gets flag 4.
				if (bSelected) {
					cal.addFlags(1);
				}
				if (bSync) {
					cal.addFlags(2);
				}
				if (isPrimary == 0) {
					cal.addFlags(4);
				}

				cal.setAccount(lookupAccount(sAccName, sAccType, true));
				// The map is keyed by id, so a repeated id keeps only the later row.
				calendars.put(id, cal);
			}
		} catch (final Exception e) {
			calendars.clear();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected long adjustAllDayTime(final long mills, final String timeZone) {
		/* All-day times are stored in UTC: take the UTC wall-clock time and
		 * re-interpret it in the event's time zone (or the system one). */
		final Time tmpTime = new Time();
		// A new Time starts in the device zone, which is saved here before the zone is switched to
		// UTC.
		final String sysTimeZone = tmpTime.timezone;
		tmpTime.timezone = Time.TIMEZONE_UTC;
		tmpTime.set(mills);
		// Example: UTC midnight of a date read as 00:00 and then re-zoned to a zone five hours
		// behind UTC normalizes to local midnight of the same date, five hours later in millis.
		tmpTime.timezone = TextUtils.isEmpty(timeZone) ? sysTimeZone : timeZone;
		return tmpTime.normalize(true);
	}

	/** insert or update an event */
	@Override
	protected long saveEvent(final CalendarModel.Event event, boolean bInsert) throws AgentException {
		final ContentValues values = getContentValues(event, bInsert);

		final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		try {
			// This holds the position in the batch of the operation that inserts or updates the
			// event, so back-references and the result lookup can find it.
			int eventIdIndex = -1;
			if (bInsert) {
				eventIdIndex = ops.size();
				ops.add(ContentProviderOperation.newInsert(Calendar2x.Events.CONTENT_URI)
						.withValues(values)
						.build());
			} else {
				final Uri eventUri = ContentUris.withAppendedId(Calendar2x.Events.CONTENT_URI,
						event.mId);
				// When a recurring event loses its rule, the old row is deleted and a new one
				// inserted. bInsert is then true, so reminders use back-references and the new id
				// replaces event.mId.
				if (isRecurrenceEvent(event.mId) && event.mRecrRule == null) {
					// if an recurrence event change to non-recurrence
					// we need to delete instances of the original recurrence event
					bInsert = true;
					ops.add(ContentProviderOperation.newDelete(eventUri)
							.build());

					// and re-create a non-recurrence event, in the calendar an insert would use
					final Pim.Calendar calendar = lookupCalendar(event.mCalendarId, true);
					if (calendar != null) {
						// calendar_id is overwritten only when the lookup returns a calendar, and
						// otherwise the value from getContentValues stays.
						values.put("calendar_id", calendar.mId);
					}
					// In this branch the delete is at index 0, so the insert, and later its
					// result, is at index 1.
					eventIdIndex = ops.size();
					ops.add(ContentProviderOperation.newInsert(Calendar2x.Events.CONTENT_URI)
							.withValues(values)
							.build());
				} else {
					eventIdIndex = ops.size();
					ops.add(ContentProviderOperation.newUpdate(eventUri)
							.withValues(values)
							.build());
				}
			}

			if (bInsert) {
				// A new event's id exists only once the batch runs, so reminders refer to it
				// through the insert's result index.
				saveRemindersWithBackRef(ops, event, eventIdIndex);
			} else {
				saveReminders(ops, event, event.mId);
			}

			final ContentResolver resolver = mContext.getContentResolver();
			// Event and reminder operations are applied in one batch, so the reminder rows are
			// written in the same call as the event.
			final ContentProviderResult[] result = resolver.applyBatch("com.android.calendar",
					ops);
			if (result.length < 1) {
				throw new AgentException(12);
			}

			if (bInsert) {
				// The new id is parsed from the URI returned by the insert at eventIdIndex.
				event.mId = ContentUris.parseId(result[eventIdIndex].uri);
			}
		} catch (final Exception e) {
			// An AgentException passes through unchanged, and any other failure becomes an
			// AgentException with code 12.
			throw e instanceof AgentException
					? (AgentException) e : new AgentException(12);
		}
		return event.mId;
	}

	private void saveReminders(final ArrayList<ContentProviderOperation> ops,
			final CalendarModel.Event event, final long eventId) {
		// Every existing reminder of the event is deleted before the current ones are inserted, so
		// saving replaces reminders. When mHasAlarm is false, the event is left with no reminders.
		ops.add(ContentProviderOperation.newDelete(Calendar2x.Reminders.CONTENT_URI)
				.withSelection("event_id=?",
						new String[] { Long.toString(eventId) })
				.build());
		if (event.mHasAlarm) {
			final ContentValues values = new ContentValues();
			for (final CalendarModel.Reminder reminder : event.mReminders) {
				// One ContentValues object is reused, and clearing it keeps keys from one reminder
				// out of the next.
				values.clear();
				values.put("minutes", reminder.mMinutes);
				values.put("method", reminder.mMethod);
				values.put("event_id", eventId);
				ops.add(ContentProviderOperation
						.newInsert(Calendar2x.Reminders.CONTENT_URI)
						.withValues(values)
						.build());
			}
		}
	}

	private void saveRemindersWithBackRef(final ArrayList<ContentProviderOperation> ops,
			final CalendarModel.Event event, final int eventIdIndex) {
		ops.add(ContentProviderOperation.newDelete(Calendar2x.Reminders.CONTENT_URI)
				.withSelection("event_id=?", new String[1])
				.withSelectionBackReference(0 /*selection arg*/, eventIdIndex)
				.build());
		if (event.mHasAlarm) {
			ContentValues values = new ContentValues();
			for (final CalendarModel.Reminder reminder : event.mReminders) {
				values.clear();
				values.put("minutes", reminder.mMinutes);
				values.put("method", reminder.mMethod);
				ops.add(ContentProviderOperation
						.newInsert(Calendar2x.Reminders.CONTENT_URI)
						.withValues(values)
						.withValueBackReference("event_id", eventIdIndex)
						.build());
			}
		}
	}

}
