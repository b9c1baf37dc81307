/*
 * Reads and writes device contacts through Android's legacy android.provider.Contacts provider,
 * presenting each contact as a Person whose details are DataKind records keyed by ContactsContract
 * MIME types. The outer class lists accounts and groups, walks People rows through one cached
 * cursor, and hands each per-contact load, insert and update to ContactPerson1x. A static block in
 * ContactPerson1x maps each MIME type to the 1x class that handles it. fromContactsDatabase
 * assembles a Person from the People row and from its organization, phone, contact-method,
 * group-membership and photo queries; insert and update write the People row first, then each
 * detail row. The *1x data classes translate between provider columns and generic fields named
 * data1, data2 and so on, and every column-index constant must stay in the same order as the
 * projection array it indexes.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.funcEngine.ContactsModel.DataKind;
import com.pelvador.AmAgent.funcEngine.ContactsModel.EmailData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.GroupMemberData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.ImData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.NameData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.NoteData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.OrganizationData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.Person;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PhoneData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PhotoData;
import com.pelvador.AmAgent.funcEngine.ContactsModel.PostalData;
import com.pelvador.AmAgent.funcEngine.Pim.Account;
import com.pelvador.AmAgent.funcEngine.Pim.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessor for the legacy contacts provider. Sequential reads share the cursor cached in
 * mLastContactsQueryCursor, so getNextContact depends on openContactsCursor's reuse rule.
 */
public class ContactsAccess1x extends ContactsAccess{
	
	public
	ContactsAccess1x(Context context, Handler defaultHandler){
		super(context, defaultHandler);
		mGroupsBaseUrl = Contacts.Groups.CONTENT_URI;
		
		// Accounts are recognised only by this name column, which is the same _sync_account column
		// that _SYNC_ACCOUNT names below.
		mCOLNAME_ACCOUNTNAME = "_sync_account";
		
		// The old contacts API has no account type column.
		mCOLNAME_ACCOUNTTYPE = null;
	}
	
	/**
	 * Replaces the caller's list contents instead of appending, so a reused list never keeps stale
	 * accounts.
	 */
	public void
	queryAccounts(List<Account> listOut){
		listOut.clear();
		ContentResolver cr = mContext.getContentResolver();
		// The distinct parameter is appended so the provider can collapse the many groups that
		// share one account. Nothing below removes duplicates itself.
		Uri qryuri = Contacts.Groups.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
		
		Cursor cur = null;
		try{
			cur = cr.query(qryuri, new String[]{ _SYNC_ACCOUNT }, null, null, null);
			while(cur.moveToNext()){
				String sAccount = cur.getString(0);
				// Groups with a null or empty account name are skipped, so purely local groups add
				// no account.
				if(TextUtils.isEmpty(sAccount)) continue;
				// Every account gets the fixed ACCOUNT_TYPE, because this API stores only the
				// account name.
				Account accData = new Account(sAccount, ACCOUNT_TYPE);
				listOut.add(accData);
			}
			
		}finally{
			if(cur != null) cur.close();
		}
	}
	

	/**
	 * Returns the groups for the current account URI, sorted by name. If any exception occurs
	 * while the rows are read, it returns null rather than a partial list.
	 */
	public List<Group>
	getGroups(){
		ContentResolver cr = mContext.getContentResolver();
		
		// Read once before the loop. When syncEverything is on, each group is reported as synced
		// whatever its own should_sync value is.
		boolean bSyncAllGroups = getShouldSyncEverything(cr);
		Uri qryUri = Contacts.Groups.CONTENT_URI;
		qryUri = this.getQueryUriWithAccount(qryUri);
		
		List<Group> listGroups = new ArrayList<Group>();
		
		Cursor cur = cr.query(qryUri, GROUP_PROJECT, null, null, "name ASC");
		try{
			while(cur.moveToNext()){
				long id = cur.getLong(COLIDX_GROUP_ID);
				String sName = cur.getString(COLIDX_GROUP_NAME);
				// A group counts as a system group exactly when its system_id column is non-null.
				boolean bSysGroup = cur.isNull(COLIDX_GROUP_SYSTEM_ID)? false: true;
				boolean bSyncGroup = bSyncAllGroups;
				if(! bSyncAllGroups){
					// The per-group flag is only consulted when syncEverything is off; any
					// non-zero value means synced.
					int nShouldSync = cur.getInt(COLIDX_GROUP_SHOULD_SYNC);
					bSyncGroup = (nShouldSync != 0);
				}
				String sAccName = null;
				if(! cur.isNull(COLIDX_GROUP_ACCOUNT_NAME)) sAccName = cur.getString(COLIDX_GROUP_ACCOUNT_NAME);
				Group groupData = new Group(id, sName, bSysGroup, bSyncGroup);
				// The account is resolved from the group's name column with the fixed type. A null
				// column passes a null name through.
				Account acc = this.lookupAccount(sAccName, ACCOUNT_TYPE, true);
				groupData.setAccount(acc);
				listGroups.add(groupData);
			}
		}catch(Exception e){
			listGroups = null;
		}finally{
			cur.close();
		}
		
		return listGroups;
	}
	
	/**
	 * Returns the People cursor for the current account URI, reusing the cached one while that URI
	 * is unchanged. This reuse is what lets repeated getNextContact calls advance through the rows
	 * one contact at a time.
	 */
	protected
	Cursor openContactsCursor(boolean bToBeforeFirst){
		Uri qryUri = Contacts.People.CONTENT_URI;
		qryUri = getQueryUriWithAccount(qryUri);
		
		Cursor cur;
		// A fresh query runs only when nothing is cached or the account-filtered URI differs from
		// the last one, for example after the account filter changes.
		if (mLastContactsQueryCursor == null || !qryUri.equals(mLastContactsQueryUri)){
			ContentResolver cr = mContext.getContentResolver();
			// closeQueryCursor is called before the cache fields are overwritten, so the previous
			// cursor is not left open.
			closeQueryCursor();
			cur = cr.query(qryUri, CONTACT_PROJECTION, null, null, "name ASC");
			mLastContactsQueryUri = qryUri;
			mLastContactsQueryCursor = cur;
		}else{
			cur = mLastContactsQueryCursor;
		}
		
		// Position -1 is before the first row, so the next moveToNext lands on row 0. Passing
		// false keeps the current position, so iteration carries on where it stopped.
		if(bToBeforeFirst && cur != null) cur.moveToPosition(-1);
		return cur;
	}
	
	/**
	 * Returns true when the syncEverything setting is absent (null). An empty value or "0" gives
	 * false, and any other value, such as "1", gives true.
	 */
	private static boolean
	getShouldSyncEverything(ContentResolver cr){
		String s = Contacts.Settings.getSetting(cr, null, "syncEverything");
		if(s == null) return true;
		if(TextUtils.isEmpty(s) || "0".equals(s)) return false;
		return true;
	}
	
	public Person
	createPersonInstance(long lId){
		// New persons take the current account filter as their account.
		return new ContactPerson1x(lId, mAccountFilter);
	}
	
	/**
	 * Advances the shared cursor one row and loads that contact. It throws AgentException(12) if
	 * no cursor could be opened and AgentException(6) once the rows run out.
	 */
	public Person
	getNextContact() throws AgentException{
		Cursor cur = openContactsCursor(false);
		if(cur == null) throw new AgentException(12);
		
		if(! cur.moveToNext()) throw new AgentException(6);
		long lId = cur.getLong(COLIDX_CONTACT_ID);
		
		ContentResolver cr = mContext.getContentResolver();
		// The cursor is passed in already positioned, so the People columns are read from it
		// without a second query.
		return ContactPerson1x.fromContactsDatabase(cr, lId, cur);
	}
	
	public Person
	getContact(long lId) throws AgentException{
		ContentResolver cr = mContext.getContentResolver();
		// A null cursor makes fromContactsDatabase query the People row by id itself.
		return ContactPerson1x.fromContactsDatabase(cr, lId, null);
	}
	
	public boolean
	isContactExist(long lId){
		ContentResolver cr = mContext.getContentResolver();
		return ContactPerson1x.isExist(cr, lId);
	}
	
	public long
	addContact(Person p) throws AgentException{
		ContentResolver cr = mContext.getContentResolver();
		return ContactPerson1x.insertContactsDatabase(cr, (ContactPerson1x)p);
	}
	
	public void
	updateContact(Person p) throws AgentException{
		ContentResolver cr = mContext.getContentResolver();
		ContactPerson1x.updateContactsDatabase(cr, (ContactPerson1x)p);
	}
	
	/**
	 * Returns true only when the provider reports at least one deleted row. Any exception from the
	 * delete is swallowed and yields false.
	 */
	public boolean
	deleteContact(long lId) throws AgentException{
		ContentResolver cr = mContext.getContentResolver();
		
		Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, lId);
		boolean bFlag = false;
		try{
			bFlag = cr.delete(person, null, null)>0;
		}catch(Exception e){
			
		}
		return bFlag;
	}
	
	/**
	 * Indices into CONTACT_PROJECTION, in its order. NameData1x and NoteData1x also read the
	 * People cursor through these.
	 */
	private static final int
	COLIDX_CONTACT_ID = 0,
	COLIDX_CONTACT_NAME = 1,
	COLIDX_CONTACT_NOTES = 2,
	COLIDX_CONTACT_PREFERRED_PHONE = 3,
	COLIDX_CONTACT_STARRED = 4,
	COLIDX_CONTACT_CUSTOM_RINGTONE = 5,
	COLIDX_CONTACT_SEND_TO_VOICEMAIL = 6,
	COLIDX_CONTACT_PHONETIC_NAME = 7,
	COLIDX_CONTACT_SYNC_ACCOUNT = 8;
	
	/**
	 * Indices into ORGANIZATION_PROJECTION, used by OrganizationData1x.
	 */
	private static final int
	COLIDX_ORGANIZATION_ID = 0,
	COLIDX_ORGANIZATION_TYPE = 1,
	COLIDX_ORGANIZATION_LABEL = 2,
	COLIDX_ORGANIZATION_COMPANY = 3,
	COLIDX_ORGANIZATION_TITLE = 4,
	COLIDX_ORGANIZATION_ISPRIMARY = 5;
	
	/**
	 * Indices into PHONE_PROJECTION, used by PhoneData1x.
	 */
	private static final int
	COLIDX_PHONE_ID = 0,
	COLIDX_PHONE_NUMBER = 1,
	COLIDX_PHONE_TYPE = 2,
	COLIDX_PHONE_LABEL = 3,
	COLIDX_PHONE_ISPRIMARY = 4;
	
	/**
	 * Indices into METHOD_PROJECTION, shared by the email, postal and IM readers because all three
	 * come from one contact_methods cursor.
	 */
	private static final int
	COLIDX_METHOD_ID = 0,
	COLIDX_METHOD_KIND = 1,
	COLIDX_METHOD_DATA = 2,
	COLIDX_METHOD_TYPE = 3,
	COLIDX_METHOD_LABEL = 4,
	COLIDX_METHOD_ISPRIMARY = 5,
	COLIDX_METHOD_AUX_DATA = 6;
	
	private static final int
	COLIDX_PHOTO_DATA = 0;
	
	/**
	 * The account name column, and the single type assigned to every account this class reports.
	 */
	private static final String
	_SYNC_ACCOUNT = "_sync_account",
	ACCOUNT_TYPE = "com.google";
	
	private static final String[]
	GROUP_PROJECT = {Contacts.Groups._ID, Contacts.Groups.NAME, Contacts.Groups.SYSTEM_ID, Contacts.Groups.SHOULD_SYNC, _SYNC_ACCOUNT };

	
	/**
	 * Indices into GROUP_PROJECTION, in its order.
	 */
	private static final int
	COLIDX_GROUP_ID = 0,
	COLIDX_GROUP_NAME = 1,
	COLIDX_GROUP_SYSTEM_ID = 2,
	COLIDX_GROUP_SHOULD_SYNC = 3,
	COLIDX_GROUP_ACCOUNT_NAME = 4;
	
	/**
	 * "display_name" and "primary_phone" are given as raw column names rather than constants.
	 */
	private static final String[]
	CONTACT_PROJECTION =  new String[] {
			Contacts.People._ID,
			"display_name",
			Contacts.People.NOTES,
			"primary_phone",
			Contacts.People.STARRED,
			Contacts.People.CUSTOM_RINGTONE,
			Contacts.People.SEND_TO_VOICEMAIL,
			Contacts.People.PHONETIC_NAME,
			_SYNC_ACCOUNT,
	};
	
	private static final String[]
	ORGANIZATION_PROJECTION = new String[]{
				Contacts.Organizations._ID,
				Contacts.Organizations.TYPE,
				Contacts.Organizations.LABEL,
				Contacts.Organizations.COMPANY,
				Contacts.Organizations.TITLE,
				Contacts.Organizations.ISPRIMARY};
	
	private static final String[]
	PHONE_PROJECTION = new String[]{
			Contacts.Phones._ID,
			Contacts.Phones.NUMBER,
			Contacts.Phones.TYPE,
			Contacts.Phones.LABEL,
			Contacts.Phones.ISPRIMARY,
	};
	
	private static final String[]
	METHOD_PROJECTION = new String[] {
			Contacts.ContactMethods._ID,
			Contacts.ContactMethods.KIND,
			Contacts.ContactMethods.DATA,
			Contacts.ContactMethods.TYPE,
			Contacts.ContactMethods.LABEL,
			Contacts.ContactMethods.ISPRIMARY,
			Contacts.ContactMethods.AUX_DATA
	};
	
	private static final String[]
	PHOTO_PROJECTION = new String[]{
			Contacts.Photos.DATA
	};
	
	/**
	 * Person for the legacy provider. Its static methods convert between provider rows and the
	 * generic DataKind list, using the mappings registered below.
	 */
	public static class ContactPerson1x extends Person{
		static{
			// Registers, for each ContactsContract MIME type, the 1x class that reads and writes
			// it in this provider.
			s_dataKindMap.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, NameData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, PhoneData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, EmailData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ImData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, OrganizationData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, PostalData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, NoteData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, PhotoData1x.class);
			s_dataKindMap.put(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, GroupMemberData1x.class);
			
			// Maps numeric keys to MIME types, and several keys share one type; for example 2818
			// and 2819 both map to Phone. The StructuredName keys recur in NameData1x's table and
			// the StructuredPostal keys in PostalData1x's table, so those lists must change
			// together.
			s_hmCntMimeMap.put(1792, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(8194, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2841, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2818, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2819, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2822, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2820, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2830, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2827, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2826, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2055, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2048, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2052, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2053, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3072, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3073, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3074, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3075, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3076, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3077, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3078, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3079, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65046, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65040, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65043, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65047, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65041, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65044, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2357, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2323, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2307, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2339, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(2560, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(65104, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			s_hmCntMimeMap.put(3333, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		}

		
		public
		ContactPerson1x(long lId, Account acc){
			super(lId, acc);
		}
		
		/**
		 * True when the person's URI returns at least one row. A null cursor yields false.
		 */
		public static boolean
		isExist(ContentResolver cr, long lId){
			Cursor cur = null;
			try{
				Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, lId);
				cur = cr.query(person, null, null, null, null);
				if(cur != null && cur.moveToNext()) return true;
			}finally{
				if(cur != null) cur.close();
			}
			
			return false;
		}
		
		/**
		 * Builds a Person from the People row and its sub-tables, giving each detail a pseudo id
		 * that is unique within this person. When cur is non-null it must already sit on the row
		 * for id.
		 */
		public static ContactPerson1x
		fromContactsDatabase(ContentResolver cr, long id, Cursor cur)
			throws AgentException{
			
			Cursor subCur = null;
			
			Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
			boolean bLocalCursor = false;
			try{
				// A cursor passed in is already positioned on the contact's row.
				if(cur == null){
					cur = cr.query(person, CONTACT_PROJECTION, null, null, null);
					bLocalCursor = true;
					if(cur == null) throw new AgentException(12);
					// A query that returns no row throws AgentException(7); a null cursor throws
					// AgentException(12).
					if(! cur.moveToFirst()) throw new AgentException(7);
				}
				
				ContactPerson1x p = new ContactPerson1x(id, null);
				
				String sAccName = cur.isNull(COLIDX_CONTACT_SYNC_ACCOUNT)? null: cur.getString(COLIDX_CONTACT_SYNC_ACCOUNT);
				// The account is resolved from the row's sync account name, with no type, through
				// the shared accessor instance.
				p.setAccount(ContactsAccess.getInstanceNull().lookupAccount(sAccName, null, true));
				
				if(! cur.isNull(COLIDX_CONTACT_CUSTOM_RINGTONE)){
					p.setRingtone(cur.getString(COLIDX_CONTACT_CUSTOM_RINGTONE));
				}
				
				int nFlags = 0;
				if(cur.getInt(COLIDX_CONTACT_STARRED) != 0) nFlags |= FLAG_FAVORITE_STARRED;
				// A null send_to_voicemail column is treated as not set, while starred is read
				// directly as an int.
				if(! cur.isNull(COLIDX_CONTACT_SEND_TO_VOICEMAIL) &&
						cur.getInt(COLIDX_CONTACT_SEND_TO_VOICEMAIL) != 0) nFlags |= FLAG_SEND_TO_VOICEMAIL;
				p.addFlags(nFlags);
				
				{
					// The name always gets pseudo id 0, and every other detail is numbered from 1
					// upward.
					long id_name = 0;
					p.addDataKind(id_name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, cur);
				}
				
				// Pseudo ids are numbered on across all data kinds.
				long id_next;
				{
					// Ids continue across kinds. For example, two organizations get 1 and 2, a
					// note gets 3, three phones get 4 to 6, and contact methods continue at 7.
					long id_ca = 1;
					
					Uri organizations = Uri.withAppendedPath(person, "organizations");
					subCur = cr.query(organizations, ORGANIZATION_PROJECTION, null, null, null);
					while(subCur.moveToNext()){
						p.addDataKind(id_ca++, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, subCur);
					}
					
					subCur.close();
					subCur = null;
					id_next = id_ca;
				}
				
				{
					long id_ca = id_next;
					
					// A note is added only when the notes column is non-null, and it is read from
					// the People cursor, not from a sub-query.
					if(! cur.isNull(COLIDX_CONTACT_NOTES)){
						String sNotes = cur.getString(COLIDX_CONTACT_NOTES);
						p.addDataKind(id_ca++, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, cur);
					}
					
					id_next = id_ca;
				}
				
				{
					long id_ca = id_next;
					
					Uri phones = Uri.withAppendedPath (person, "phones");
					subCur = cr.query(phones, PHONE_PROJECTION, null, null, null);
					while(subCur.moveToNext()){
						p.addDataKind(id_ca++, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, subCur);
					}
					
					subCur.close();
					subCur = null;
					id_next = id_ca;
				}
				
				{
					// This block advances id_next directly, so the group memberships below start
					// after the last email, postal or IM id.
					Uri contactMethods = Uri.withAppendedPath (person, "contact_methods");
					subCur = cr.query(contactMethods, METHOD_PROJECTION, null, null, null);
					while(subCur.moveToNext()){
						// Contact methods of any other kind are skipped and use up no id.
						int nKind = subCur.getInt(COLIDX_METHOD_KIND);
						switch (nKind) {
						case Contacts.KIND_EMAIL:
							p.addDataKind(id_next++, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, subCur);
							break;
						
						case Contacts.KIND_POSTAL:
							p.addDataKind(id_next++, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, subCur);
							break;
							
						case Contacts.KIND_IM:
							p.addDataKind(id_next++, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, subCur);
							break;
							
						default:
							break;
						}
					}
					
					subCur.close();
					subCur = null;
				}
				
				{
					long id_ca = id_next;
					
					Uri qryUriGm = Contacts.GroupMembership.CONTENT_URI;
					String sSelect = Contacts.GroupMembership.PERSON_ID + "=?";
					String[] args = new String[]{String.valueOf(id)};
					// Memberships are selected by person id through a bound argument.
					// GroupMemberData1x reads column 0 of this cursor, the group's id.
					subCur = cr.query(qryUriGm, new String[]{Contacts.GroupMembership.GROUP_ID}, sSelect, args, "name ASC");
					while(subCur.moveToNext()){
						p.addDataKind(id_ca++, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, subCur);
					}
					
					subCur.close();
					subCur = null;
					id_next = id_ca;
				}
				
				{
					long id_ca = id_next;
					
					Uri photo = Uri.withAppendedPath(person, "photo");
					subCur = cr.query(photo, PHOTO_PROJECTION, null, null, null);
					// Only the first photo row is used.
					if(subCur.moveToNext()){
						p.addDataKind(id_ca++, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, subCur);
					}

					subCur.close();
					subCur = null;
				}
				
				return p;
				
			}catch(AgentException ae){
				throw ae;
				
			}catch(Exception e){
				throw new AgentException(12);
			}finally{
				// Only a cursor opened here is closed. A caller's cursor stays open so
				// getNextContact can keep iterating it.
				if(bLocalCursor && cur != null) cur.close();
				// Closes a sub-cursor left open when an exception interrupted one of the blocks
				// above.
				if(subCur != null) subCur.close();
			}
		}
		
		/**
		 * Creates the People row, then inserts each detail row. nEntries counts the content
		 * written, and a contact with none is deleted again and rejected with AgentException(7).
		 */
		public static long
		insertContactsDatabase(ContentResolver cr, ContactPerson1x p) throws AgentException{
			try{
				ContentValues values = new ContentValues();
				
				int nEntries = 0;
				
				{
					NameData nd = (NameData)p.lookupUniqueDataKind(NameData.class);
					if(nd != null){
						// An empty name is still written but not counted, so a nameless contact
						// needs other content to survive.
						String sName = nd.getFieldString("data1", "");
						if(! TextUtils.isEmpty(sName)) nEntries++;
						values.put(Contacts.People.NAME, sName);
						
						String sPhoneticName = nd.getFieldString("data7", null);
						// The phonetic name is written and counted only if it contains a printable
						// character, so "  " is ignored.
						if(sPhoneticName != null && TextUtils.isGraphic(sPhoneticName)){
							nEntries++;
							values.put(Contacts.People.PHONETIC_NAME, sPhoneticName);
						}
					}
				}
				
				if (! TextUtils.isEmpty (p.mRingtone)) {
		            values.put(Contacts.PeopleColumns.CUSTOM_RINGTONE, p.mRingtone);
		        }

		        // On insert, only flags that are set are written.
		        if ((p.mFlags & FLAG_SEND_TO_VOICEMAIL) != 0) {
		        	values.put(Contacts.PeopleColumns.SEND_TO_VOICEMAIL, 1);
		        }

		        if ((p.mFlags & FLAG_FAVORITE_STARRED) != 0) {
		            values.put(Contacts.PeopleColumns.STARRED, 1);
		        }
				
				{
					NoteData nd = (NoteData)p.lookupDataKind(-1, NoteData.class);
					if(nd != null){
						String sNotes = nd.getFieldString("data1", "");
						// The note is counted even when its text is empty.
						values.put(Contacts.PeopleColumns.NOTES, sNotes);
						++nEntries;
					}
				}
				
		        // Creates the person and adds it to the My Contacts group in one call. The
		        // returned URI ends in the new row id.
		        Uri contactUri = Contacts.People.createPersonInMyContactsGroup(cr, values);
		        
		        if (contactUri == null) throw new AgentException(12);
		        long lId = ContentUris.parseId(contactUri);
		        
		        // Each detail is written under the person's subdirectory named by
		        // mCONTENT_DIRECTORY. Details with no directory, or whose toContentValues returns
		        // false, are skipped.
		        for(DataKind data: p.mDetailData){
		        	values.clear();
		        	if(data.mCONTENT_DIRECTORY != null && data.toContentValues(values, lId)){
		        		Uri uriData = Uri.withAppendedPath (contactUri, data.mCONTENT_DIRECTORY);
		        		// The photo is written with update rather than insert and is not counted
		        		// as content.
		        		if(data instanceof PhotoData){
		        			cr.update(uriData, values, null, null);
		        		}else{
		        			cr.insert(uriData, values);
		        			++nEntries;
		        		}
		        	}
		        	
		        	if(data instanceof GroupMemberData){
		        		
		        	}else{
		        		
		        	}
		        }
		        
		        // For example, a person whose only content is an empty name reaches here with 0,
		        // so the new row is removed.
		        if(nEntries == 0){
		        	cr.delete(contactUri, null, null);
		        	throw new AgentException(7);
		        }
		        
		        // The caller's Person receives the provider id.
		        p.mId = lId;
		        return lId;
			}catch(AgentException ae){
				throw ae;
				
			}catch(Exception e){
				throw new AgentException(12);
			}
		}
		
		/**
		 * Rewrites an existing contact: it updates the People row, deletes its phones,
		 * organizations and contact methods, and re-inserts every detail. Any exception becomes
		 * AgentException(12).
		 */
		public static void
		updateContactsDatabase(ContentResolver cr, ContactPerson1x p) throws AgentException {
			long lId = p.mId;
			Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, lId);
			int nEntries = 0;
			ContentValues values = new ContentValues();
			
			try{
			
			{
				NameData nd = (NameData)p.lookupUniqueDataKind(NameData.class);
				if(nd != null){
					String sName = nd.getFieldString("data1", "");
					values.put(Contacts.People.NAME, sName);
					// Unlike insert, the name counts here even when it is empty.
					++nEntries;
					
					String sPhoneticName = nd.getFieldString("data7", null);
					if(sPhoneticName != null && TextUtils.isGraphic(sPhoneticName)){
						++nEntries;
						values.put(Contacts.People.PHONETIC_NAME, sPhoneticName);
					}
				}
			}
			
			if (! TextUtils.isEmpty (p.mRingtone)){
				values.put(Contacts.PeopleColumns.CUSTOM_RINGTONE, p.mRingtone);
			}
			
			// Both flags are always written as 0 or 1, so a flag cleared on the Person also clears
			// it in the provider. Insert writes only flags that are set.
			values.put(Contacts.PeopleColumns.SEND_TO_VOICEMAIL, (p.hasFlags(FLAG_SEND_TO_VOICEMAIL))? 1: 0);
			values.put(Contacts.PeopleColumns.STARRED, (p.hasFlags(FLAG_FAVORITE_STARRED))? 1: 0);

			{
				NoteData nd = (NoteData)p.lookupDataKind(-1, NoteData.class);
				if(nd != null){
					String sNotes = nd.getFieldString("data1", null);
					values.put(Contacts.PeopleColumns.NOTES, sNotes);
					++nEntries;
				}
			}
			
			cr.update(contactUri, values, null, null);
			
			// Only these three sub-tables are cleared before re-insertion. Group memberships and
			// the photo are not deleted here.
			deleteContactEntries(cr, contactUri, "phones");
			deleteContactEntries(cr, contactUri, "organizations");
			deleteContactEntries(cr, contactUri, "contact_methods");
			
			for(DataKind data: p.mDetailData){
				values.clear();
				if(data.mCONTENT_DIRECTORY != null && data.toContentValues(values, lId)){
					Uri uriData = Uri.withAppendedPath(contactUri, data.mCONTENT_DIRECTORY);
					if(data instanceof PhotoData){
						cr.update(uriData, values, null, null);
					}else{
						cr.insert(uriData, values);
						++nEntries;
					}
				}
				
				if(data instanceof GroupMemberData){
				
				}else{
				
				}
			}
			
			// A contact left with no counted content is deleted without an exception. Otherwise it
			// is put into My Contacts.
			if(nEntries == 0){
				cr.delete(contactUri, null, null);
			}else{
				Contacts.People.addToMyContactsGroup(cr, lId);
			}
			
			}catch(Exception e){
				throw new AgentException(12);
			}
		}
		
		/**
		 * Deletes every row of one sub-directory of a contact and returns the number of rows
		 * deleted. All ids are collected and the cursor is closed before any delete runs.
		 */
		private static int
		deleteContactEntries(ContentResolver cr, Uri contactUri, String sDataDirectoryType){
			Uri uri = Uri.withAppendedPath(contactUri, sDataDirectoryType);
			String[] PROJECTION = { Contacts.People._ID };
			Cursor cur = cr.query(uri, PROJECTION, null, null, null);
			ArrayList<Long> list = new ArrayList<Long>();
			try {
				if (cur.moveToFirst()) {
					do {
						list.add(cur.getLong(0));
					} while (cur.moveToNext());
				}
			} finally {
				cur.close();
			}
			// Organization rows are deleted through the global organizations table.
			if(sDataDirectoryType.equals("organizations")){
				uri = Contacts.Organizations.CONTENT_URI;
			}
			
			int nDelRows = 0;
			try{
				// An exception stops the loop; the count reached so far is returned.
				for (long id : list) {
					Uri contactMethod = ContentUris.withAppendedId(uri, id);
					nDelRows += cr.delete(contactMethod, null, null);
				}
			}catch(Exception e){
				
			}
			return nDelRows;
		}
		
	}
	
	
	/**
	 * Name detail: data1 holds the display name and data7 the phonetic name.
	 */
	public static class NameData1x extends NameData{
		private static final String[] s_FIELD_STR_NAMES = new String[]{
			"data1", "data7"
		};
		
		/**
		 * One row per entry of s_FIELD_STR_NAMES, in the same order. Its keys match the
		 * StructuredName entries in s_hmCntMimeMap.
		 */
		private static final int[][]
		s_FIELD_HMCNT_MAP = new int[][]{
			{1792},
			{8194},
		};
		
		public 
		NameData1x(long iId){
			super(iId);
			mFIELD_STR_NAMES = s_FIELD_STR_NAMES;
			mFIELD_STR_NAMES_4HMCNT = s_FIELD_STR_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			// Reads the People cursor through the contact column indices. The name is set even
			// when the column is null.
			String sName = cur.getString(COLIDX_CONTACT_NAME);
			setField("data1", sName);			
			if(! cur.isNull(COLIDX_CONTACT_PHONETIC_NAME)){
				sName = cur.getString(COLIDX_CONTACT_PHONETIC_NAME);
				setField("data7", sName);
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			String sDisplayName = this.getFieldString("data1", "");
			String sPhoneticName = this.getFieldString("data7", null);
			values.put(Contacts.People.NAME, sDisplayName);
			// The phonetic name may be null, and is then put as null.
			values.put(Contacts.People.PHONETIC_NAME, sPhoneticName);
			return true;
		}
	}
	

	/**
	 * Phone detail: data1 holds the number, data2 the type, and data3 the label, which is set only
	 * for custom types.
	 */
	public static class PhoneData1x extends PhoneData{
		public
		PhoneData1x(long id){
			super(id);
			mCONTENT_DIRECTORY = "phones";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			int nType = cur.getInt(COLIDX_PHONE_TYPE);
			int nFlags = cur.getInt(COLIDX_PHONE_ISPRIMARY);
			setPrimary(nFlags != 0);
			setField("data2", nType);
			setField("data1", cur.getString(COLIDX_PHONE_NUMBER));
			if(nType == Contacts.Phones.TYPE_CUSTOM){
				setField("data3", cur.getString(COLIDX_PHONE_LABEL));
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// An unset type defaults to TYPE_OTHER. The label is written only for custom types and
			// is null otherwise.
			int nType = this.getFieldInt("data2", Contacts.Phones.TYPE_OTHER);
			String sLabel = (nType == Contacts.Phones.TYPE_CUSTOM)? 
					getFieldString("data3", ""): null;
			String sNumber = getFieldString("data1", "");
			values.put(Contacts.PhonesColumns.TYPE, nType);
			values.put(Contacts.PhonesColumns.LABEL, sLabel);
			values.put(Contacts.PhonesColumns.NUMBER, sNumber);
			// The primary flag becomes 1 or 0 in ISPRIMARY.
			values.put(Contacts.PhonesColumns.ISPRIMARY, hasFlags(FLAG_PRIMARY)? 1: 0);
			return true;
		}
	}
	
	/**
	 * Email detail stored as a contact method. Its fields follow the same data1, data2 and data3
	 * layout as phones.
	 */
	public static class EmailData1x extends EmailData{
		public
		EmailData1x(long id){
			super(id);
			mCONTENT_DIRECTORY = "contact_methods";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			int nType = cur.getInt(COLIDX_METHOD_TYPE);
			int nIsPrimary = cur.getInt(COLIDX_METHOD_ISPRIMARY);
			setPrimary(nIsPrimary != 0);
			setField("data2", nType);
			setField("data1", cur.getString(COLIDX_METHOD_DATA));
			if(nType == Contacts.ContactMethods.TYPE_CUSTOM){
				setField("data3", cur.getString(COLIDX_METHOD_LABEL));
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// An unset type defaults to TYPE_HOME.
			int nType = this.getFieldInt("data2", Contacts.ContactMethods.TYPE_HOME);
			String sLabel = (nType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)? 
					getFieldString("data3", ""): null; 
			String sAddress = getFieldString("data1", "");
			
			values.put(Contacts.ContactMethodsColumns.TYPE, nType);
			// KIND_EMAIL is what sends this row to the email case when fromContactsDatabase reads
			// it back.
			values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
			values.put(Contacts.ContactMethodsColumns.DATA, sAddress);
			values.put(Contacts.ContactMethodsColumns.LABEL, sLabel);
			values.put(Contacts.ContactMethodsColumns.ISPRIMARY, hasFlags(FLAG_PRIMARY)? 1: 0);
			return true;
		}
	}
	
	
	/**
	 * Group membership detail: data1 holds the group id, read from column 0 of the membership
	 * cursor.
	 */
	public static class GroupMemberData1x extends GroupMemberData{
		public
		GroupMemberData1x(long iId){
			super(iId);
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			setField("data1", cur.getLong(0));
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// iId is the person's provider id, passed in by insert and update.
			values.put(Contacts.GroupMembership.PERSON_ID, iId);
			values.put(Contacts.GroupMembership.GROUP_ID, getFieldLong("data1", 0));
			return true;
		}
	}
	
	
	/**
	 * Postal detail stored as a contact method. It keeps the whole address in data1 and never sets
	 * a primary flag.
	 */
	public static class PostalData1x extends PostalData{
		private static final String[]
		s_FIELD_STR2_NAMES = new String[]{
			ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
		};
		
		/**
		 * A single row: all four keys apply to the one FORMATTED_ADDRESS field. These are the same
		 * keys registered for StructuredPostal in s_hmCntMimeMap.
		 */
		private static final int[][]
		s_FIELD_HMCNT_MAP = new int[][]{
			{ 2357, 2323, 2307, 2339 },
		};
		
		public
		PostalData1x(long id){
			super(id);
			mFIELD_STR_NAMES_4HMCNT = s_FIELD_STR2_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
			mCONTENT_DIRECTORY = "contact_methods";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			int nType = cur.getInt(COLIDX_METHOD_TYPE);
			setField("data2", nType);
			setField("data1", cur.getString(COLIDX_METHOD_DATA));
			if(nType == Contacts.ContactMethods.TYPE_CUSTOM){
				setField("data3", cur.getString(COLIDX_METHOD_LABEL));
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// An unset type defaults to TYPE_HOME, and KIND_POSTAL marks the row for the postal
			// case on reading.
			int nType = this.getFieldInt("data2", Contacts.ContactMethods.TYPE_HOME);
			String sLabel = (nType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)? 
					getFieldString("data3", ""): null;
			String sPostal = getFieldString("data1", "");
			values.put(Contacts.ContactMethodsColumns.TYPE, nType);
			values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_POSTAL);
			values.put(Contacts.ContactMethodsColumns.DATA, sPostal);
			values.put(Contacts.ContactMethodsColumns.LABEL, sLabel);
			return true;
		}
	}
	
	
	/**
	 * Organization detail: data1 holds the company, data4 the title, data2 the type and data3 the
	 * custom label.
	 */
	public static class OrganizationData1x extends OrganizationData{
		public
		OrganizationData1x(long id){
			super(id);
			mCONTENT_DIRECTORY = "organizations";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			int nType = cur.getInt(COLIDX_ORGANIZATION_TYPE);
			String sCompany = cur.getString(COLIDX_ORGANIZATION_COMPANY);
			String sTitle = cur.getString(COLIDX_ORGANIZATION_TITLE);
			setField("data2", nType);
			// Empty company or title values are left unset rather than stored as "".
			if(! TextUtils.isEmpty(sCompany)) setField("data1", sCompany);
			if(! TextUtils.isEmpty(sTitle)) setField("data4", sTitle);
			if(nType == Contacts.Organizations.TYPE_CUSTOM){
				setField("data3", cur.getString(COLIDX_ORGANIZATION_LABEL));
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// An unset type defaults to TYPE_WORK, and missing company or title are written as "".
			int nType = this.getFieldInt("data2", Contacts.Organizations.TYPE_WORK);
			String sLabel = (nType == Contacts.Organizations.TYPE_CUSTOM)? 
					getFieldString("data3", ""): null; 
			String sCompany = getFieldString("data1", "");
			String sTitle = getFieldString("data4", "");
			
			values.put(Contacts.Organizations.TYPE, nType);
			values.put(Contacts.Organizations.COMPANY, sCompany);
			values.put(Contacts.Organizations.TITLE, sTitle);
			values.put(Contacts.Organizations.LABEL, sLabel);
			return true;
		}
	}
	
	
	/**
	 * IM detail stored as a contact method. The protocol lives in AUX_DATA and is mirrored into
	 * data5 and into data2 as protocol id plus one.
	 */
	public static class ImData1x extends ImData{
		public
		ImData1x(long id){
			super(id);
			mCONTENT_DIRECTORY = "contact_methods";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			int nType = cur.getInt(COLIDX_METHOD_TYPE);
			setField("data1", cur.getString(COLIDX_METHOD_DATA));
			
			String sAuxData = cur.getString(COLIDX_METHOD_AUX_DATA);
			// Only a numeric protocol is kept. Any other decoded value leaves data2 and data5
			// unset.
			Object protObj = Contacts.ContactMethods.decodeImProtocol(sAuxData);
			if(protObj != null && protObj instanceof Number){
				int nProtId = ((Number)protObj).intValue();
				setField("data5", nProtId);
				// For example, protocol id 0 is stored as data2 = 1, and toContentValues subtracts
				// the 1 again.
				setField("data2", nProtId + 1);
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// The stored type is the predefined protocol id plus one.
			int nProtId = this.getFieldInt("data2", 1) - 1;
			String sAddr = getFieldString("data1", "");
			String sEncProt = Contacts.ContactMethods.encodePredefinedImProtocol(nProtId);
			// The contact-method type is always TYPE_OTHER with a null label; the protocol alone
			// distinguishes IM entries.
			values.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethods.TYPE_OTHER);
			values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_IM);
			values.put(Contacts.ContactMethodsColumns.DATA, sAddr);
			values.putNull(Contacts.ContactMethodsColumns.LABEL);
			values.put(Contacts.ContactMethodsColumns.AUX_DATA, sEncProt);
			return true;
		}
	}
	
	
	/**
	 * Note detail whose text lives in the People row's notes column, in data1.
	 */
	public static class NoteData1x extends NoteData{
		public
		NoteData1x(long id){
			super(id);
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			// This reads the People cursor passed in by fromContactsDatabase.
			setField("data1", cur.getString(COLIDX_CONTACT_NOTES));
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// A missing note is written as "".
			values.put(Contacts.PeopleColumns.NOTES, getFieldString("data1", ""));
			return true;
		}
	}
	
	
	/**
	 * Photo detail holding the image bytes in data15.
	 */
	public static class PhotoData1x extends PhotoData{
		
		public 
		PhotoData1x(long iId){
			super(iId);
			mCONTENT_DIRECTORY = "photo";
		}
		
		public void
		setDataFromDatabase(Cursor cur){
			// A null photo blob leaves data15 unset.
			if(!cur.isNull(COLIDX_PHOTO_DATA)){
				byte[] bytes = cur.getBlob(COLIDX_PHOTO_DATA);
				setField("data15", bytes);
			}
		}
		
		public boolean
		toContentValues(ContentValues values, long iId){
			// Whatever getFieldBytes returns for data15 is written to the photo row through the
			// update in insert or update.
			values.put(Contacts.Photos.DATA, getFieldBytes("data15"));
			return true;
		}
	}
}
