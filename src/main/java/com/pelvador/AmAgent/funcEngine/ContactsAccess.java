/*
 * Shared base for the contacts back ends: one instance per process, picked by OS version and
 * loaded by name. It caches the account list and holds an optional account filter that narrows
 * query URIs and selections. It also keeps the cursor of the last contacts query. Subclasses
 * supply the queries and set the account column names. Callers set the filter, walk contacts with
 * getNextContact, then call closeQueryCursor or release to drop the cursor and the cache.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.funcEngine.ContactsModel.GroupMemberData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.Person;
import com.pelvador.AmAgent.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class ContactsAccess
{
	protected static final String DBTAG = "ContactsAccess";

	protected Context			mContext;
	protected Handler			mThreadHdlr;
	/**
	 * Cached account list: null until getAccounts first runs, and null again after release.
	 */
	protected ArrayList<Pim.Account>	mAccounts;
	/**
	 * Null means no filter. It is set through setFilter and read by getQueryUriWithAccount.
	 */
	protected Pim.Account		mAccountFilter;
	protected Uri				mGroupsBaseUrl;
	protected Cursor			mLastContactsQueryCursor;
	protected Uri				mLastContactsQueryUri;

	/**
	 * Column names for an account's name and type, set by the subclass. getQueryUriWithAccount
	 * skips either one when it is null.
	 */
	protected String mCOLNAME_ACCOUNTNAME;
	protected String mCOLNAME_ACCOUNTTYPE;

	private static ContactsAccess s_instance;
	/**
	 * Any failure to find or construct the implementation is swallowed, and null is returned.
	 * Because s_instance stays null, the next call tries again.
	 */
	public static synchronized ContactsAccess create(Context context, Handler hdlr)
	{
		// One instance per process: the context and handler passed on later calls are ignored.
		if (s_instance == null)
		{
			String implName;

			// implementation is chosen by OS version and loaded by name
			if (Utils.getOsVersionCode() < 5)
				implName = "ContactsAccess1x";
			else
				implName = "ContactsAccess2x";

			try
			{
				// The class name is built from this class's own package, so an implementation must
				// live in that package. It must also have a public (Context, Handler) constructor,
				// since getConstructor finds only public ones.
				Class<? extends ContactsAccess> impl = Class.forName(ContactsAccess.class.getPackage().getName() + "." + implName).asSubclass(ContactsAccess.class);
				Constructor<? extends ContactsAccess> ctor = impl.getConstructor(Context.class, Handler.class);
				s_instance = ctor.newInstance(context, hdlr);
			}
			catch (Exception e) { }
		}
		return s_instance;
	}

	/**
	 * The instance made by create, or null before it.
	 */
	public static synchronized ContactsAccess getInstanceNull()
	{
		return s_instance;
	}

	protected ContactsAccess(Context context, Handler hdlr)
	{
		mContext = context;
		mThreadHdlr = hdlr;
	}

	public void release()
	{
		// The account cache is dropped too, so the next lookup queries again.
		closeQueryCursor();

		if (mAccounts != null)
		{
			mAccounts.clear();
			mAccounts = null;
		}
	}

	abstract protected void queryAccounts(List<Pim.Account> accounts);

	/**
	 * The first call always queries, because a null cache forces bUpdate. Later calls query only
	 * when asked or when the cached list is empty. queryAccounts receives the cached list itself,
	 * so callers holding an earlier result see what it writes.
	 */
	public List<Pim.Account> getAccounts(boolean bUpdate)
	{
		ArrayList<Pim.Account> accounts = mAccounts;
		if (accounts == null)
		{
			accounts = new ArrayList<Pim.Account>();
			mAccounts = accounts;
			bUpdate = true;
		}

		if (bUpdate || accounts.size() == 0)
			queryAccounts(accounts);

		return accounts;
	}

	/**
	 * Linear search over the cached list, which is filled first if needed. Returns null when no
	 * account has the id.
	 */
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

		// A missing name or type selects the phone-local account, whose name is null.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
		{
			name = null;
			type = Pim.PHONE_LOCAL_TYPE;
		}

		// Both fields must match exactly. TextUtils.equals treats two nulls as equal, which is how
		// the phone-local account with its null name is found.
		for (Pim.Account account : accounts)
		{
			if (TextUtils.equals(account.mName, name) && TextUtils.equals(account.mType, type))
			{
				ret = account;
				break;
			}
		}

		// A created account only goes into the cache; nothing here writes it to a provider.
		// mAccounts is non-null at this point because getAccounts set it.
		if (autoCreate && ret == null)
		{
			ret = new Pim.Account(name, type);
			mAccounts.add(ret);
		}

		return ret;
	}

	/**
	 * Either way mAccountFilter ends up equal to filter; passing null clears it.
	 */
	public void setFilter(Pim.Account filter)
	{
		if (mAccountFilter == null || !mAccountFilter.equals(filter))
			mAccountFilter = filter;
	}

	public final boolean hasAccountFilter()
	{
		return mAccountFilter != null;
	}

	/**
	 * Without a filter the uri comes back unchanged. With one, each account column whose name the
	 * subclass set is appended as a query parameter.
	 */
	public Uri getQueryUriWithAccount(Uri uri)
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
				if (mCOLNAME_ACCOUNTNAME != null)
					builder.appendQueryParameter(mCOLNAME_ACCOUNTNAME, account.getName());
				if (mCOLNAME_ACCOUNTTYPE != null)
					builder.appendQueryParameter(mCOLNAME_ACCOUNTTYPE, account.getType());
			}

			uri = builder.build();
		}

		return uri;
	}

	/**
	 * A person of a named account that belongs to no group becomes a member of that account's
	 * "My Contacts" system group, when the account has one.
	 */
	protected void addMyContactsGroupMember(Person person)
	{
		Pim.Account account = person.getAccount();
		// Phone-local people and anyone who already has a group-membership item are left alone.
		// Calling this again on a person already placed in a group therefore adds nothing.
		if (account == null || account.isPhoneLocalType() || person.lookupDataKind(-1, GroupMemberData.class) != null)
			return;

		// The type condition and its third argument are added together, so the placeholders and
		// the args array always line up: two without a type column, three with one.
		String sSelect = "system_id=? AND " + mCOLNAME_ACCOUNTNAME + "=?";
		String[] args = new String[] { Contacts.Groups.GROUP_MY_CONTACTS, account.getName() };
		if (mCOLNAME_ACCOUNTTYPE != null)
		{
			sSelect += " AND " + mCOLNAME_ACCOUNTTYPE + "=?";
			args = new String[] { args[0], args[1], account.getType() };
		}

		Cursor cursor = mContext.getContentResolver().query(mGroupsBaseUrl, new String[] { "_id" }, sSelect, args, null);
		try
		{
			// Only the first matching group row is used. With no row, the person stays without a
			// group.
			if (cursor != null && cursor.moveToFirst())
			{
				// A null from addDataKind leaves the person without a group id.
				GroupMemberData member = (GroupMemberData) person.addDataKind(0, GroupMemberData.CONTENT_MIME_TYPE);
				if (member != null)
					member.setGroupId(cursor.getLong(0));
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	abstract public List<Pim.Group> getGroups();

	abstract protected Cursor openContactsCursor(boolean bToBeforeFirst);

	abstract public Person createPersonInstance(long id);

	/**
	 * Walks the cached contacts cursor; throws AgentException(6) once it runs out.
	 */
	abstract public Person getNextContact() throws AgentException;

	abstract public Person getContact(long id) throws AgentException;

	abstract public boolean isContactExist(long id);

	abstract public long addContact(Person person) throws AgentException;

	abstract public void updateContact(Person person) throws AgentException;

	abstract public boolean deleteContact(long id) throws AgentException;

	/**
	 * A second call finds the cursor already null and only clears the uri again.
	 */
	public void closeQueryCursor()
	{
		if (mLastContactsQueryCursor != null)
		{
			mLastContactsQueryCursor.close();
			mLastContactsQueryCursor = null;
		}
		mLastContactsQueryUri = null;
	}
}
