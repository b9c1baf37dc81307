/*
 * Plain records shared by the contacts and calendar accessors. No method here reads a provider.
 * Account derives a stable id from its name and type and can write a list of accounts into a
 * ByteBuffer for the PC. Group and Calendar fix their provider values at construction. The owning
 * account, and for calendars the flag bits, are set afterwards.
 */
package com.pelvador.AmAgent.funcEngine;

import android.text.TextUtils;

import com.pelvador.AmAgent.utils.Utils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The PIM records that the contacts and calendar accessors share: accounts, contact groups and calendars.
 */
public class Pim {
	
	/**
	 * isPhoneLocalType matches this account type only when the account name is null.
	 */
	public static final String PHONE_LOCAL_TYPE = "com.android.phone";
	
	public static class Account {
		public final long mId;
		public final String mName;
		public final String mType;
		
		/**
		 * The id is derived from the name and type, so it stays the same when the account
		 * list is queried again. It goes to the PC as hex and must be non-negative.
		 */
		public Account(String name, String type) {
			mName = name;
			mType = type;
			// String.valueOf turns a null into "null", so a null name hashes like the text "null".
			// The newline keeps ("ab","c") apart from ("a","bc"). The mask clears the sign bit,
			// giving 0..2147483647; for example, a hash of -5 becomes 2147483643.
			mId = ((String.valueOf(name) + '\n' + String.valueOf(type)).hashCode()) & 0x7FFFFFFFL;
		}
		
		public final long getId() {
			return mId;
		}
		
		public final String getName() {
			return mName;
		}
		
		public final String getType() {
			return mType;
		}
		
		/** The account list for the PC: u16 count, then per account u32 id, name, type. */
		public static void encode(ByteBuffer dest, List<Account> accounts) {
			dest.putShort((short) accounts.size());
			for (Account account : accounts) {
				// mId fits in 31 bits, so the cast loses nothing and the written int is never
				// negative.
				dest.putInt((int) account.mId);
				Utils.putStringLenUtf8(dest, account.mName);
				Utils.putStringLenUtf8(dest, account.mType);
			}
		}
		
		public final boolean isPhoneLocalType() {
			return mName == null && PHONE_LOCAL_TYPE.equals(mType);
		}
		
		@Override
		public boolean equals(Object o) {
			if ( !(o instanceof Account) ) return false;
			Account other = (Account) o;
			// TextUtils.equals treats two nulls as equal. Equal accounts therefore have the same
			// name and type, hence the same mId, which keeps hashCode consistent with equals.
			return TextUtils.equals(mName, other.mName) && TextUtils.equals(mType, other.mType);
		}
		
		@Override
		public int hashCode() {
			return (int) mId;
		}
	}
	
	public static class Group {
		public final long mId;
		public final String mTitle;
		public final boolean mIsSystem;
		public final boolean mShouldSync;
		/**
		 * Not final; it is filled in after construction through setAccount.
		 */
		public Account mAccount;
		
		public Group(long id, String title, boolean isSystem, boolean shouldSync) {
			mId = id;
			mTitle = title;
			mIsSystem = isSystem;
			mShouldSync = shouldSync;
		}
		
		public void setAccount(Account account) {
			mAccount = account;
		}
	}
	
	public static class Calendar {
		/** Access levels from this one up may change the calendar and its events. */
		public static final int ACCESS_CONTRIBUTOR = 500;
		
		public final long mId;
		public final String mDisplayName;
		public final String mLocation;
		public final String mTimeZone;
		public final int mAccessLevel;
		/** 1 visible, 2 syncs events, 4 not primary */
		public int mFlags;
		public Account mAccount;
		
		public Calendar(long id, String displayName, String location, String timeZone, int accessLevel) {
			mId = id;
			mDisplayName = displayName;
			mLocation = location;
			mTimeZone = timeZone;
			mAccessLevel = accessLevel;
		}
		
		public void addFlags(int flags) {
			// Bits are ORed in, so flags only accumulate; nothing in this class clears them.
			mFlags |= flags;
		}
		
		public void setAccount(Account account) {
			mAccount = account;
		}
		
		public boolean isFullyEditable() {
			// The boundary is inclusive: level 500 is editable and 499 is not.
			return mAccessLevel >= ACCESS_CONTRIBUTOR;
		}
	}
}
