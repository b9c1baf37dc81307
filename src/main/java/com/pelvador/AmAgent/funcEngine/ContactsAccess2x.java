/*
 * Reads and writes Android contacts through the ContactsContract provider, treating each raw
 * contact as one Person. Accounts are gathered from both the groups table and the raw contacts
 * table and deduplicated by name and type. Groups and the contact list are queried through a URI
 * that getQueryUriWithAccount builds from the base class's account filter. Iteration shares one
 * cached raw-contact cursor between openContactsCursor and getNextContact, while single reads,
 * inserts and updates go through static helpers on the nested ContactPerson2x, which turns entity
 * rows into DataKind objects by MIME type and writes them back as one batch of provider
 * operations.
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
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.funcEngine.ContactsModel.DataKind;
import com.pelvador.AmAgent.funcEngine.ContactsModel.EmailData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.EventData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.GroupMemberData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.ImData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.NameData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.NicknameData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.NoteData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.OrganizationData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.Person;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PhoneData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PhotoData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PostalData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.WebsiteData;
import com.pelvador.AmAgent.funcEngine.Pim.Account;
import com.pelvador.AmAgent.funcEngine.Pim.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Subclass of ContactsAccess built on the RawContacts, Data, Contacts and Groups tables; a raw
 * contact id serves as the contact id in every public method here.
 */
public class ContactsAccess2x extends ContactsAccess {
	/**
	 * Projection used by queryAccounts; the two COLIDX_ACCOUNT constants are positions in this
	 * array, so its order must not change without them.
	 */
	static final private String[] ACCOUNT_PROJECT = new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };
	static final private int COLIDX_ACCOUNT_NAME = 0;
	static final private int COLIDX_ACCOUNT_TYPE = 1;

	/**
	 * Projection for getGroups; each COLIDX_GROUPS constant is the position of its column here, so
	 * adding or reordering columns means updating those constants as well.
	 */
	static final private String[] GROUPS_PROJECT = new String[] {
		Groups._ID, Groups.TITLE, Groups.SYSTEM_ID, Groups.SHOULD_SYNC, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, };
	static final private int COLIDX_GROUPS_ID = 0;
	static final private int COLIDX_GROUPS_TITLE = 1;
	static final private int COLIDX_GROUPS_SYSTEM_ID = 2;
	static final private int COLIDX_GROUPS_SHOULD_SYNC = 3;
	static final private int COLIDX_GROUPS_ACCOUNT_NAME = 4;
	static final private int COLIDX_GROUPS_ACCOUNT_TYPE = 5;

	/**
	 * Aggregated contact columns read by fromContactsDatabase for display name, lookup key,
	 * ringtone and the starred and voicemail flags; the inline comments give the getter type used
	 * for each.
	 */
	static final private String[] CONTACT_PROJECTION = new String[] {
		Contacts._ID/*long*/
		, Contacts.DISPLAY_NAME/*String*/
		, Contacts.LOOKUP_KEY/*String*/
		, Contacts.STARRED/*int*/
		, Contacts.CUSTOM_RINGTONE/*String*/
		, Contacts.SEND_TO_VOICEMAIL/*int*/
	};
	static final private int COLIDX_CONTACT_ID = 0;
	static final private int COLIDX_CONTACT_DISPLAY_NAME = 1; /*String*/
	static final private int COLIDX_CONTACT_LOOKUP_KEY = 2; /*String*/
	static final private int COLIDX_CONTACT_STARRED = 3; /*int*/
	static final private int COLIDX_CONTACT_CUSTOM_RINGTONE = 4; /*String*/
	static final private int COLIDX_CONTACT_SEND_TO_VOICEMAIL = 5; /*int*/

	/**
	 * Shared by openContactsCursor, the second pass of queryAccounts and fromContactsDatabase, so
	 * a cursor handed over by getNextContact has the same columns fromContactsDatabase would open
	 * itself.
	 */
	static final private String[] RAWCONTACT_PROJECTION = new String[] {
		RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE
	};
	static final private int COLIDX_RAWCONTACT_ID = 0;
	static final private int COLIDX_RAWCONTACT_ACCOUNT_NAME = 1;
	static final private int COLIDX_RAWCONTACT_ACCOUNT_TYPE = 2;

	/**
	 * One row per data row of a raw contact, carrying the MIME type and generic DATA columns that
	 * addDataKind reads; DATA11 to DATA14 are not fetched.
	 */
	static final private String[] ENTITY_PROJECTION = new String[] {
		RawContactsEntity._ID
		, RawContactsEntity.CONTACT_ID
		, RawContactsEntity.DATA_ID
		, RawContactsEntity.MIMETYPE
		, RawContactsEntity.IS_PRIMARY
		, RawContactsEntity.IS_SUPER_PRIMARY
		, RawContactsEntity.DATA1, RawContactsEntity.DATA2, RawContactsEntity.DATA3, RawContactsEntity.DATA4
		, RawContactsEntity.DATA5, RawContactsEntity.DATA6, RawContactsEntity.DATA7, RawContactsEntity.DATA8
		, RawContactsEntity.DATA9, RawContactsEntity.DATA10, RawContactsEntity.DATA15
	};
	static final private int COLIDX_ENTITY_ID = 0;
	static final private int COLIDX_ENTITY_CONTACT_ID = 1;
	static final private int COLIDX_ENTITY_DATA_ID = 2;
	static final private int COLIDX_ENTITY_MIMETYPE = 3;
	static final private int COLIDX_ENTITY_IS_PRIMARY = 4;
	static final private int COLIDX_ENTITY_IS_SUPER_PRIMARY = 5;
	static final private int COLIDX_ENTITY_DATA1 = 6;
	static final private int COLIDX_ENTITY_DATA2 = 7;
	static final private int COLIDX_ENTITY_DATA3 = 8;
	static final private int COLIDX_ENTITY_DATA4 = 8;
	static final private int COLIDX_ENTITY_DATA5 = 9;
	static final private int COLIDX_ENTITY_DATA6 = 10;
	static final private int COLIDX_ENTITY_DATA7 = 11;
	static final private int COLIDX_ENTITY_DATA8 = 12;
	static final private int COLIDX_ENTITY_DATA9 = 13;
	static final private int COLIDX_ENTITY_DATA10 = 14;
	static final private int COLIDX_ENTITY_DATA15 = 15;

	/**
	 * The base class fields are assigned after super(), so any code that runs inside the
	 * ContactsAccess constructor still sees their earlier values.
	 */
	public ContactsAccess2x(Context context,Handler callback) {
		super(context,callback);
		mGroupsBaseUrl = Groups.CONTENT_URI;
		mCOLNAME_ACCOUNTNAME = RawContacts.ACCOUNT_NAME;
		mCOLNAME_ACCOUNTTYPE = RawContacts.ACCOUNT_TYPE;
	}
	
	// an account is to combine Groups.ACCOUNT_TYPE and Groups.ACCOUNT_NAME with a delimiter
	@Override
	public void queryAccounts( List<Account> accounts ) {
		// The caller's list is emptied first, so it ends up holding only what this call finds; if
		// a query fails partway, accounts added before the failure remain.
		accounts.clear();
		
		ContentResolver resolver = mContext.getContentResolver();
		// Used as a set of "name|type" keys, values always null; for example name "user" and type
		// "typeA" give "user|typeA", and any later row with the same pair is skipped.
		HashMap<String,Object> distinct = new HashMap<String,Object>();
		// query the group table for account_name/type
		Cursor cursor = resolver.query(Groups.CONTENT_URI, ACCOUNT_PROJECT, Groups.DELETED+"=0",null,null);
		try {
			while (cursor.moveToNext()) {
				// A null account name skips the row and an empty one is skipped below; a null type
				// with a real name still counts, and string concatenation makes its key
				// "name|null".
				if (cursor.isNull(COLIDX_ACCOUNT_NAME)) continue;
				
				String sAccName = cursor.getString(COLIDX_ACCOUNT_NAME);
				String sAccType = cursor.getString(COLIDX_ACCOUNT_TYPE);
				String sPseudoKey = sAccName+"|"+sAccType;
				if (sAccName.length()<=0 || distinct.containsKey(sPseudoKey)) continue;
					
				distinct.put(sPseudoKey, null);
				Account accData = new Account(sAccName, sAccType);
				accounts.add(accData);
			}
			// The second pass over raw contacts picks up accounts that hold contacts but no group;
			// the same distinct map carries over, so accounts seen in groups are not repeated and
			// come first in the list.
			cursor.close();
			cursor = resolver.query(RawContacts.CONTENT_URI,RAWCONTACT_PROJECTION, RawContacts.DELETED+"=0",null,null);
			while (cursor.moveToNext()) {
				if (cursor.isNull(COLIDX_RAWCONTACT_ACCOUNT_NAME)) continue;

				String sAccName = cursor.getString(COLIDX_RAWCONTACT_ACCOUNT_NAME);
				String sAccType = cursor.getString(COLIDX_RAWCONTACT_ACCOUNT_TYPE);
				String sPseudoKey = sAccName+"|"+sAccType;
				if (sAccName.length()<=0 || distinct.containsKey(sPseudoKey)) continue;
					
				distinct.put(sPseudoKey, null);
				accounts.add(new Account(sAccName, sAccType));
			}
		} catch (Exception ex) {
		} finally {
			cursor.close();
		}
	}
	
	@Override
	public List<Group> getGroups() {
		Group groupData;
		
		ContentResolver resolver = mContext.getContentResolver();
		// The base class narrows the groups URI to the current account filter; deleted groups are
		// excluded by the selection below.
		Uri uri = getQueryUriWithAccount(Groups.CONTENT_URI);
		List<Group> groups = new ArrayList<Group>();
		
		Cursor cursor = resolver.query(uri,GROUPS_PROJECT, Groups.DELETED+"=0",null,null);
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(COLIDX_GROUPS_ID);
				String sName = cursor.getString(COLIDX_GROUPS_TITLE);
				// A group counts as a system group when its SYSTEM_ID column is non-null, whatever
				// its value.
				boolean bSysGroup = !cursor.isNull(COLIDX_GROUPS_SYSTEM_ID);
				boolean bShouldSync = (cursor.getInt(COLIDX_GROUPS_SHOULD_SYNC)!=0);
				String sAccName = null;
				String sAccType = null;
				// Name and type are read only when the name is present, so a group without an
				// account passes null, null to lookupAccount.
				if (!cursor.isNull(COLIDX_GROUPS_ACCOUNT_NAME)) {
					sAccName = cursor.getString(COLIDX_GROUPS_ACCOUNT_NAME);
					sAccType = cursor.getString(COLIDX_GROUPS_ACCOUNT_TYPE);
				}

				groupData = new Group(id,sName,bSysGroup,bShouldSync);
				groupData.setAccount(lookupAccount(sAccName,sAccType,true));
				groups.add(groupData);
			}
		} catch (Exception ex) {
			// Any failure during the scan returns null instead of a partial list, so callers must
			// check for null.
			groups = null;
		} finally {
			cursor.close();
		}
		return groups;
	}

	@Override
	protected Cursor openContactsCursor( boolean bToBeforeFirst ) {
		Uri uri = getQueryUriWithAccount(RawContacts.CONTENT_URI);
		Cursor cursor;
		
		if (mLastContactsQueryCursor != null && uri.equals(mLastContactsQueryUri)) {
			cursor = mLastContactsQueryCursor;
		} else {
			ContentResolver resolver = mContext.getContentResolver();
			closeQueryCursor();
			cursor = resolver.query(uri,RAWCONTACT_PROJECTION, RawContacts.DELETED+"=0", null, null);
			mLastContactsQueryUri = uri;
			mLastContactsQueryCursor = cursor;
		}
		
		// With bToBeforeFirst the cursor is moved to -1, so the next moveToNext lands on the first
		// row; with false its position is kept, which lets successive getNextContact calls step
		// through the rows.
		if (bToBeforeFirst && cursor != null) cursor.moveToPosition(-1);
		return cursor;
	}

	@Override
	public Person createPersonInstance( long id ) {
		// The new Person gets the current account filter as its owner account.
		return new ContactPerson2x(id,mAccountFilter);
	}

	@Override
	public Person getNextContact() throws AgentException {
		// Opens without rewinding, so each call consumes exactly one row of the shared cursor;
		// AgentException(6) is thrown once the rows run out.
		Cursor cursor = openContactsCursor(false);
		if (cursor == null) throw new AgentException(12);
		
		if (!cursor.moveToNext()) throw new AgentException(6);
		// The cursor uses RAWCONTACT_PROJECTION, so this is a raw contact id.
		long id = cursor.getLong(COLIDX_RAWCONTACT_ID);
		
		// Passing the shared cursor lets fromContactsDatabase read the account from the current
		// row; since it did not open that cursor it leaves it open and in place.
		return ContactPerson2x.fromContactsDatabase(mContext.getContentResolver(),id,cursor);
	}

	@Override
	public Person getContact(long id) throws AgentException {
		// A null cursor makes fromContactsDatabase query the raw contact itself and throw
		// AgentException(7) when no row exists for the id.
		return ContactPerson2x.fromContactsDatabase(mContext.getContentResolver(),id,null);
	}

	@Override
	public boolean isContactExist(long id) {
		ContentResolver resolver = mContext.getContentResolver();
		return ContactPerson2x.isExist(resolver,id);
	}
	
	@Override
	public long addContact(Person person) throws AgentException {
		ContentResolver resolver = mContext.getContentResolver();
		
		// Runs before the insert, so whatever it changes on the person is part of the data written
		// below; person must be a ContactPerson2x or the cast throws ClassCastException.
		addMyContactsGroupMember(person);
		return ContactPerson2x.insertContactsDatabase(resolver,(ContactPerson2x)person);
	}
	
	@Override
	public void updateContact(Person person) throws AgentException {
		ContentResolver resolver = mContext.getContentResolver();
		
		// Same order as addContact: group membership handling first, then the full rewrite in
		// updateContactsDatabase.
		addMyContactsGroupMember(person);
		ContactPerson2x.updateContactsDatabase(resolver,(ContactPerson2x)person);
	}
	@Override
	public boolean deleteContact(long id) throws AgentException {
		ContentResolver resolver = mContext.getContentResolver();

		// Without the sync-adapter query parameter the provider flags the raw contact as deleted
		// instead of removing it at once; the DELETED=0 filters in the queries keep such rows out
		// of listings and existence checks.
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
		boolean result = false;
		try {
			// True only when the provider reports at least one affected row; any exception yields
			// false.
			result = (resolver.delete(uri, null, null)>0);
		} catch(Exception ex) {}
		
		return result;
	}
	
	/**
	 * The static block runs when ContactPerson2x is first initialised, for example via
	 * createPersonInstance or any of its static helpers, and only then are both lookup maps
	 * filled.
	 */
	static public class ContactPerson2x extends Person {
		static {
			// s_dataKindMap maps a data-row MIME type to the DataKind class used for it; its key
			// set also drives the per-type deletes in updateContactsDatabase.
			s_dataKindMap.put(StructuredName.CONTENT_ITEM_TYPE, NameData.class);
			s_dataKindMap.put(Nickname.CONTENT_ITEM_TYPE, NicknameData.class);
			s_dataKindMap.put(Phone.CONTENT_ITEM_TYPE, PhoneData.class);
			s_dataKindMap.put(Email.CONTENT_ITEM_TYPE, EmailData.class);
			s_dataKindMap.put(Im.CONTENT_ITEM_TYPE, ImData.class);
			s_dataKindMap.put(Website.CONTENT_ITEM_TYPE, WebsiteData.class);
			s_dataKindMap.put(Event.CONTENT_ITEM_TYPE, EventData.class);
			s_dataKindMap.put(Organization.CONTENT_ITEM_TYPE, OrganizationData.class);
			// Postal rows use PostalData2x, which swaps in the field name and code tables declared
			// at the end of this class.
			s_dataKindMap.put(StructuredPostal.CONTENT_ITEM_TYPE, PostalData2x.class);
			s_dataKindMap.put(Note.CONTENT_ITEM_TYPE, NoteData.class);
			s_dataKindMap.put(Photo.CONTENT_ITEM_TYPE, PhotoData.class);
			s_dataKindMap.put(GroupMembership.CONTENT_ITEM_TYPE,GroupMemberData.class);

			////////////////////////////
			// Name
			s_hmCntMimeMap.put(1792, StructuredName.CONTENT_ITEM_TYPE);
			// s_hmCntMimeMap maps integer codes to a MIME type; many codes can share one type, and
			// each code maps to exactly one.
			s_hmCntMimeMap.put(1793, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1794, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1798, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1799, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1800, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(8193, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(8213, StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(8194, StructuredName.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			//Nickname
			s_hmCntMimeMap.put(1795, Nickname.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			// Phone
			s_hmCntMimeMap.put(2841, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2818, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2819, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2822, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2820, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2830, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2827, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2826, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2842, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2843, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2844, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2845, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2846, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2831, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2847, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2848, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2849, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2829, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2837, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2850, Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2851, Phone.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			//Email
			s_hmCntMimeMap.put(2055, Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2048, Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2052, Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2053, Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2054, Email.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			//Im
			s_hmCntMimeMap.put(3087, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3072, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3073, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3074, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3075, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3076, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3077, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3078, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3079, Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3080, Im.CONTENT_ITEM_TYPE);

			////////////////////////////
			//Website
			s_hmCntMimeMap.put(65063, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65056, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65060, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65061, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65057, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65058, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65062, Website.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65059, Website.CONTENT_ITEM_TYPE);

			////////////////////////////
			//Event
			s_hmCntMimeMap.put(1828, Event.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1826, Event.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1827, Event.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(1824, Event.CONTENT_ITEM_TYPE);

			//////////////////////////
			//Organization
			s_hmCntMimeMap.put(65046, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65040, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65043, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65047, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65041, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65044, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65048, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65042, Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65045, Organization.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			//StructuredPostal
			s_hmCntMimeMap.put(2357, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2323, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2307, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2339, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2355, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2321, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2305, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2337, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2362, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2328, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2312, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2344, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2358, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2324, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2308, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2340, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2359, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2325, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2309, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2341, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2360, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2326, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2310, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2342, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2361, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2327, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2311, StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2343, StructuredPostal.CONTENT_ITEM_TYPE);

			////////////////////////////
			//Note
			s_hmCntMimeMap.put(2560, Note.CONTENT_ITEM_TYPE);
			
			////////////////////////////
			//Photo
			s_hmCntMimeMap.put(65104, Photo.CONTENT_ITEM_TYPE);

			////////////////////////////
			//GroupMembership
			s_hmCntMimeMap.put(3333, GroupMembership.CONTENT_ITEM_TYPE);
		}

		public ContactPerson2x(long id,Account ownerAccount) {
			super(id,ownerAccount);
		}
		
		/**
		 * True if the raw contact has at least one row that is not marked deleted.
		 */
		static public boolean isExist( ContentResolver cr, long id ) {
			// Queries the single raw contact URI with all columns; a null cursor or no row gives
			// false, and finally closes the cursor even after the return value is computed.
			Cursor cursor = null;
			try {
				Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,id);
				cursor = cr.query(uri, null, RawContacts.DELETED+"=0", null, null);
				return (cursor!=null && cursor.moveToNext());
			} finally {
				if (cursor!=null) cursor.close();
			}
		}
		/**
		 * Builds a Person for raw contact id from three cursors: the raw contact row for the
		 * account, the entity rows for data, and the aggregated contact for name, lookup key,
		 * ringtone and flags.
		 */
		static public ContactPerson2x fromContactsDatabase( ContentResolver cr, long id, Cursor rawCntCursor ) throws AgentException
		{
			String sAccountName, sAccountType;
			ContactsAccess accessor;
			// Records whether this call opened rawCntCursor, so finally closes only its own cursor
			// and never one the caller passed in.
			boolean bOwnRawCursor = false;
			Cursor aggCntCursor = null;
			Cursor entityCursor = null;
			Uri uri;

			try {
				uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,id);
				Uri entUri = Uri.withAppendedPath(uri, RawContacts.Entity.CONTENT_DIRECTORY);

				// A caller's cursor is assumed to sit on the row for id; only a cursor opened here
				// is moved to its first row.
				if (rawCntCursor==null) {
					rawCntCursor = cr.query(uri, RAWCONTACT_PROJECTION, null, null, null);
					if (rawCntCursor==null) throw new AgentException(12);
					bOwnRawCursor = true;
					if (!rawCntCursor.moveToFirst()) throw new AgentException(7);
				}
				
				entityCursor = cr.query(entUri,ENTITY_PROJECTION,null,null,null);
				if (entityCursor==null) throw new AgentException(12);
				
				// Positioning on the first entity row here is also what the do-while below depends
				// on.
				if (!entityCursor.moveToFirst()) throw new AgentException(7);

				// we need to access AggregationContact
				long lAggCntId = entityCursor.getLong(COLIDX_ENTITY_CONTACT_ID);
				// The aggregate contact id comes from the first entity row; the aggregate query
				// result may be null or empty, which the check further down tolerates.
				Uri aggUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, lAggCntId);
				aggCntCursor = cr.query(aggUri, CONTACT_PROJECTION, null, null, null);
			
				// read the cursor and place to appropriate objects
				ContactPerson2x result = new ContactPerson2x(id,null);  // the OwnerAccount will be filled later

				// Null account columns stay null rather than becoming empty strings, so
				// lookupAccount sees a missing account as null, null.
				sAccountName = rawCntCursor.isNull(COLIDX_RAWCONTACT_ACCOUNT_NAME) ? null : rawCntCursor.getString(COLIDX_RAWCONTACT_ACCOUNT_NAME);
				sAccountType = rawCntCursor.isNull(COLIDX_RAWCONTACT_ACCOUNT_TYPE) ? null : rawCntCursor.getString(COLIDX_RAWCONTACT_ACCOUNT_TYPE);

				// This method is static, so account resolution goes through the instance returned
				// by getInstanceNull rather than an accessor passed in.
				accessor = ContactsAccess.getInstanceNull();
				result.setAccount(accessor.lookupAccount(sAccountName,sAccountType,true));

				// If the aggregated contact is missing, the name, lookup key, ringtone and flags
				// are simply left unset.
				if (aggCntCursor!=null && aggCntCursor.moveToFirst()) {
					result.setAggregateName(aggCntCursor.getString(COLIDX_CONTACT_DISPLAY_NAME));
					result.setLookupKey(aggCntCursor.getString(COLIDX_CONTACT_LOOKUP_KEY));
					if (!aggCntCursor.isNull(COLIDX_CONTACT_CUSTOM_RINGTONE)) result.setRingtone(aggCntCursor.getString(COLIDX_CONTACT_CUSTOM_RINGTONE));
					// Bits are collected first and added in one call; for STARRED=1 and
					// SEND_TO_VOICEMAIL=0 only FLAG_FAVORITE_STARRED is set.
					int iFlags = 0;
					if (aggCntCursor.getInt(COLIDX_CONTACT_STARRED)!=0) iFlags |= FLAG_FAVORITE_STARRED;
					if (aggCntCursor.getInt(COLIDX_CONTACT_SEND_TO_VOICEMAIL)!=0) iFlags |= FLAG_SEND_TO_VOICEMAIL;
					result.addFlags(iFlags);
				}

				// The cursor already sits on the first row, so a do-while handles it before
				// advancing; continue in a do-while jumps to the moveToNext test, so skipped rows
				// still advance the cursor.
				do {
					// Entity rows without a data id carry no data row and are skipped.
					if (entityCursor.isNull(COLIDX_ENTITY_DATA_ID)) continue;

					long lDataId = entityCursor.getLong(COLIDX_ENTITY_DATA_ID);
					String sMimeType = entityCursor.getString(COLIDX_ENTITY_MIMETYPE);
					result.addDataKind(lDataId,sMimeType,entityCursor);
				} while (entityCursor.moveToNext());

				return result;
			} catch (AgentException ex) {
				// AgentExceptions keep their own code; any other exception becomes
				// AgentException(12), and the finally block closes the cursors in both cases.
				throw ex;
			} catch (Exception ex) {
				throw new AgentException(12);
			} finally {
				if (bOwnRawCursor) rawCntCursor.close();
				if (entityCursor!=null) entityCursor.close();
				if (aggCntCursor!=null) aggCntCursor.close();
			}
		}
		static public long insertContactsDatabase( ContentResolver cr, ContactPerson2x person ) throws AgentException {
			String sAccountName = null;
			String sAccountType = null;
			Account account = person.mOwnerAccount;
			// A null or phone-local account leaves name and type null, so the raw contact is
			// inserted without an account.
			if (account != null && !account.isPhoneLocalType()) {
				sAccountName = account.mName;
				sAccountType = account.mType;
			}
			
			ContentValues values = new ContentValues();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			int iInsertIdx = 0;
			// Operation 0 creates the raw contact with ringtone, starred and voicemail as 0 or 1,
			// and aggregation suspended.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_TYPE, sAccountType);
			builder.withValue(RawContacts.ACCOUNT_NAME, sAccountName);
			builder.withValue(RawContacts.CUSTOM_RINGTONE, person.mRingtone);
			builder.withValue(RawContacts.STARRED,Integer.valueOf(person.hasFlags(FLAG_FAVORITE_STARRED)?1:0));
			builder.withValue(RawContacts.SEND_TO_VOICEMAIL,Integer.valueOf(person.hasFlags(FLAG_SEND_TO_VOICEMAIL)?1:0));
			builder.withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(RawContacts.AGGREGATION_MODE_SUSPENDED));
			ops.add(builder.build());

			// values is reused and cleared for each DataKind; a false return from toContentValues
			// drops that item. A person with a name and two phones gives ops [raw contact, name,
			// phone, phone], each data insert pointing back to index 0.
			for (DataKind data : person.mDetailData) {
				values.clear();
				if (!data.toContentValues(values, 0)) continue;

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				iInsertIdx = 0;
				// link to the raw contact inserted by the first operation
				builder.withValueBackReference(Data.RAW_CONTACT_ID, iInsertIdx);
				builder.withValues(values);
				ops.add(builder.build());
			}

			try {
				// All operations run as one batch; results[0] belongs to the raw contact insert,
				// and parseId on its URI gives the id returned to the caller.
				ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				if (results.length<1) throw new AgentException(1);
				
				Uri uri = results[0].uri;
				return ContentUris.parseId(uri);
			} catch (AgentException ex) {
				// will re-throw
				throw ex;
			} catch (Exception ex) {
				// Provider failures such as RemoteException or OperationApplicationException are
				// reported as AgentException(12).
				throw new AgentException(12);
			}
		}
		static public void updateContactsDatabase( ContentResolver cr, ContactPerson2x person ) throws AgentException {
			long lPersonId = person.mId;
			String sPersonId = String.valueOf(lPersonId);
			String[] args = new String[1];
			// Kept as an int because it is written twice: on the raw contact and again on the
			// aggregate in updateContactOptions.
			int bSendToVoiceMail = person.hasFlags(FLAG_SEND_TO_VOICEMAIL) ? 1 : 0;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI);
			args[0] = sPersonId;
			// The raw contact's account is not written here, so an update never moves a contact to
			// another account.
			builder.withSelection(RawContacts._ID+"=?",args);
			builder.withValue(RawContacts.CUSTOM_RINGTONE, person.mRingtone);
			builder.withValue(RawContacts.STARRED,Integer.valueOf(person.hasFlags(FLAG_FAVORITE_STARRED)?1:0));
			builder.withValue(RawContacts.SEND_TO_VOICEMAIL,Integer.valueOf(bSendToVoiceMail));
			builder.withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(RawContacts.AGGREGATION_MODE_SUSPENDED));
			ops.add(builder.build());

			// remove all existing data rows of the known kinds before re-inserting them
			Set<String> allKindMimeSet = s_dataKindMap.keySet();
			// One delete per registered MIME type scoped to this raw contact; rows whose MIME type
			// is not a key of s_dataKindMap are kept. The deletes precede the inserts in the
			// batch, so the freshly inserted rows are not removed.
			for (String sKindMime : allKindMimeSet) {
				builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
				builder.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
						new String[] { sPersonId, sKindMime });
				ops.add(builder.build());
			}

			ContentValues values = new ContentValues();
			for (DataKind data : person.mDetailData) {
				values.clear();
				if (!data.toContentValues(values, 0)) continue;

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				// The raw contact already exists, so its id is written directly rather than
				// through a back reference.
				builder.withValue(Data.RAW_CONTACT_ID, lPersonId);
				builder.withValues(values);
				ops.add(builder.build());
			}

			try {
				ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				if (results.length<1) throw new AgentException(1);
				// Runs only after the batch succeeds; an exception here lands in the generic catch
				// as AgentException(12) even though the batch has already been applied.
				updateContactOptions(cr,lPersonId,person.mRingtone,bSendToVoiceMail);
			} catch (AgentException ex) {
				// will re-throw
				throw ex;
			} catch (Exception ex) {
				throw new AgentException(12);
			}
		}
		/*
		 * Updates CUSTOM_RINGTONE/SEND_TO_VOICEMAIL through the lookup uri of the aggregated contact.
		 */
		static private void updateContactOptions( ContentResolver cr, long lPersonId, String sRingtone, int bSendToVoiceMail ) {
			// The raw contact URI is resolved to the lookup URI of its aggregated contact, and the
			// update goes to that single URI with no selection.
			Uri rawUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lPersonId);
			Uri contactUri = RawContacts.getContactLookupUri(cr, rawUri);
			ContentValues values = new ContentValues(2);
			values.put(Contacts.CUSTOM_RINGTONE, sRingtone);
			values.put(Contacts.SEND_TO_VOICEMAIL, bSendToVoiceMail);
			cr.update(contactUri, values, null, null);
		}
	}

	static public class PostalData2x extends PostalData {
		/**
		 * Seven postal field names, DATA4 through DATA10, stored in mFIELD_STR_NAMES_4HMCNT for
		 * the PostalData base class.
		 */
		static private final String s_FIELD_STR2_NAMES[] = {
			RawContactsEntity.DATA4
			, RawContactsEntity.DATA5, RawContactsEntity.DATA6, RawContactsEntity.DATA7
			, RawContactsEntity.DATA8, RawContactsEntity.DATA9, RawContactsEntity.DATA10
		};
		/**
		 * Seven rows of four codes, 28 in all, which are exactly the StructuredPostal codes
		 * registered in s_hmCntMimeMap; keep the two in step when adding a code.
		 */
		static private final int s_FIELD_HMCNT_MAP[][] = {
			{2357, 2323, 2307, 2339}
			,{2355, 2321, 2305, 2337}
			,{2362, 2328, 2312, 2344}
			,{2358, 2324, 2308, 2340}
			,{2359, 2325, 2309, 2341}
			,{2360, 2326, 2310, 2342}
			,{2361, 2327, 2311, 2343}
		};

		public PostalData2x(long id) {
			// Both tables are assigned after super(id), so the PostalData constructor itself still
			// sees its own values for these fields.
			super(id);
			mFIELD_STR_NAMES_4HMCNT = s_FIELD_STR2_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
		
	}
}
