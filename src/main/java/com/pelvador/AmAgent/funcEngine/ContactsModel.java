/*
 * Converts contact details between rows of the Android contacts provider (read from a Cursor,
 * written to ContentValues) and a compact binary record format written to a ByteBuffer and read
 * from a DataInputStreamX. Each DataKind subclass holds one data row in a map keyed by provider
 * column name. Per-kind tables map each string field and type index to a numeric element code.
 * Person owns a list of these kinds plus person-level values such as ringtone and flags. Its
 * encode writes a count-prefixed run of element records, and decodeFrom reads them back and routes
 * each element by its code, either to a kind created through the static registries or to a
 * person-level field.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelvador.AmAgent.DataInputStreamX;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactsModel {
    protected final static String DBTAG = "ContactsModel";

	/**
	 * Writes the value as lowercase hex text with flags 0 and no label, so 255 becomes the two
	 * bytes "ff" with a length field of 2; readers parse it back with base 16.
	 */
	public static void addDetailItem(ByteBuffer dest, long id, int type, long value) throws UnsupportedEncodingException, BufferOverflowException {
		addDetailItem(dest, id, type, 0, Long.toHexString(value), null);
	}

	/**
	 * Each record is a 10-byte header (4-byte id, 2-byte type, 2-byte flags, 2-byte length)
	 * followed by the UTF-8 value and, when a label is given, a zero byte and the UTF-8 label. The
	 * length counts all of these, so value "abc" with label "Home" gives 3 + 1 + 4 = 8. Id, type,
	 * flags and length are narrowed by casts, and a full buffer raises BufferOverflowException
	 * partway through, which callers handle by resetting to a mark.
	 */
	public static void addDetailItem (ByteBuffer dest, long id, int type, int flags, String value, String label) throws UnsupportedEncodingException, BufferOverflowException {
		byte [] vBuf = null, lBuf = null;
		int   lValue = 0, lLabel = 0;
		int   nLength;

		if (value != null) {
			vBuf = value.getBytes("UTF-8");
		}

		if (label != null) {
			lBuf = label.getBytes("UTF-8");
		}

		if (vBuf != null) {
			lValue = vBuf.length;
		}

		if (lBuf != null) {
			// The extra byte is the zero separator written before the label; decoders split on it
			// to recover the value and the label.
			lLabel = lBuf.length + 1;
		}

		nLength = lValue + lLabel;

		dest.putInt((int)id);
		dest.putShort((short)type);
		dest.putShort((short)flags);
		dest.putShort((short)nLength);
		if (lValue > 0) {
			dest.put(vBuf);
		}

		if (lLabel > 0) {
			dest.put((byte)0);
			dest.put(lBuf);
		}
	}

	/**
	 * Writes the bytes as they are, with no text encoding, and only when the header, the bytes and
	 * spare room fit under the limit; otherwise it writes nothing and does not throw. With
	 * position 100 and limit 200, an 80-byte array gives 100 + 90 + 1 = 191 < 200 and is written,
	 * while a 90-byte array gives 201 and is skipped.
	 */
	public static void addDetailItem(ByteBuffer dest, long id, int type, byte[] raw) throws BufferOverflowException {
		int nPos = dest.position();
		int nLmt = dest.limit();
		int nLen = 10 + raw.length;

		if (nPos + nLen + 1 < nLmt) {
			dest.putInt((int)id);
			dest.putShort((short)type);
			dest.putShort((short)0);
			dest.putShort((short)raw.length);
			dest.put(raw);
		}
	}

	/**
	 * One contact data row held as column-name to value pairs in mFields. The name arrays say
	 * which columns are read from a cursor and written to ContentValues for each Java type.
	 * Subclasses replace these arrays in their constructors, after the initializers below have
	 * run.
	 */
	public static class DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int FLAG_PRIMARY = 0x100;

		public final static String FIELD_DATA = "data1";
		public final static String FIELD_TYPE = "data2";
		public final static String FIELD_LABEL = "data3";

		protected long   mId;
		protected int    mFlags;
		protected String mKind;

		protected String   mCONTENT_DIRECTORY;

		/**
		 * Defaults read from the database: the data and label columns as strings and the type
		 * column as an int.
		 */
		protected String[] mFIELD_STR_NAMES = { FIELD_DATA, FIELD_LABEL };
		protected String[] mFIELD_INT_NAMES = { FIELD_TYPE };
		protected String[] mFIELD_BIN_NAMES;
		protected String[] mFIELD_LONG_NAMES;

		/**
		 * String fields that take part in the binary format; entry i pairs with row i of
		 * mMAP_HMCNTTYPE_ARRAY.
		 */
		protected String[] mFIELD_STR_NAMES_4HMCNT = { FIELD_DATA };

		/**
		 * Row i lists the element codes for string field i, indexed by the type value. For
		 * example, PhoneData's single row maps type 2 to code 0xB03. When the array is null, the
		 * kind has no binary mapping, and both encode and setDataFromHmContactInfo do nothing.
		 */
		protected int[][]  mMAP_HMCNTTYPE_ARRAY;

    	protected Map <String, Object> mFields = new HashMap <String, Object> ();


		final public String[] getStringFieldNames() {
			return mFIELD_STR_NAMES;
		}

		final public String[] getIntFieldNames() {
			return mFIELD_INT_NAMES;
		}

		final public String[] getBytesFieldNames() {
			return mFIELD_BIN_NAMES;
		}

		final public String[] getLongFieldNames() {
			return mFIELD_LONG_NAMES;
		}

		final public String[] getStringFieldNamesForHmTypeMapping() {
			return mFIELD_STR_NAMES_4HMCNT;
		}

		final public int[][] getHmTypeMappingArray() {
			return mMAP_HMCNTTYPE_ARRAY;
		}

		protected DataKind(long id, String mimeType) {
			mId   = id;
			mKind = mimeType;
		}

		final public long getId() {
			return mId;
		}

		final public int getFlags() {
			return mFlags;
		}

		/**
		 * True only when every requested bit is set, so hasFlags(0) is always true.
		 */
		final public boolean hasFlags(int flags) {
			return (mFlags & flags) == flags;
		}

		final public DataKind addFlags(int flags) {
			mFlags |= flags;
			return this;
		}

		final public DataKind clearFlags(int flags) {
			mFlags &= ~flags;
			return this;
		}

		final public DataKind setPrimary(boolean bPri) {
		    if (bPri) {
		    	addFlags (FLAG_PRIMARY);
		    } else {
		    	clearFlags (FLAG_PRIMARY);
		    }
			return this;
		}

		final public String getKindMimeType() {
			return mKind;
		}

		final public DataKind setKindMimeType(String sKind) {
			mKind = sKind;
			return this;
		}

		/**
		 * Gives -1 when the type is unset or is stored as something other than an Integer.
		 */
		final public int getType() {
			return getFieldInt(FIELD_TYPE, -1);
		}

		final public DataKind setType(int type) {
			setField(FIELD_TYPE, Integer.valueOf(type));
			return this;
		}

		final public String getLabel() {
			return getFieldString(FIELD_LABEL, null);
		}

		final public DataKind setLabel(String label) {
			setField(FIELD_LABEL, label);
			return this;
		}

		final public Object getData() {
			return mFields.get(FIELD_DATA);
		}

		final public DataKind setData(Object data) {
			mFields.put(FIELD_DATA, data);
            return this;
		}

		/**
		 * The typed getters return the default when the key is absent or holds another class. A
		 * Long under the key makes getFieldInt return the default.
		 */
		final public int getFieldInt(String field, int defaultValue) {
			Object obj;

			obj = mFields.get(field);
			if (obj != null && obj instanceof Integer) {
				return ((Integer) obj).intValue();
			}
			return defaultValue;
		}

		final public long getFieldLong(String field, int defaultValue) {
			Object obj;

			obj = mFields.get(field);
			if (obj != null && obj instanceof Long) {
				return ((Long) obj).longValue();
			}
			return defaultValue;
		}

		final public String getFieldString(String field, String defaultValue) {
			Object obj;

			obj = mFields.get(field);
			if (obj != null && obj instanceof String) {
				return (String) obj;
			}
			return defaultValue;
		}

		final public byte[] getFieldBytes(String field) {
			Object obj;

			obj = mFields.get(field);
			if (obj != null && obj instanceof byte[]) {
				return (byte[])obj;
			}
			return null;
		}

		final public Object getFieldValue(String field) {
			return mFields.get(field);
		}

		final public DataKind setField(String field, Object data) {
			mFields.put (field, data);
			return this;
		}

		/**
		 * Clears the map first so that no column from an earlier row survives. mFlags is not
		 * cleared; only the primary bit is set or cleared, and only when the cursor has an
		 * is_super_primary column. A null column leaves its key absent, so the typed getters fall
		 * back to their defaults.
		 */
		public void setDataFromDatabase(Cursor cursor) {
			String[] NAMES_INT, NAMES_STR, NAMES_BIN, NAMES_LONG;
			String   field;
        	int      i, index;

        	NAMES_INT   = mFIELD_INT_NAMES;
        	NAMES_STR   = mFIELD_STR_NAMES;
        	NAMES_BIN   = mFIELD_BIN_NAMES;
        	NAMES_LONG  = mFIELD_LONG_NAMES;

        	mFields.clear ();

			if ((index = cursor.getColumnIndex ("is_super_primary")) != -1) {
				setPrimary (cursor.getInt (index) != 0);
			}

            if (NAMES_INT != null) {
            	for (i = 0; i < NAMES_INT.length; i++) {
            		field = NAMES_INT [i];
            		index = cursor.getColumnIndex (field);
					if (!cursor.isNull(index)) {
						setField (field, Integer.valueOf(cursor.getInt (index)));
        	    	}
    	        }
            }

            if (NAMES_STR != null) {
            	for (i = 0; i < NAMES_STR.length; i++) {
            		field = NAMES_STR [i];
            		index = cursor.getColumnIndex (field);
					if (!cursor.isNull(index)) {
						setField (field, cursor.getString (index));
        	    	}
    	        }
            }

            if (NAMES_LONG != null) {
            	for (i = 0; i < NAMES_LONG.length; i++) {
            		field = NAMES_LONG [i];
            		index = cursor.getColumnIndex (field);
					if (!cursor.isNull(index)) {
						setField (field, Long.valueOf(cursor.getLong (index)));
        	    	}
    	        }
            }

            if (NAMES_BIN != null) {
            	for (i = 0; i < NAMES_BIN.length; i++) {
            		field = NAMES_BIN [i];
            		index = cursor.getColumnIndex (field);
					if (!cursor.isNull(index)) {
						setField (field, cursor.getBlob (index));
        	    	}
    	        }
            }
		}

        /**
         * Fills the kind from one decoded element: the UTF-8 bytes are split on zero bytes into a
         * value and an optional label. The element code is searched for in the mapping table. The
         * row that holds it picks the string field and the column picks the type index, so
         * PhoneData given 0xB03 stores the number under data1 and 2 under data2. An empty value
         * leaves the kind unchanged.
         */
        public void setDataFromHmContactInfo(int hmCInfoType, int flags, byte[] rawData) throws Exception {
        	String[] pair, NAMES_STR;
        	String   sData, sLabel, sFieldName;
        	int      i, j, nFieldIdx, nTypeIdx;

        	nFieldIdx = -1;
       		nTypeIdx = -1;

        	if (mMAP_HMCNTTYPE_ARRAY == null) {
        		return;
        	}

        	if (mFIELD_STR_NAMES_4HMCNT == null) {
        		return;
        	}

        	pair = (new String (rawData, "UTF-8")).split ("\0");
        	if (pair == null) {
            	return;
        	}

        	if (TextUtils.isEmpty(pair[0])){
        		return;
        	}

        	sData  = pair [0];
    		sLabel = null;
			if (pair.length > 1) {
				sLabel = pair[1];
			}

	    	// Flags are taken from the element before the search, so they are replaced even when
	    	// the code is not in the table.
	    	mFlags = flags;
	    	// stop at the first field/type pair mapped to this type
        	search:
        	for (i = 0; i < mFIELD_STR_NAMES_4HMCNT.length; i ++) {
        		// NicknameData lists the same code six times, so this search always stops at
        		// column 0 and its type is always 0.
        		for (j = 0; j < mMAP_HMCNTTYPE_ARRAY[i].length; j ++) {
        			if (hmCInfoType == mMAP_HMCNTTYPE_ARRAY[i][j]) {
        				nFieldIdx = i;
        				nTypeIdx = j;
        				break search;
        			}
        		}
        	}

        	// The type and custom label are stored only for kinds that keep an int field list.
        	// NameData sets that list to null, so its elements set only their string field.
        	if (nFieldIdx != -1) {
	        	NAMES_STR = mFIELD_STR_NAMES_4HMCNT;

		        sFieldName = NAMES_STR[nFieldIdx];
		        setField (sFieldName, sData);
		        if (mFIELD_INT_NAMES != null) {
		        	setField (FIELD_TYPE, Integer.valueOf(nTypeIdx));
	        	    // A label is kept only for type index 0, the custom type, which matches encode
	        	    // reading the label only for that type.
	        	    if (nTypeIdx == TYPE_CUSTOM && !TextUtils.isEmpty(sLabel)) {
	        		    setField (FIELD_LABEL, sLabel);
	        	    }
	        	}
        	}
        }

        /**
         * Writes one record for each mapped string field that is non-empty and whose type index
         * fits the field's row, and returns how many records it wrote. For OrganizationData with a
         * company and a title and type 1, it writes codes 0xFE10 and 0xFE11 and returns 2.
         */
        public int encode(ByteBuffer dest) throws BufferOverflowException, UnsupportedEncodingException {
        	String[] NAMES_STR;
			String   sData = null, sLabel = null;
			int[]    MAP_HMCNTTYPE_TYPE;
			int      nType, nCount = 0;

			if (mMAP_HMCNTTYPE_ARRAY == null) {
				return 0;
			}

			if (mFIELD_STR_NAMES_4HMCNT == null) {
				return 0;
			}

			// An unset type is read as -1 and encoded with index 0 but without a label, because
			// the label is fetched only when the stored type is exactly 0. In NameData, data2
			// holds the given name as a String, so this also yields -1 there.
			nType = getFieldInt(FIELD_TYPE, -1);
			if (nType == TYPE_CUSTOM) {
				sLabel = getFieldString(FIELD_LABEL, null);
			}

			if (nType < 0) {
				nType = 0;
			}

			NAMES_STR = mFIELD_STR_NAMES_4HMCNT;
			for (int i = 0; i < NAMES_STR.length; i++) {
				sData = getFieldString(NAMES_STR[i], null);
				MAP_HMCNTTYPE_TYPE = mMAP_HMCNTTYPE_ARRAY[i];
				if (!TextUtils.isEmpty(sData) && nType < MAP_HMCNTTYPE_TYPE.length) {
					addDetailItem (dest, mId, MAP_HMCNTTYPE_TYPE[nType], mFlags, sData, sLabel);
					nCount += 1;
				}
			} 
			return nCount;
        }

        /**
         * Builds a provider row for this kind: the mimetype, then the int, string, binary and long
         * columns whose stored values have the matching class. Strings come from the binary-mapped
         * list rather than the database list, so a custom label is written only through the
         * custom-type branch. Returns whether any typed column was added; mimetype and label do
         * not count.
         */
        public boolean toContentValues(ContentValues values, long personId) {
        	String[] NAMES_INT, NAMES_STR, NAMES_BIN, NAMES_LONG;
        	String   field;
        	int      i;
        	boolean  hasData, hasField;

        	NAMES_INT   = mFIELD_INT_NAMES;
        	NAMES_STR   = mFIELD_STR_NAMES_4HMCNT;
        	NAMES_BIN   = mFIELD_BIN_NAMES;
        	NAMES_LONG  = mFIELD_LONG_NAMES;
        	hasData     = false;
        	hasField    = NAMES_INT != null && NAMES_STR != null && NAMES_BIN != null && NAMES_LONG != null;
        	if (mKind == null || hasField) {
            	return hasData;
        	}

        	// TYPE =============================================
			values.put("mimetype", mKind);

            if (NAMES_INT != null) {
            	for (i = 0; i < NAMES_INT.length; i++) {
            		field = NAMES_INT [i];
            		Object obj = mFields.get (field);
        	    	if (obj != null && obj instanceof Integer) {
        	    		values.put (field, (Integer)obj);
            			hasData |= true;
        	    	}
    	        }
            }

			// The label column is written only for the custom type, and it is written before the
			// string loop, so a mapped string field with the same name would replace it.
			if (getType() == TYPE_CUSTOM) {
				String sLabel = getFieldString(FIELD_LABEL, null);
				if (sLabel != null) {
					values.put(FIELD_LABEL, sLabel);
				}
			}

            // STR =============================================
            if (NAMES_STR != null) {
            	for (i = 0; i < NAMES_STR.length; i++) {
            		field = NAMES_STR [i];
        	    	Object obj = mFields.get (field);
        	    	if (obj != null && obj instanceof String) {
        	    		values.put (field, (String)obj);
            			hasData  |= true;
        	    	}
    	        }
            }

            // BIN =============================================
            if (NAMES_BIN != null) {
            	for (i = 0; i < NAMES_BIN.length; i++) {
            		field = NAMES_BIN [i];
        	    	Object obj = mFields.get (field);
        	    	if (obj != null && obj instanceof byte []) {
        	    		values.put (field, (byte [])obj);
            			hasData  |= true;
        	    	}
    	        }
            }

            // LONG =============================================
            if (NAMES_LONG != null) {
            	for (i = 0; i < NAMES_LONG.length; i++) {
            		field = NAMES_LONG [i];
        	    	Object obj = mFields.get (field);
        	    	if (obj != null && obj instanceof Long) {
        	    		values.put (field, (Long)obj);
            			hasData  |= true;
        	    	}
    	        }
            }

        	// is_super_primary is written only for phone rows that produced data, taken from the
        	// primary flag that setDataFromDatabase or setPrimary left.
        	if (hasData && this instanceof PhoneData) {
        		values.put("is_super_primary", hasFlags (FLAG_PRIMARY) ? 1 : 0);
        	}
        	return hasData;
        }

        public void dump() {
        }
	}

	/**
	 * Structured name: nine string fields, each with a single-column row, so every name part maps
	 * to exactly one element code at type index 0.
	 */
	public static class NameData extends DataKind {
		public final static String FIELD_DISPLAY_NAME = FIELD_DATA;
		public final static String FIELD_PREFIX = "data4";
		public final static String FIELD_GIVEN_NAME = "data2";
		public final static String FIELD_MIDDLE_NAME = "data5";
		public final static String FIELD_FAMILY_NAME = "data3";
		public final static String FIELD_SUFFIX = "data6";
		public final static String FIELD_PHONETIC_GIVEN_NAME = "data7";
		public final static String FIELD_PHONETIC_FAMILY_NAME = "data9";
		public final static String FIELD_PHONETIC_MIDDLE_NAME = "data8";

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/name";

		/**
		 * Row order follows s_FIELD_STR_NAMES, so given name (data2) maps to 0x701 and the last
		 * phonetic entry, data9, maps to 0x2002.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0x700 },
			{ 0x701 },
			{ 0x702 },
			{ 0x706 },
			{ 0x707 },
			{ 0x708 },
			{ 0x2001 },// phonetic given name
			{ 0x2015 },// phonetic middle name
			{ 0x2002 } // phonetic family name
		};

		private static final String[] s_FIELD_STR_NAMES = new String[] {
			FIELD_DATA,
			FIELD_GIVEN_NAME,
			FIELD_FAMILY_NAME,
			FIELD_PREFIX,
			FIELD_MIDDLE_NAME,
			FIELD_SUFFIX,
			FIELD_PHONETIC_GIVEN_NAME,
			FIELD_PHONETIC_MIDDLE_NAME,
			FIELD_PHONETIC_FAMILY_NAME
		};

		public NameData(long id) {
			super(id, CONTENT_MIME_TYPE);

			// With no int fields, decoded name elements store no type, and toContentValues writes
			// no type column.
			mFIELD_INT_NAMES = null;
			mFIELD_STR_NAMES = s_FIELD_STR_NAMES;
			mFIELD_STR_NAMES_4HMCNT = s_FIELD_STR_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	public static class PhoneData extends DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_HOME = 1;
		public final static int TYPE_MOBILE = 2;
		public final static int TYPE_WORK = 3;
		public final static int TYPE_FAX_WORK = 4;
		public final static int TYPE_FAX_HOME = 5;
		public final static int TYPE_PAGER = 6;
		public final static int TYPE_OTHER = 7;
		public final static int TYPE_CALLBACK = 8;
		public final static int TYPE_CAR = 9;
		public final static int TYPE_COMPANY_MAIN = 10;
		public final static int TYPE_ISDN = 11;
		public final static int TYPE_MAIN = 12;
		public final static int TYPE_OTHER_FAX = 13;
		public final static int TYPE_RADIO = 14;
		public final static int TYPE_TELEX = 15;
		public final static int TYPE_TTY_TDD = 16;
		public final static int TYPE_WORK_MOBILE = 17;
		public final static int TYPE_WORK_PAGER = 18;
		public final static int TYPE_ASSISTANT = 19;
		public final static int TYPE_MMS = 20;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/phone_v2";

		/**
		 * One row indexed by the TYPE_ values above: type 0 (custom) maps to 0xB19 and type 20
		 * maps to 0xB23. A type above 20 is not encoded.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0xB19, 0xB02, 0xB03, 0xB06, 0xB04, 0xB0E, 0xB0B, 0xB0A, 0xB1A, 0xB1B, 0xB1C, 0xB1D, 0xB1E, 0xB0F, 0xB1F, 0xB20, 0xB21, 0xB0D, 0xB15, 0xB22, 0xB23 }
		};

		public PhoneData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	public static class EmailData extends DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_HOME = 1;
		public final static int TYPE_WORK = 2;
		public final static int TYPE_OTHER = 3;
		public final static int TYPE_MOBILE = 4;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/email_v2";

		/**
		 * Indexed by type: 0 custom, 1 home, 2 work, 3 other, 4 mobile.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0x807, 0x800, 0x804, 0x805, 0x806 }
		};

		public EmailData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	public static class EventData extends DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_BIRTHDAY = 3;
		public final static int TYPE_ANNIVERSARY = 1;
		public final static int TYPE_OTHER = 2;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/contact_event";

		/**
		 * Indexed by type value, so birthday (3) maps to 0x720 and anniversary (1) to 0x722.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0x724, 0x722, 0x723, 0x720 }
		};

		public EventData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	public static class WebsiteData extends DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_HOMEPAGE = 1;
		public final static int TYPE_BLOG = 2;
		public final static int TYPE_PROFILE = 3;
		public final static int TYPE_HOME = 4;
		public final static int TYPE_WORK = 5;
		public final static int TYPE_FTP = 6;
		public final static int TYPE_OTHER = 7;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/website";

		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0xFE27, 0xFE20, 0xFE24, 0xFE25, 0xFE21, 0xFE22, 0xFE26, 0xFE23 }
		};

		public WebsiteData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	public static class ImData extends DataKind {
		public final static int PROTOCOL_CUSTOM = -1;
		public final static int PROTOCOL_AIM = 0;
		public final static int PROTOCOL_MSN = 1;
		public final static int PROTOCOL_YAHOO = 2;
		public final static int PROTOCOL_SKYPE = 3;
		public final static int PROTOCOL_QQ = 4;
		public final static int PROTOCOL_GOOGLE_TALK = 5;
		public final static int PROTOCOL_ICQ = 6;
		public final static int PROTOCOL_JABBER = 7;
		public final static int PROTOCOL_NETMEETING = 8;

		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_HOME = 1;
		public final static int TYPE_WORK = 2;
		public final static int TYPE_OTHER = 3;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/im";

		public final static String FIELD_PROTOCOL = "data5";
		public final static String FIELD_CUSTOM_PROTOCOL = "data6";

		/**
		 * Indexed by protocol plus one: column 0 is the custom protocol (-1), and column 6 is
		 * protocol 5.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0xC0F, 0xC00, 0xC01, 0xC02, 0xC03, 0xC04, 0xC05, 0xC06, 0xC07, 0xC08 }
		};

		/**
		 * The protocol is read from the database as a string, so it is parsed in
		 * setDataFromDatabase rather than stored as an int.
		 */
		private static final String[]   s_FIELD_STR_NAMES = new String[] {
			FIELD_DATA,
			FIELD_LABEL,
			FIELD_PROTOCOL,
			FIELD_CUSTOM_PROTOCOL
		};

		public ImData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_STR_NAMES = s_FIELD_STR_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}

	    /**
	     * After the base read, the protocol string is parsed, with "0" when absent. For the custom
	     * protocol (-1), the custom protocol name replaces the label so that encode sends it with
	     * type 0. A non-numeric protocol throws NumberFormatException, which makes addDataKind
	     * with a cursor drop this kind.
	     */
	    public void setDataFromDatabase(Cursor cursor) {
	    	int nProtId;
	    	String sProtId, sProtocol;

	    	super.setDataFromDatabase(cursor);

	    	sProtId = getFieldString(FIELD_PROTOCOL, "0");
	    	nProtId = Integer.valueOf(sProtId);
	    	if (nProtId == PROTOCOL_CUSTOM) {
	        	sProtocol = getFieldString(FIELD_CUSTOM_PROTOCOL, null);
	        	setField (FIELD_LABEL, sProtocol);
	    	}

	    	// the protocol id is stored shifted by one as the type
	    	setField (FIELD_TYPE, Integer.valueOf(nProtId + 1));
        }

        /**
         * Reverses setDataFromDatabase: the protocol is the stored type minus one, so a missing
         * type gives 1 - 1 = 0, and type 6 gives protocol 5. The provider type column is always
         * TYPE_OTHER. A custom protocol writes the label, or an empty string, as the custom
         * protocol name. Returns false, writing nothing, when there is no address.
         */
        public boolean toContentValues(ContentValues values, long personId) {
        	String sAddr, sProtocol;
        	int    nProtId;

        	sAddr  = getFieldString(FIELD_DATA, null);
        	if (sAddr == null) {
        		return false;
        	}

        	nProtId = getFieldInt(FIELD_TYPE, 1) - 1;
        	if (nProtId == PROTOCOL_CUSTOM) {
    			sProtocol = getFieldString(FIELD_LABEL, "");
	        	values.put (FIELD_CUSTOM_PROTOCOL, sProtocol);
	        }

        	values.put("mimetype", CONTENT_MIME_TYPE);
        	values.put (FIELD_TYPE, TYPE_OTHER);
        	values.put (FIELD_DATA, sAddr);
        	values.put (FIELD_PROTOCOL, String.valueOf(nProtId));
    		return true;
        }
	}

	public static class NicknameData extends DataKind {
		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_DEFAULT = 1;
		public final static int TYPE_OTHER_NAME = 2;
		public final static int TYPE_MAINDEN_NAME = 3;
		public final static int TYPE_SHORT_NAME = 4;
		public final static int TYPE_INITIALS = 5;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/nickname";

		/**
		 * Six identical entries let any type from 0 to 5 encode as 0x703, while decoding always
		 * yields type 0.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0x703, 0x703, 0x703, 0x703, 0x703, 0x703 }
		};

		public NicknameData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}

        /**
         * Writes only the nickname with a fixed default type, so the stored type and label never
         * reach the provider.
         */
        public boolean toContentValues(ContentValues values, long personId) {
        	String sNickname;

        	sNickname  = getFieldString(FIELD_DATA, null);
        	if (sNickname == null) {
        		return false;
        	}

		  values.put("mimetype", CONTENT_MIME_TYPE);
        	values.put (FIELD_TYPE, TYPE_DEFAULT);
        	values.put (FIELD_DATA, sNickname);
    		return true;
        }
	}

	/**
	 * Has no mapping table, so postal rows pass only between the database and the provider and
	 * never enter the binary format.
	 */
	public static class PostalData extends DataKind {
		public final static String FIELD_FORMATTED_ADDRESS = "data1";

		public final static String FIELD_POBOX = "data5";
		public final static String FIELD_STREET = "data4";
		public final static String FIELD_CITY = "data7";
		public final static String FIELD_REGION = "data8";
		public final static String FIELD_POSTCODE = "data9";
		public final static String FIELD_COUNTRY = "data10";
		public final static String FIELD_NEIGHBORHOOD = "data6";

		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_HOME = 1;
		public final static int TYPE_WORK = 2;
		public final static int TYPE_OTHER = 3;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/postal-address_v2";

		private static final String[] s_FIELD_STR_NAMES = new String[] {
			"data1",
			"data3",
			"data4",
			"data5",
			"data6",
			"data7",
			"data8",
			"data9",
			"data10"
		};

		public PostalData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_STR_NAMES = s_FIELD_STR_NAMES;
		}
	}

	public static class OrganizationData extends DataKind {
		public final static String FIELD_COMPANY = "data1";
		public final static String FIELD_SYMBOL = "data7";
		public final static String FIELD_OFFICE_LOCATION = "data9";
		public final static String FIELD_TITLE = "data4";
		public final static String FIELD_DEPARTMENT = "data5";
		public final static String FIELD_JOB_DESCRIPTION = "data6";
		public final static String FIELD_PHONETIC_NAME = "data8";

		public final static int TYPE_CUSTOM = 0;
		public final static int TYPE_WORK = 1;
		public final static int TYPE_OTHER = 2;

		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/organization";

		/**
		 * Rows are company, title and department, matching s_FIELD_STR2_NAMES; columns are types 0
		 * to 2.
		 */
		private final static int[][]  s_FIELD_HMCNT_MAP = new int[][] {
			{ 0xFE16, 0xFE10, 0xFE13 },
			{ 0xFE17, 0xFE11, 0xFE14 },
			{ 0xFE18, 0xFE12, 0xFE15 }
		};

		/**
		 * The database read also takes the label so that a custom type keeps its text; the binary
		 * list below leaves the label out because it travels as the record's label part.
		 */
		private static final String[]   s_FIELD_STR_NAMES = new String[] {
			FIELD_COMPANY,
			FIELD_LABEL,
			FIELD_TITLE,
			FIELD_DEPARTMENT
		};

		private static final String[] s_FIELD_STR2_NAMES = new String[] {
			FIELD_COMPANY,
			FIELD_TITLE,
			FIELD_DEPARTMENT
		};

		public OrganizationData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_STR_NAMES = s_FIELD_STR_NAMES;
			mFIELD_STR_NAMES_4HMCNT = s_FIELD_STR2_NAMES;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	/**
	 * Group membership is kept as one long column, data1, and travels as a single hex-encoded
	 * record with code 3333.
	 */
	public static class GroupMemberData extends DataKind {
		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/group_membership";

		public final static String FIELD_GROUP_ID = "data1";

	    private static final String[] s_FIELD_LONG_NAMES = new String[] {
			FIELD_GROUP_ID
		};

		public GroupMemberData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_INT_NAMES = null;
			mFIELD_STR_NAMES = null;
			mFIELD_LONG_NAMES = s_FIELD_LONG_NAMES;
		}

		public GroupMemberData(long id, long groupId) {
			this(id);

			setGroupId (groupId);
		}

		final public long getGroupId() {
			return getFieldLong(FIELD_GROUP_ID, -1);
		}

		final public void setGroupId(long id) {
			setField (FIELD_GROUP_ID, Long.valueOf(id));
		}

        /**
         * Clears earlier fields and flags and parses the value as base-16 text, so "1a" becomes
         * group 26. A value that is not hex throws NumberFormatException, which decodeElement
         * catches.
         */
        public void setDataFromHmContactInfo(int hmCInfoType, int flags, byte[] rawData) throws Exception {
			String[] pair;

            mFields.clear ();
        	mFlags = 0;
        	// the group id arrives as a hex string
        	pair  = (new String (rawData, "UTF-8")).split ("\0");
        	if (pair != null && !TextUtils.isEmpty(pair[0])) {
				setGroupId(Long.valueOf(pair[0],16));
        	}
        }

        /**
         * -1 means unset, so nothing is written and 0 is returned; otherwise the id is written as
         * hex through the long overload.
         */
        public int encode(ByteBuffer dest) throws BufferOverflowException, UnsupportedEncodingException {
			long id;

			id = getFieldLong (FIELD_GROUP_ID, -1);
			if (id != -1) {
				addDetailItem (dest, mId, 3333, id);
				return 1;
			}
			return 0;
		}
	}

	public static class PhotoData extends DataKind {
		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/photo";

		public final static String FIELD_PHOTO = "data15";

	    private static final String[] s_FIELD_BIN_NAMES = new String[] {
			FIELD_PHOTO
		};

		public PhotoData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_INT_NAMES = null;
			mFIELD_STR_NAMES = null;
			mFIELD_BIN_NAMES = s_FIELD_BIN_NAMES;
		}

        /**
         * Keeps the element bytes as the image without any text decoding, after clearing earlier
         * fields and flags.
         */
        public void setDataFromHmContactInfo(int hmCInfoType, int flags, byte[] rawData) throws Exception {
            mFields.clear ();
        	mFlags = 0;
        	setField (FIELD_PHOTO, rawData);
        }

        public int encode(ByteBuffer dest) throws BufferOverflowException, UnsupportedEncodingException {
			byte [] raw;

			raw = getFieldBytes (FIELD_PHOTO);
			if (raw != null) {
				// Uses the raw variant so the image bytes are not re-encoded as text; it writes
				// nothing when the photo does not fit, and then nothing is counted.
				int nPos = dest.position();
				addDetailItem (dest, mId, 65104, raw);
				return dest.position() > nPos ? 1 : 0;
			}
			return 0;
		}
	}

	public static class NoteData extends DataKind {
		public final static String CONTENT_MIME_TYPE = "vnd.android.cursor.item/note";

		private final static int[][] s_FIELD_HMCNT_MAP = new int[][] {
			{ 0xa00 }
		};

		/**
		 * The superclass initializer has already set mFIELD_STR_NAMES_4HMCNT to data1 alone, so
		 * the database read and the binary mapping both cover only data1.
		 */
		public NoteData(long id) {
			super(id, CONTENT_MIME_TYPE);

			mFIELD_INT_NAMES = null;
			mFIELD_STR_NAMES = mFIELD_STR_NAMES_4HMCNT;
			mMAP_HMCNTTYPE_ARRAY = s_FIELD_HMCNT_MAP;
		}
	}

	/**
	 * A contact and its data rows. mDetailData holds the kinds in insertion order, which is the
	 * order encode writes them; the remaining fields are person-level values that have their own
	 * element codes.
	 */
	public static class Person {
		public final static int FLAG_FAVORITE_STARRED = 0x0001;
		public final static int FLAG_SEND_TO_VOICEMAIL = 0x0002;

		/**
		 * Registries read by addDataKind and decodeElement: mime type to kind class, and element
		 * code to mime type. When they have no entry, the kind is not created and the element
		 * falls through to the person-level cases.
		 */
		protected static Map <String, Class <? extends DataKind>> s_dataKindMap = new HashMap <String, Class <? extends DataKind>> (13);
		protected static SparseArray <String> s_hmCntMimeMap = new SparseArray <String> ();

		protected long    mId;
		protected int     mFlags;
		protected String  mAggregateName;
		protected String  mLookupKey;
		protected String  mRingtone;
		protected byte [] mPhoto;
		protected Pim.Account mOwnerAccount;

		protected ArrayList <DataKind> mDetailData = new ArrayList <DataKind> ();

		public Person(long id, Pim.Account owner) {
			mId = id;
			mOwnerAccount = owner;
		}

		final public long getId() {
			return mId;
		}

		final public Pim.Account getAccount() {
			return mOwnerAccount;
		}

		final public void setAccount(Pim.Account account) {
			mOwnerAccount = account;
	    }

		final public String getAggregateName() {
    		return mAggregateName;
    	}

		final public void setAggregateName(String name) {
    		mAggregateName = name;
    	}

	    /**
	     * The aggregate name wins; otherwise it is the display name of the first NameData, and
	     * null when neither exists.
	     */
	    public String getDisplayName() {
	    	NameData nameKind;
	    	String sName;

	    	if (mAggregateName == null) {
	    		nameKind = (NameData)lookupDataKind(-1, NameData.class);
	    		sName = nameKind != null? nameKind.getFieldString(NameData.FIELD_DISPLAY_NAME, null): null;
	    	} else {
	    		sName = mAggregateName;
	    	}
	    	return sName;
	    }

		final public String getRingtone() {
    		return mRingtone != null ? mRingtone: "";
    	}

		final public void setRingtone(String ring) {
    		mRingtone = ring;
    	}

		final public String getLookupKey() {
    		return mLookupKey;
    	}

		final public void setLookupKey(String key) {
    		mLookupKey = key;
    	}

		final public byte[] getPhotoImageData() {
    		return mPhoto;
    	}

		final public void setPhotoImageData(byte[] image) {
    		mPhoto = image;
    	}

		final public int getFlags() {
			return mFlags;
		}

		final public boolean hasFlags(int flags) {
			return (mFlags & flags) == flags;
		}

		final public void addFlags(int flags) {
			mFlags |= flags;
		}

		final public void clearFlags(int flags) {
			mFlags &= ~flags;
		}

		/**
		 * An id of -1 matches any id; otherwise both id and mime type must match, and the first
		 * match in list order is returned.
		 */
		public DataKind lookupDataKind(long lookId, String lookType) {
			for (DataKind data: mDetailData) {
				String dataMime = data.mKind;
				if ((lookId == -1 || lookId == data.mId) && dataMime.equals(lookType))
					return data;
			}
			return null;
    	}

        public DataKind lookupDataKind(long lookId, Class lookClass) {
			for (DataKind data: mDetailData) {
				if ((lookId == -1 || lookId == data.mId) && lookClass.isInstance(data))
					return data;
			}
			return null;
    	}

        /**
         * Returns the first kind of the class and, as a side effect, removes every later one from
         * the list, so repeated calls always see at most one.
         */
        public DataKind lookupUniqueDataKind(Class lookClass) {
        	DataKind kindFound = null;

			Iterator <DataKind> it = mDetailData.iterator();
			while (it.hasNext()) {
				DataKind data = it.next();
				if (lookClass.isInstance(data)) {
					if (kindFound == null) {
						kindFound = data;
					} else {
						it.remove();
					}
				}
			}
			return kindFound;
    	}

		/**
		 * Returns an existing kind when one matches, and otherwise creates one through the class's
		 * public long constructor and appends it. Names are forced to id -1 so that all name
		 * elements share one NameData. Id 0 skips the lookup and always creates a new kind. A
		 * missing registry entry or a failed construction returns null without throwing.
		 */
		public DataKind addDataKind(long id, String mimeType) {
        	DataKind data;
        	Class <? extends DataKind> clazz;
        	Constructor <? extends DataKind> ctor;

        	if (mimeType.equals(NameData.CONTENT_MIME_TYPE)) {
        		id = -1;
        	}

        	if (id != 0) {
            	data = lookupDataKind(id, mimeType);
            	if (data != null) {
            		return data;
            	}
        	}

        	data = null;
        	clazz = s_dataKindMap.get (mimeType);
        	if (clazz != null) {
        		try {
        			ctor = clazz.getConstructor(long.class);
        			data = ctor.newInstance(Long.valueOf(id));
        			mDetailData.add(data);
				} catch (Exception e) {
				}
        	}
        	return data;
        }
        
		/**
		 * If reading the row throws, the kind is removed from the list and null is returned; this
		 * also applies when the kind was an existing entry that addDataKind found by lookup.
		 */
		public DataKind addDataKind(long id, String mimeType, Cursor dbTable) {
    		DataKind kind = addDataKind (id, mimeType);

    		if (kind != null) {
    			try {
	    			kind.setDataFromDatabase(dbTable);
				} catch (Exception e) {
					mDetailData.remove(kind);
					kind = null;
				}
			}
    		return kind;
        }

		/**
		 * A null mime type removes every kind.
		 */
		public void removeDataKind(String mimeType) {
			if (mimeType == null) {
				mDetailData.clear();
			} else {
				Iterator <DataKind> it = mDetailData.iterator();
				while (it.hasNext()) {
					DataKind data = it.next();
					if (data.mKind.equals(mimeType)) {
            			it.remove();
            		}
            	}
			}
    	}

		public void removeDataKind(DataKind remove) {
			mDetailData.remove(remove);
    	}

        /**
         * Writes the person id and a zero count, then the person-level records and each kind's
         * records, and then patches the count in place at its recorded offset. An account, a name
         * and two phone kinds give a count of 4. On overflow or an encoding error the buffer goes
         * back to the mark, so no partial person is left, and 0 is returned. Any earlier mark on
         * dest is replaced.
         */
        public int encode(ByteBuffer dest) {
        	int nPos, nCount = 0;

           	dest.mark ();

        	dest.putInt ((int)mId);
        	dest.putShort ((short)nCount);
        	nPos = dest.position ();

			try {
				// The count sits in the two bytes just before nPos, right after the 4-byte id.
				int nCntPos = nPos - 2;

				 if (mOwnerAccount != null) {
					// Element id 0 is used for person-level records; the account id travels as hex
					// and is parsed back in decodeElement under code 3332.
					addDetailItem(dest, 0, 3332, mOwnerAccount.mId);
					nCount ++;
				}

				if (mAggregateName != null) {
					addDetailItem(dest, 0, 1802, 0, mAggregateName, null);
					nCount += 1;
				}

				if (mLookupKey != null) {
					addDetailItem(dest, 0, 3334, 0, mLookupKey, null);
					nCount += 1;
				}

				if (mRingtone != null) {
					addDetailItem(dest, 0, 65120, 0, mRingtone, null);
					nCount += 1;
				}

				// Each flag is sent as "1" only when set; decodeElement treats any value other
				// than "0" as set.
				if (hasFlags(FLAG_SEND_TO_VOICEMAIL)) {
					addDetailItem(dest, 0, 65089, 0, "1", null);
					nCount += 1;
				}

				if (hasFlags(FLAG_FAVORITE_STARRED)) {
					addDetailItem(dest, 0, 1808, 0, "1", null);
					nCount += 1;
				}

				for (DataKind data: mDetailData) {
					nCount += data.encode(dest);
					data.dump ();
				}

				// Update element count
				dest.putShort(nCntPos, (short)nCount);

				return nCount;
			} catch (UnsupportedEncodingException e) {
				dest.reset();
			} catch (BufferOverflowException e) {
				dest.reset();
			}

			return 0;
        }

        /**
         * Reads at most dataLen bytes: an optional 4-byte person id, a 2-byte count, then records
         * with a 10-byte header. It stops when the count runs out, when fewer than 10 bytes
         * remain, or when a record's size exceeds what is left, and then skips the remaining bytes
         * so that the stream ends exactly at dataLen. Returns false, reading nothing, only when
         * dataLen is smaller than the header.
         */
        public boolean decodeFrom(DataInputStreamX is, int dataLen, boolean bHasPersonId) throws IOException {
        	long        lPersonId = 0, elmId;
        	int         elmType, elmFlag, elmSize;
        	byte []     elmDataRaw;
        	int         nCount;
        	int         nHeadSize;

        	nHeadSize = 6; //sizeof(int) + sizeof(short);

        	if (!bHasPersonId) {
        		nHeadSize = 2; //sizeof(short);
            }

            if (dataLen < nHeadSize) {
            	return false;
            }

            if (bHasPersonId) {
            	lPersonId = is.readUnsignedInt ();
            }

            nCount = is.readUnsignedShort ();
            // For example, dataLen 30 with a person id leaves 24. One record with 8 data bytes
            // uses 18, leaving 6, which is less than a header, so the loop ends and those 6 bytes
            // are skipped.
            dataLen -= nHeadSize;

            // Without a person id the id becomes 0. Only the detail list is cleared, so flags,
            // ringtone, lookup key and account keep their earlier values unless an element
            // replaces them.
            mId = lPersonId;
            mDetailData.clear ();
            while (nCount > 0 && dataLen >= 10/*sizeof(int) + sizeof (short) * 3*/) {
            	elmId = is.readUnsignedInt ();
            	elmType = is.readUnsignedShort ();
            	elmFlag = is.readUnsignedShort ();
            	elmSize = is.readUnsignedShort ();
            	dataLen -= 10/*sizeof(int) + sizeof (short) * 3*/;

            	// On this break the header is already consumed and the body is left unread; the
            	// body is still counted in dataLen, so the skip below passes over it.
            	if (dataLen < elmSize) {
            		break;
            	}

                // A zero-size record reaches decodeElement with null data.
                elmDataRaw = null;
            	if (elmSize > 0) {
            		elmDataRaw = new byte[elmSize];
            		is.readFully(elmDataRaw);
            		dataLen -= elmSize;
            	}

            	decodeElement (elmId, elmType, elmFlag, elmDataRaw);
            	nCount --;
            }

            if (dataLen > 0) {
            	is.skipBytes (dataLen);
            }
            return true;
        }

        /**
         * Elements whose code has a registered mime type fill a kind found or created by element
         * id. Other codes set person-level values, and unknown codes are ignored. Any exception,
         * including those raised while building a String from null data or parsing hex, drops just
         * this element.
         */
        private void decodeElement(long elmId, int cinfoType, int flags, byte[] rawData) {
        	String[] pair;
        	String   sData, sDataMime;

        	try {
	        	sDataMime = s_hmCntMimeMap.get(cinfoType);
	        	if (sDataMime != null) {
		        	DataKind dataKind = addDataKind (elmId, sDataMime);
		        	if (dataKind != null) {
		        		dataKind.setDataFromHmContactInfo(cinfoType, flags, rawData);
		        	}
	        	} else {
		        	// Only the part before the first zero byte is used; the label part is ignored
		        	// for person-level values.
		        	pair = (new String (rawData, "UTF-8")).split ("\0");
		        	if (pair == null) {
		        		return;
		        	}

                    if (TextUtils.isEmpty(pair[0])) {
                        return;
                    }

		        	sData = pair [0];
		        	switch (cinfoType) {
		        		// These codes match those written by encode, so encoding and then decoding
		        		// restores the starred flag, voicemail flag, ringtone, lookup key and
		        		// account.
		        		case 1808:
		        			if (!"0".equals(sData)) {
		        				addFlags (FLAG_FAVORITE_STARRED);
		        			} else {
		        				clearFlags (FLAG_FAVORITE_STARRED);
		        			}
		        			break;

		        		case 65089:
		        			if (!"0".equals(sData)) {
		        				addFlags (FLAG_SEND_TO_VOICEMAIL);
		        			} else {
		        				clearFlags (FLAG_SEND_TO_VOICEMAIL);
		        			}
		        			break;

		        		case 65120:
		        			mRingtone = sData;
		        			break;

		        		case 3334:
		        			mLookupKey = sData;
							break;

		        		case 3332:
		        			// The account id arrives as hex, as written by the long overload of
		        			// addDetailItem, and is resolved to an account through ContactsAccess.
		        			long accountId = Long.valueOf(sData,16);
		                    ContactsAccess accessor = ContactsAccess.getInstanceNull();
		                    setAccount(accessor.lookupAccount(accountId));
		        			break;
	        		}
	        	}
	        } catch (Exception e) {
			}
        }

        public void dump() {
        }
	}
}
