/*
 * Gives the agent cached, filtered access to the device calendar through a singleton that chooses
 * a version-specific subclass by name; that subclass supplies the provider queries and the
 * row-to-event conversion. Accounts and calendars are loaded into caches held on the instance, and
 * reloaded on request or while empty; the lookups search these caches. Events are read through one
 * shared cursor: getFirstEvent reopens it, getNextEvent continues from its current row, and
 * release or closeQueryCursors closes it.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class CalendarAccess
{
	protected static final String DBTAG = "CalendarAccess";

	public static class EventFilter
	{
		/**
		 * Normalizing here means the fields already hold an ordered, non-negative range right
		 * after construction.
		 */
		public EventFilter(long calendarId, long start, long end)
		{
			mCalendarId = calendarId;
			mStartTime = start;
			mEndTime = end;
			normalize();
		}
		
		/**
		 * A calendar id of zero or below means the filter applies to every calendar.
		 */
		public boolean hasCalendarCondition()
		{
			return mCalendarId > 0;
		}
		
		public void normalize()
		{
			// An end of zero or below means no upper bound; it is set before the swap, so (100, 0)
			// becomes 100..Long.MAX_VALUE, (-5, -10) becomes 0..Long.MAX_VALUE, and (500, 100)
			// becomes 100..500.
			if (mEndTime <= 0) {
				mEndTime = Long.MAX_VALUE;
			}
			if (mEndTime < mStartTime)
			{
				long tmp = mStartTime;
				mStartTime = mEndTime;
				mEndTime = tmp;
			}
			if (mStartTime < 0) {
				mStartTime = 0;
			}
		}
		
		public long mCalendarId;
		public long mStartTime;
		public long mEndTime;
	}

	protected Context			mContext;
	protected Handler			mThreadHdlr;
	protected Cursor			mEventCursor;
	protected ArrayList<Pim.Account>	mAccounts;
	protected HashMap<Long, Pim.Calendar>
							mCalendars;
	protected Pim.Account		mAccountFilter;
	protected EventFilter		mEventFilter;
	
	protected String mCOLNAME_ACCOUNTNAME;
	protected String mCOLNAME_ACCOUNTTYPE;
	
	private static CalendarAccess s_instance;
	public static synchronized CalendarAccess create(Context context, Handler hdlr)
	{
		// The first successful call fixes the instance, so later context and handler arguments are
		// ignored.
		if (s_instance == null)
		{
			String implName;

			// implementation is chosen by OS version and loaded by name
			if (Utils.getOsVersionCode() < 8)
				implName = "CalendarAccess1x";
			else
				implName = "CalendarAccess2x";

			try
			{
				// The subclass must sit in this package and have a public constructor taking
				// (Context, Handler).
				Class<? extends CalendarAccess> impl = Class.forName(CalendarAccess.class.getPackage().getName() + "." + implName).asSubclass(CalendarAccess.class);
				Constructor<? extends CalendarAccess> ctor = impl.getConstructor(Context.class, Handler.class);
				// If loading or construction throws, nothing is cached and null is returned, so
				// the next call tries again.
				s_instance = ctor.newInstance(context, hdlr);
			}
			catch (Exception e) { }
		}
		return s_instance;
	}

	protected CalendarAccess(Context context, Handler hdlr)
	{
		mContext = context;
		mThreadHdlr = hdlr;
	}

	public void release()
	{
		closeQueryCursors();

		if (mAccounts != null)
		{
			mAccounts.clear();
			mAccounts = null;
		}

		if (mCalendars != null)
		{
			mCalendars.clear();
			mCalendars = null;
		}
	}
	
	abstract protected void queryAccounts(List<Pim.Account> accounts);

	public List<Pim.Account> getAccounts(boolean bUpdate)
	{
		// The cached list itself is returned, so changes a caller makes to it change the cache.
		ArrayList<Pim.Account> accounts = mAccounts;
		if (accounts == null)
		{
			accounts = new ArrayList<Pim.Account>();
			mAccounts = accounts;
			bUpdate = true;
		}

		// An empty cache is re-queried on every call, even without bUpdate.
		if (bUpdate || accounts.size() == 0)
			queryAccounts(accounts);

		return accounts;
	}

	abstract protected void queryCalendars(HashMap<Long, Pim.Calendar> calendars);

	public List<Pim.Calendar> getCalendars(boolean bUpdate)
	{
		HashMap<Long, Pim.Calendar> calendars = mCalendars;
		if (calendars == null)
		{
			// Insertion order follows queryCalendars, which fixes which calendar lookupCalendar
			// falls back to.
			calendars = new LinkedHashMap<Long, Pim.Calendar>();
			mCalendars = calendars;
		}

		if (bUpdate || calendars.size() == 0)
			queryCalendars(calendars);
		
		// A new list is returned each time, but the Calendar objects in it are the cached ones.
		List<Pim.Calendar> result = new ArrayList<Pim.Calendar>();
		result.addAll(calendars.values());
		
		return result;
	}
	
	public Pim.Account lookupAccount(long id)
	{
		Pim.Account ret = null;
		List<Pim.Account> list = getAccounts(false);
		for (Pim.Account account : list)
		{
			if (account.getId() == id)
			{
				ret = account;
				break;
			}
		}
		
		return ret;
	}
	
	public Pim.Account lookupAccount(String name, String type, boolean autoCreate)
	{
		Pim.Account ret = null;
		List<Pim.Account> accounts = getAccounts(false);
		
		// An empty name or type selects the phone-local account, matched with a null name.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
		{
			name = null;
			type = Pim.PHONE_LOCAL_TYPE;
		}
		
		for (Pim.Account account : accounts)
		{
			if (TextUtils.equals(account.mName, name) && TextUtils.equals(account.mType, type))
			{
				ret = account;
				break;
			}
		}
		
		if (autoCreate && ret == null)
		{
			ret = new Pim.Account(name, type);
			// mAccounts is non-null here because getAccounts above creates it, so the new account
			// is found by later lookups.
			mAccounts.add(ret);
		}
		
		return ret;
	}

	public Pim.Calendar lookupCalendar(long id, boolean loose)
	{
		Pim.Calendar ret = null;
		Pim.Calendar oneEditableCal = null;
		
		List<Pim.Calendar> calendars = getCalendars(false);
		// An editable calendar is only recorded before a match; after a match the fallback is not
		// used anyway.
		for (Pim.Calendar cal : calendars)
		{
			if (cal.mId == id)
			{
				ret = cal;
				break;
			}
			else if (oneEditableCal == null && cal.isFullyEditable())
				oneEditableCal = cal;
		}
		
		// With loose set and no id match, the result is the first fully editable calendar in cache
		// order, or null if there is none.
		if (loose && ret == null)
			ret = oneEditableCal;
		
		return ret;
	}
	
	public void setFilter(Pim.Account filter)
	{
		// Otherwise the current filter stays in place. Passing null clears the filter, which turns
		// off account narrowing in getQueryUriWithAccount.
		if (mAccountFilter == null || !mAccountFilter.equals(filter))
			mAccountFilter = filter;
	}
	
	public EventFilter getEventFilter()
	{
		return mEventFilter;
	}
	
	public void setEventFilter(EventFilter filter)
	{
		mEventFilter = filter;
	}
	
	public final boolean hasAccountFilter()
	{
		return mAccountFilter != null;
	}
	
	public android.net.Uri getQueryUriWithAccount(android.net.Uri uri)
	{
		if (hasAccountFilter())
		{
			Uri.Builder builder = uri.buildUpon();
			Pim.Account account = mAccountFilter;
			if (account.isPhoneLocalType())
			{
				// local accounts: match rows whose account columns are NULL
				if (mCOLNAME_ACCOUNTNAME != null)
					builder.appendQueryParameter("1", "1" + "&" + mCOLNAME_ACCOUNTNAME + " IS NULL");
				if (mCOLNAME_ACCOUNTTYPE != null)
					builder.appendQueryParameter("1", "1" + "&" + mCOLNAME_ACCOUNTTYPE + " IS NULL");
			}
			else
			{
				// For other accounts, the account name and type are passed as query parameters
				// under the subclass's column names. A column name left null is omitted.
				if (mCOLNAME_ACCOUNTNAME != null)
					builder.appendQueryParameter(mCOLNAME_ACCOUNTNAME, account.getName());
				if (mCOLNAME_ACCOUNTTYPE != null)
					builder.appendQueryParameter(mCOLNAME_ACCOUNTTYPE, account.getType());
			}
			
			uri = builder.build();
		}
		
		return uri;
	}

	abstract public long addEvent(CalendarModel.Event event) throws AgentException;
	abstract public boolean deleteEvent(long id);
	abstract public boolean isEventExist(long id);
	abstract public long updateEvent(CalendarModel.Event event) throws AgentException;

	abstract public CalendarModel.Event createEventFromStream(DataInputStreamX stream, int version, boolean editable) throws IOException, AgentException;

	abstract protected Cursor openEventCursor(boolean bForce) throws AgentException;

	protected CalendarModel.Event getNextValidEvent(Cursor cursor) throws AgentException
	{
		// Error code 1 is thrown when the subclass could not open a cursor.
		if (cursor == null)
			throw new AgentException(1);
		
		while (cursor.moveToNext())
		{
			try
			{
				return getEvent(cursor);
			}
			catch (AgentException e)
			{
				// skip invalid rows
				if (e.mError != 8)
					throw e;
			}
		}
		
		// Code 6 marks the end of the rows, including when every remaining row was skipped.
		throw new AgentException(6);
	}
	
	public CalendarModel.Event getFirstEvent() throws AgentException
	{
		Cursor cursor = getEventCursor(true);
		return getNextValidEvent(cursor);
	}
	
	public CalendarModel.Event getNextEvent() throws AgentException
	{
		Cursor cursor = getEventCursor(false);
		return getNextValidEvent(cursor);
	}
	
	abstract public CalendarModel.Event getEvent(long id) throws AgentException;

	protected Cursor getEventCursor(boolean toFirst) throws AgentException
	{
		// Closing before reopening restarts iteration at the first row, rather than reusing the
		// current position.
		if (toFirst && mEventCursor != null)
			closeQueryCursors();
	
		if (mEventCursor == null)
			mEventCursor = openEventCursor(true);

		return mEventCursor;
	}
	
	abstract public void requestCalendarMetafeedSync();

	abstract protected CalendarModel.Event getEvent(Cursor cursor) throws AgentException;
	
	abstract protected long adjustAllDayTime(long timeInMillis, String timezone);

	abstract protected ContentValues getContentValues(CalendarModel.Event event, boolean update);
	
	public void closeQueryCursors()
	{
		if (mEventCursor != null)
		{
			mEventCursor.close();
			mEventCursor = null;
		}
	}
	
	public int getEventCount()
	{
		int count = 0;
		try
		{
			// Counting reopens the cursor, so a following getNextEvent starts again from the first
			// row.
			Cursor cursor = getEventCursor(true);
			count = cursor.getCount();
		}
		catch (Exception e)
		{
			// Any failure, including a null cursor, is reported as zero events.
			count = 0;
		}

		return count;
	}
}
