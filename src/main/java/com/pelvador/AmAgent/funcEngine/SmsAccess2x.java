/*
 * Implements SmsAccess on the Telephony Sms provider through the inherited mResolver. Save, delete
 * and mark-read each act on a single row, and sending goes through SmsManager. Listing uses
 * queryTextMessages, whose cursor the base class keeps in mCursor; queryNextMessage then turns one
 * row at a time into an SmsMessage. Provider exceptions become AgentException code 12, and an id
 * that matches no row gives 7.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.utils.Log;

/**
 * Text messages through the phone's SMS provider (content://sms), SDK level 5 and later.
 */
public class SmsAccess2x extends SmsAccess
{
	/**
	 * The column order here must match the COLIDX_ indexes below, which queryNextMessage uses to
	 * read each row.
	 */
	private static final String[] SMS_PROJECTION = new String[] {
		Sms._ID,			// 0
		Sms.THREAD_ID,		// 1
		Sms.ADDRESS,		// 2
		Sms.DATE,			// 3
		Sms.PROTOCOL,		// 4
		Sms.READ,			// 5
		Sms.TYPE,			// 6
		Sms.BODY,			// 7
		Sms.LOCKED,			// 8
	};
	private static final int COLIDX_ID = 0;
	private static final int COLIDX_THREAD_ID = 1;
	private static final int COLIDX_ADDRESS = 2;
	private static final int COLIDX_DATE = 3;
	private static final int COLIDX_PROTOCOL = 4;
	private static final int COLIDX_READ = 5;
	private static final int COLIDX_TYPE = 6;
	private static final int COLIDX_BODY = 7;
	private static final int COLIDX_LOCKED = 8;

	public SmsAccess2x(Context context)
	{
		super(context);
	}

	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
		// close relies on endQuerySession to release whatever query state a session left behind.
		endQuerySession();
	}

	@Override
	void updateConversationThread(long threadId)
	{
		// The provider keeps each thread's date, snippet and counts up to date by itself.
	}

	@Override
	public Uri saveMessage(SmsMessage message) throws AgentException
	{
		ContentValues values = new ContentValues();
		// Several recipients are joined with commas into the single address column.
		values.put(Sms.ADDRESS, TextUtils.join(",", message.getRecipientAddresses()));
		values.put(Sms.BODY, message.getMessageBody());
		values.put(Sms.DATE, message.getTime());
		values.put(Sms.TYPE, message.getFolderType());
		values.put(Sms.READ, message.hasRead() ? 1 : 0);
		values.put(Sms.LOCKED, message.isLocked() ? 1 : 0);
		// Without a thread id the provider files the message into its address's thread.
		if (message.getConversationThreadId() != 0)
			values.put(Sms.THREAD_ID, message.getConversationThreadId());

		Uri uri = null;
		try
		{
			// An exception is logged and leaves uri null, so both failure paths end in status 12.
			uri = mResolver.insert(Sms.CONTENT_URI, values);
		}
		catch (Exception e)
		{
			Log.e(DBTAG, "Cannot save message", e);
		}
		if (uri == null)
			throw new AgentException(12);
		return uri;
	}

	@Override
	public void deleteMessage(long messageId) throws AgentException
	{
		int count;
		try
		{
			// The row is deleted by its id Uri with no extra selection. A count of 0 means no such
			// id and gives status 7.
			count = mResolver.delete(ContentUris.withAppendedId(Sms.CONTENT_URI, messageId), null, null);
		}
		catch (Exception e)
		{
			throw new AgentException(12, e);
		}
		if (count == 0)
			throw new AgentException(7);
	}

	@Override
	public void setMessageRead(long messageId, boolean read) throws AgentException
	{
		ContentValues values = new ContentValues();
		values.put(Sms.READ, read ? 1 : 0);
		int count;
		try
		{
			// Same pattern as deleteMessage: only the READ column is rewritten, and 0 rows matched
			// gives status 7.
			count = mResolver.update(ContentUris.withAppendedId(Sms.CONTENT_URI, messageId), values, null, null);
		}
		catch (Exception e)
		{
			throw new AgentException(12, e);
		}
		if (count == 0)
			throw new AgentException(7);
	}

	@Override
	public boolean sendMessage(String number, String message)
	{
		try
		{
			// No sent or delivery intents are passed, so true only means the call did not throw,
			// not that the message was delivered.
			SmsManager.getDefault().sendTextMessage(number, null, message, null, null);
			return true;
		}
		catch (Exception e)
		{
			Log.e(DBTAG, "Cannot send message", e);
		}
		return false;
	}

	@Override
	Cursor queryTextMessages(long date) throws AgentException
	{
		// date is in milliseconds; 0 selects all messages.
		String selection = null;
		String[] selectionArgs = null;
		// The bound is inclusive; for example, date 3 600 000 selects rows whose DATE is at least
		// 3 600 000.
		if (date > 0)
		{
			selection = Sms.DATE + ">=?";
			selectionArgs = new String[] { String.valueOf(date) };
		}

		Cursor cursor = null;
		try
		{
			// No sort order is given, so rows come in the provider's default order.
			cursor = mResolver.query(Sms.CONTENT_URI, SMS_PROJECTION, selection, selectionArgs, null);
		}
		catch (Exception e)
		{
			Log.e(DBTAG, "Cannot query messages", e);
		}
		if (cursor == null)
			throw new AgentException(12);
		return cursor;
	}

	@Override
	SmsMessage queryNextMessage() throws AgentException
	{
		// On a fresh cursor, moveToNext moves to the first row, so the first call returns the
		// first message; past the last row it returns null.
		if (!mCursor.moveToNext())
			return null;

		SmsMessage message = new SmsMessage();
		message.setId(mCursor.getLong(COLIDX_ID));
		message.setConversationThreadId(mCursor.getLong(COLIDX_THREAD_ID));
		// The provider keeps one address string per row, and it becomes a single recipient here,
		// even though saveMessage joins several.
		message.addRecipientAddress(mCursor.getString(COLIDX_ADDRESS));
		message.setTime(mCursor.getLong(COLIDX_DATE));
		message.setProtocolId(mCursor.getInt(COLIDX_PROTOCOL));
		message.setRead(mCursor.getInt(COLIDX_READ) != 0);
		message.setFolderType(mCursor.getInt(COLIDX_TYPE));
		message.setMessageBody(mCursor.getString(COLIDX_BODY));
		message.setLocked(mCursor.getInt(COLIDX_LOCKED) != 0);
		return message;
	}
}
