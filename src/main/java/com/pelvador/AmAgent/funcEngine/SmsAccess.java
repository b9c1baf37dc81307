package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.pelvador.AmAgent.AgentException;

import java.lang.reflect.Constructor;

public abstract class SmsAccess
{
	protected static final String DBTAG = "SmsAccess";
	Context mContext;
	ContentResolver mResolver;
	Cursor mCursor;
	
	public SmsAccess(Context context)
	{
		mContext = context;
		mResolver = context.getContentResolver(); 
	}
	
	public static SmsAccess createMessageAgent(Context context)
	{
		SmsAccess agent = null;
		// SDK levels below 5 use SmsAccess1x and all later ones use SmsAccess2x.
		String classSuffix = (Integer.parseInt(Build.VERSION.SDK) < 5) ? "SmsAccess1x" : "SmsAccess2x"; 
		try
		{
			// The chosen class must be in this package, extend SmsAccess and have a public
			// (Context) constructor; any failure returns null.
			Class<? extends SmsAccess> agentClass = Class.forName(SmsAccess.class.getPackage().getName() + "." + classSuffix).asSubclass(SmsAccess.class);
			Constructor<? extends SmsAccess> ctor = agentClass.getConstructor(Context.class);
			agent = ctor.newInstance(context);
		}
		catch (Exception e)
		{
		}
		return agent;
	}

	public abstract void open();
	public abstract void close();
	abstract void updateConversationThread(long threadId);
	
	public abstract Uri saveMessage(SmsMessage message) throws AgentException;

	public abstract void deleteMessage(long messageId) throws AgentException;

	public abstract void setMessageRead(long messageId, boolean read) throws AgentException;
	
	public int beginQuerySession(long date) throws AgentException
	{
		// Only one query session is open at a time; a previous cursor is closed first.
		this.endQuerySession();
		Cursor cursor = queryTextMessages(date);
		cursor.moveToPosition(-1);		// waiting for getFirstMessage()
		mCursor = cursor;
		return cursor.getCount();
	}
	
	public void endQuerySession()
	{
		if (mCursor != null)
		{
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * 计数符合时间过滤条件的短消息总数。
	 * @param date - 时间过滤值
	 * @return 短消息总数，出现异常返回-1。
	 */
	public int getMessageCount(long date)
	{
		Cursor cursor = null;
		try
		{
			// Any failure, including a failed query, gives -1; finally closes the cursor on every
			// path.
			cursor = queryTextMessages(date);
			return cursor.getCount();
		}
		catch (Exception e)
		{			
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return -1;
	}

	/**
	 * 获取第一个消息。与getNextMessage()联合使用，获取所有消息。
	 * 
	 * @return 第一个短消息
	 */
	public SmsMessage getFirstMessage() throws AgentException
	{
		// Both getFirstMessage and getNextMessage require an open session from beginQuerySession.
		if (mCursor == null)
			throw new AgentException(5);
		// Rewinding lets getFirstMessage restart the walk at any time during a session.
		mCursor.moveToPosition(-1);
		return queryNextMessage();
	}
	
	/**
	 * 获取下一个消息。他与getFirstMessage()联合使用。
	 * 
	 * @return 下一个短消息
	 */	
	public SmsMessage getNextMessage() throws AgentException
	{
		if (mCursor == null)
			throw new AgentException(5);
		return queryNextMessage();
	}

	public abstract boolean sendMessage(String number, String message);

	abstract Cursor queryTextMessages(long date) throws AgentException;

	abstract SmsMessage queryNextMessage() throws AgentException;
	
}
