/*
 * Reads Android MediaStore rows for images, videos, songs, albums, playlists and playlist members,
 * and packs each row into a length-prefixed run of tag-value elements in a ByteBuffer. Each
 * MediaBase subclass holds a store URI and a category type. A caller runs QueryMediaInfo to get a
 * cursor, calls getNextMediaInfo until it returns null, encodes each Info, and closes the cursor
 * itself. EntryId turns type, volume, row id and bucket or playlist id into one colon-separated
 * string and back. Bucket gathers image and video folders across both volumes, and the playlist
 * classes also create, rename, clear and add members, turning provider failures into
 * AgentException codes.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.utils.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;

/*-------------------------------------------------------------------------------
  *---------------------------- class : Media ----------------------------------
  *-------------------------------------------------------------------------------*/
public class Media {

    private static final String DBTAG = "Media";
    /**
     * Category codes. Bucket.getMediaType returns them, EntryId.encode stores the low byte of one
     * in its type field, and MediaUtils maps them to store URIs. MEDIA_UNKNOWN is what
     * getMediaType gives when the store URI matches neither images nor video.
     */
    public static final int MEDIA_UNKNOWN = 0;
    /* support media types */
    public static final int MEDIA_IMAGE_PICTURES = 10;
    public static final int MEDIA_IMAGE_DCIM = 11;
    public static final int MEDIA_DOWNLOADS = 50;
    public static final int MEDIA_VIDEO_MOVIES = 20;
    public static final int MEDIA_AUDIO_MUSIC = 30;
    public static final int MEDIA_AUDIO_ALBUM = 31;
    public static final int MEDIA_AUDIO_PLAYLIST = 32;
    public static final int MEDIA_AUDIO_PLAYLIST_MEMBER = 33;
    public static final int MEDIA_AUDIO_RINGTONES = 35;
    public static final int MEDIA_AUDIO_NOTIFICATIONS = 38;
    public static final int MEDIA_AUDIO_PODCASTS = 36;
    public static final int MEDIA_AUDIO_ALARMS = 37;
		/* TLV data tags */
    public static final short TAG_ID                    = 0x0010;
    /**
     * Element tags, written as 16-bit values ahead of each element by the Info encoders.
     * Fixed-size numbers follow their tag with a 2-byte length (4 for ints, 2 for shorts, 1 for
     * the private flag), while strings go through Utils.putStringLenUtf8. Every tag value here is
     * distinct, so a tag alone identifies its element.
     */
    public static final short TAG_DATA                  = 0x0011;
    public static final short TAG_DATE_TAKEN            = 0x0012;
    public static final short TAG_DATE_MODIFIED         = 0x0013;
    public static final short TAG_DISPLAY_NAME          = 0x0014;
    public static final short TAG_MIME_TYPE             = 0x0015;
    public static final short TAG_SIZE                  = 0x0016;
    public static final short TAG_TITLE                 = 0x0017;
    public static final short TAG_DESCRIPTION           = 0x0018;
    public static final short TAG_IS_PRIVATE            = 0x0019;
    public static final short TAG_ALBUM                 = 0x0021;
    public static final short TAG_RESOLUTION            = 0x0020;
    public static final short TAG_ALBUM_ART             = 0x0022;
    public static final short TAG_ARTIST                = 0x0023;
    public static final short TAG_COMPOSER              = 0x0024;
    public static final short TAG_DURATION              = 0x0025;
    public static final short TAG_NUMOFSONGS            = 0x0026;
    public static final short TAG_PRODUCE_YEAR          = 0x0027;
    public static final short TAG_PLAY_ORDER            = 0x0029;
    public static final short TAG_TRACKNUM              = 0x0028;
    public static final short TAG_REF_ID                = 0x0030;
    /* Storage state TAG_STATS*/
    public static final short TAG_STATS_STORAGE         = 0x0040;
    public static final short TAG_STATS_IMAGE_SIZE      = 0x0041;
    public static final short TAG_STATS_VIDEO_SIZE      = 0x0042;
    public static final short TAG_STATS_AUDIO_SIZE      = 0x0043;

    /**
     * Volume names as MediaStore uses them.
     */
    public static final String STORE_INTERNAL = "internal";
    /**
     * STORE_EXTERNAL is the volume name passed when building playlist member URIs.
     */
    public static final String STORE_EXTERNAL = "external";

    /**
     * Names one media row or one bucket in a single string: the category, whether it lives on the
     * external volume, the row id (-1 when absent) and a bucket or playlist id (null when absent).
     * The encoders write it under TAG_ID, and decode turns a received string back into one.
     */
    public static class EntryId {

        public int mType;
        /**
         * -1 marks no row; isValidDataId treats every negative value as unset.
         */
        public long mDataId = -1;
        public String mBuckId;
        public boolean mIsExternal;

        /**
         * Leaves type 0, data id -1, no bucket and the internal volume, ready for decodeFrom to
         * fill in.
         */
        public EntryId() {
        }

        public EntryId(int type, boolean isExternal, String bucketId, long dataId) {
            mType = type;
            mDataId = dataId;
            mBuckId = bucketId;
            mIsExternal = isExternal;
        }

        public final boolean isValidBucketId() {
            return !TextUtils.isEmpty(mBuckId);
        }

        public final boolean isValidDataId() {
            return (mDataId >= 0);
        }

        /**
         * Also false when the type differs, so a caller can check in one step that an id names a
         * row of the expected category.
         */
        public final boolean isValidDataId(int type) {
            return (mType == type) ? (mDataId >= 0) : false;
        }

        /**
         * Format is typeflags:hexRowId:bucket, where typeflags is the low byte of the type shifted
         * left eight bits, with bit 0 set for the external volume. Example: type 30 on external,
         * row 255, no bucket gives 30<<8|1 = 0x1e01, so the text is "1e01:ff:". Every MEDIA_ code
         * here fits the byte cast unchanged.
         */
        public final String encode() {
            int typeflags = ((byte) mType) << 8;
            if (mIsExternal) {
                typeflags |= 0x01;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toString(typeflags, 16));
            sb.append(':');
            // A negative id leaves the middle field empty, so decodeFrom reads it back as -1.
            if (mDataId >= 0) {
                sb.append(Long.toString(mDataId, 16));
            }
            sb.append(':');
            if (mBuckId != null) {
                sb.append(mBuckId);
            }
            return sb.toString();
        }

        /**
         * Returns false instead of throwing when the string is null or malformed; fields parsed
         * before the failure keep their new values. String.split drops trailing empty fields, so
         * "1e01:ff:" yields two parts and a null bucket, while "a00::42" yields an empty middle
         * part, so -1, and bucket "42". A string with neither row nor bucket, such as "a00::",
         * splits to one part, so parts[1] throws and the result is false.
         */
        public final boolean decodeFrom(String encodedId) {
            boolean ok = false;
            try {
                String[] parts = encodedId.split(":");
                int typeflags = Integer.parseInt(parts[0], 16);
                // The right shift undoes encode's left shift and drops the external flag, which is
                // read separately from bit 0.
                mType = (typeflags >> 8);
                mIsExternal = ((typeflags & 0x01) != 0);
                mDataId = !TextUtils.isEmpty(parts[1]) ? Long.parseLong(parts[1], 16) : -1;
                mBuckId = (parts.length > 2) ? parts[2] : null;
                ok = true;
            } catch (Exception e) {
            }
            return ok;
        }

        /**
         * Null means decodeFrom rejected the string.
         */
        public static EntryId decode(String encodedId) {
            EntryId one = new EntryId();
            return one.decodeFrom(encodedId) ? one : null;
        }
    }

    /**
     * Carries a source file path plus a mime type, block-mode flag and result URI that other code
     * fills; isValid asks only for a non-empty path.
     */
    public static class ScanParam {

        public String mSrcFilePath;
        public String mMimeType;
        public boolean mIsBlockMode;
        public Uri mResultUri;

        public ScanParam(String filePath) {
            mSrcFilePath = filePath;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(mSrcFilePath);
        }
    }

    /**
     * One folder of images or videos, keyed by its MediaStore bucket id. It records the store URI
     * the bucket was found in and the directory of one of its files.
     */
    public static class Bucket {

        public String mId;
        public String mName;
        public Uri mStoreUri;
        public String mStorePath;
        public boolean mIsExternalVol;
        /**
         * Starts as normal; getBuckets or setAsDefault switch it to BUCKET_STATE_DEFAULT for the
         * default folder of the category.
         */
        public int mState = BUCKET_STATE_NORMAL;

        /**
         * Fills every field from MediaUtils' default external media path for the category. When
         * that path is null the bucket is left untouched, so isValid stays false.
         */
        public void setAsDefault(int category) {
            String sMediaPath = MediaUtils.getDefaultMediaPath(category, true);
            if (sMediaPath != null) {
                mState = BUCKET_STATE_DEFAULT;
                mId = MediaUtils.getBucketId(sMediaPath);
                mName = MediaUtils.getBucketDisplayName(sMediaPath);
                mStoreUri = MediaUtils.getMediaStoreUri(true, category);
                mStorePath = sMediaPath;
                mIsExternalVol = true;
            }
        }

        /**
         * Store URI, id and name are all required; mStorePath may be null when getBucketStorePath
         * finds no file.
         */
        public boolean isValid() {
            return (mStoreUri != null && !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mName));
        }

        /**
         * Derived only from the store URI path, so a DCIM bucket also reports
         * MEDIA_IMAGE_PICTURES. Any URI without /images/ or /video/, or no URI at all, gives
         * MEDIA_UNKNOWN.
         */
        public int getMediaType() {
            int nMediaType = MEDIA_UNKNOWN;
            String sUriPath = (mStoreUri != null) ? mStoreUri.getPath() : null;
            if (sUriPath != null) {
                if (sUriPath.contains("/images/")) {
                    nMediaType = MEDIA_IMAGE_PICTURES;
                } else if (sUriPath.contains("/video/")) {
                    nMediaType = MEDIA_VIDEO_MOVIES;
                }
            }
            return nMediaType;
        }

        /**
         * Gives an id with no row (-1), so its encoded form carries only type, volume and bucket
         * id: type 10, internal, bucket "b1" encodes to "a00::b1".
         */
        public EntryId getEntryId(int category) {
            return new EntryId(category, mIsExternalVol, mId, -1);
        }

        /**
         * Two buckets match when both id and store path match, so the same bucket id under
         * different directories counts as different; volume, name and state are ignored.
         */
        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o != null && o instanceof Bucket) {
                Bucket rh = (Bucket) o;
                result = TextUtils.equals(mId, rh.mId) && TextUtils.equals(mStorePath, rh.mStorePath);
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Rebuilds the map in place; categories other than the two image ones and video leave it
         * empty. Internal buckets go in first, and since appendBuckets skips keys already present,
         * an id found on both volumes keeps its internal entry. The default bucket is looked at
         * only when external storage is reported: it is marked if its id is already present and
         * added otherwise.
         */
        public static void getBuckets(HashMap<String, Bucket> buckets, ContentResolver cr, int category) {
            buckets.clear();
            if (category == MEDIA_IMAGE_DCIM || category == MEDIA_IMAGE_PICTURES || category == MEDIA_VIDEO_MOVIES) {
                appendBuckets(buckets, cr, false, category);
                if (Utils.hasExternalStorage(false)) {
                    appendBuckets(buckets, cr, true, category);
                    Bucket defMediaBucket = new Bucket();
                    defMediaBucket.setAsDefault(category);
                    if (defMediaBucket.isValid()) {
                        String sKey = defMediaBucket.mId;
                        if (buckets.containsKey(sKey)) {
                            Bucket set = buckets.get(sKey);
                            set.mState = BUCKET_STATE_DEFAULT; /* mark default bucket */
                        } else {
                            buckets.put(sKey, defMediaBucket);
                        }
                    }
                }
            }
        }

        /**
         * Returns how many new buckets it added: 0 when the category has no store URI or the query
         * gives no cursor. The "distinct" query parameter asks the provider for one row per bucket
         * id and name instead of one per file, and any repeats that still come back are skipped by
         * the containsKey check.
         */
        private static int appendBuckets(HashMap<String, Bucket> buckets, ContentResolver cr, boolean bExternal, int category) {
            int nAddCount;
            Uri baseUri = MediaUtils.getMediaStoreUri(bExternal, category);
            if (baseUri == null) {
                nAddCount = 0;
            } else {
                Uri uri = baseUri.buildUpon().appendQueryParameter("distinct", "true").build();
                final String[] PROJECTION = {MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
                // Bucket columns use the image column names; the video store has columns with the
                // same names.
                Cursor cursor = MediaStore.Images.Media.query(cr, uri, PROJECTION, null, null, null);
                if (cursor == null) {
                    nAddCount = 0;
                } else {
                    nAddCount = 0;
                    try {
                        while (cursor.moveToNext()) {
                            String sBucketId = cursor.getString(0);
                            if (!buckets.containsKey(sBucketId)) {
                                Bucket oneBucket = new Bucket();
                                oneBucket.mId = sBucketId;
                                oneBucket.mName = cursor.getString(1);
                                oneBucket.mStoreUri = baseUri;
                                // One extra query per new bucket, to find its directory.
                                oneBucket.mStorePath = getBucketStorePath(cr, baseUri, sBucketId);
                                oneBucket.mIsExternalVol = bExternal;
                                buckets.put(sBucketId, oneBucket);
                                nAddCount++;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return nAddCount;
        }

        /**
         * Finds the folder by reading the file path of one row in the bucket and cutting it at the
         * last separator, e.g. "/storage/x/DCIM/Camera/a.jpg" gives "/storage/x/DCIM/Camera".
         * Returns null when the bucket has no rows; a path without a separator is returned whole.
         */
        private static String getBucketStorePath(ContentResolver cr, Uri storeUri, String sBucketId) {
            final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA};
            String where = MediaStore.Images.ImageColumns.BUCKET_ID + " = '" + sBucketId + "'";
            // limit=1 keeps the provider from returning every file in the bucket when only one
            // path is needed.
            Uri uri = storeUri.buildUpon().appendQueryParameter("limit", "1").build();
            Cursor cursor = MediaStore.Images.Media.query(cr, uri, PROJECTION, where, null, null);
            String sStorePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        sStorePath = cursor.getString(0);
                        int nLastSlashPos = sStorePath.lastIndexOf(File.separatorChar);
                        if (nLastSlashPos != -1) {
                            sStorePath = sStorePath.substring(0, nLastSlashPos);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return sStorePath;
        }
    }

    /*-------------------------------------------------------------------------------
     *---------------------- class : MediaBase ------------------------------
     *-------------------------------------------------------------------------------*/
    public static abstract class MediaBase {

        /**
         * The URI every query and insert goes to; setBaseUri and setContentId replace it.
         */
        protected Uri mBaseUri;
        protected int mType;
        protected boolean mIsExternalVol;

        /**
         * Every subclass starts on the external volume's store for the given type; subclass
         * constructors may then replace the type and URI.
         */
        public MediaBase(int nType) {
            mType = nType;
            mIsExternalVol = true;
            mBaseUri = MediaUtils.getMediaStoreUri(mIsExternalVol, nType);
        }

        /* This should rarely be used as the base class normally hides
         * store/provider/internal/external details; it lets derived
         * classes point the queries at another store uri. */
        public final void setBaseUri(Uri uri) {
            mBaseUri = uri;
            mIsExternalVol = MediaUtils.isExternalMediaStore(uri);
        }

        /**
         * Appends to whatever URI is current, so calling it twice yields a URI with two ids; call
         * it once, on a collection URI.
         */
        public final void setContentId(long id) {
            mBaseUri = ContentUris.withAppendedId(mBaseUri, id);
        }

        /**
         * Returns a cursor the caller owns and must close; getNextMediaInfo reads from it.
         */
        public abstract Cursor QueryMediaInfo(ContentResolver cr);

        /**
         * Advances the cursor one row and returns an Info for it. Returns null at the end or for a
         * null cursor. The object's class is the subclass's own Info.
         */
        public abstract Object getNextMediaInfo(Cursor cursor);

        /**
         * Inner (non-static) class, so each Info reads the enclosing object's mType and
         * mIsExternalVol when it builds its id.
         */
        public abstract class Info {

            public long mId;

            /**
             * Writes a 2-byte length followed by the elements and returns the element count. The
             * length slot is reserved first and patched afterwards with the number of bytes
             * written after it. For example, starting at position 100 with 30 bytes of elements,
             * the end is 132 and the length is 132 - (100 + 2) = 30. With no elements the length
             * stays 0.
             */
            public int encode(ByteBuffer outBuf) {
                int nInitPos = outBuf.position();
                outBuf.putShort((short) 0); /* pre-allocate */
                int nCount = encodeTlvElements(outBuf);
                if (nCount > 0) {
                    int nEndPos = outBuf.position();
                    int nSize = nEndPos - (nInitPos + 2);
                    // Jumps back to patch the length, then restores the end position so later
                    // writes follow this record.
                    outBuf.position(nInitPos);
                    outBuf.putShort((short) nSize);
                    outBuf.position(nEndPos);
                }
                return nCount;
            }

            /**
             * Writes only the encoded id string, with no tag and no record length.
             */
            public void encodeIdOnly(ByteBuffer outBuf) {
                EntryId entryId = new EntryId(mType, mIsExternalVol, null, mId);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
            }

            /**
             * Writes the subclass's elements at the buffer position and returns how many it wrote;
             * encode uses that count to decide whether to patch the length.
             */
            protected abstract int encodeTlvElements(ByteBuffer outBuf);
        }
    }

    /*-------------------------------------------------------------------------------
     *---------------- class : ImageMedia : Media.MediaBase -----------------------
     *-------------------------------------------------------------------------------*/
    public static class ImageMedia extends MediaBase {

        /**
         * Column order must match the COLUMN_ indexes below, which getNextMediaInfo reads by
         * position.
         */
        private static final String[] PROJECTION = {MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DESCRIPTION,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.IS_PRIVATE
        };
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_DATA = 1;
        private static final int COLUMN_DATE_TAKEN = 2;
        private static final int COLUMN_DATE_MODIFIED = 3;
        private static final int COLUMN_DISPLAY_NAME = 4;
        private static final int COLUMN_TITLE = 5;
        private static final int COLUMN_DESCRIPTION = 6;
        private static final int COLUMN_SIZE = 7;
        private static final int COLUMN_IS_PRIVATE = 8;
        /**
         * Cached bucket map, built on the first getBuckets call and rebuilt whenever a resolver is
         * passed.
         */
        protected HashMap<String, Bucket> mBuckets;
        protected int mSort = SORT_ASCENDING;
        /**
         * Set by setCurrentBucket; whereClause adds a bucket filter only when it is non-empty.
         */
        protected String mBucketId = ""; /* empty string for all */

        /**
         * Images on the external volume, unfiltered, in ascending order by the sortOrder
         * expression.
         */
        public ImageMedia() {
            super(MEDIA_IMAGE_PICTURES);
        }

        /**
         * Looks the id up in the cached bucket map without refreshing it, so a bucket added since
         * the last getBuckets(cr) call is not found. On a hit, later queries go to that bucket's
         * store URI and are filtered to its id. On a miss nothing changes and false is returned.
         */
        public boolean setCurrentBucket(String bucketId) {
            /* try to find out the bucket first */
            HashMap<String, Bucket> buckets = getBuckets(null);
            Bucket aBucket = buckets.get(bucketId);
            boolean found;
            if (aBucket != null) {
                mBucketId = bucketId;
                setBaseUri(aBucket.mStoreUri);
                found = true;
            } else {
                found = false;
            }
            return found;
        }

        /**
         * Passing null returns the cached map and passing a resolver reloads it. The LinkedHashMap
         * keeps the order Bucket.getBuckets inserts: internal buckets, then external buckets, then
         * a newly added default bucket.
         */
        public HashMap<String, Bucket> getBuckets(ContentResolver cr) {
            boolean refresh = cr != null;
            if (mBuckets == null) {
                mBuckets = new LinkedHashMap<String, Bucket>();
                refresh = true;
            }
            if (refresh) {
                Bucket.getBuckets(mBuckets, cr, mType);
            }
            return mBuckets;
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {
            // Filter and order come from overridable helpers, so VideoMedia reuses them with its
            // own projection.
            return MediaStore.Images.Media.query(cr, mBaseUri, PROJECTION, whereClause(), whereClauseArgs(), sortOrder());
        }

        /**
         * Times become whole seconds: a taken time of 5123 ms gives 5. When the file path is
         * known, the file's own modification time and length replace the store values, and a zero
         * taken time falls back to that modification time.
         */
        @Override
        public Object getNextMediaInfo(Cursor cursor) {
            Info info;
            if (cursor != null && cursor.moveToNext()) {
                info = new Info();
                info.mId = cursor.getLong(COLUMN_ID);
                info.mDataPath = cursor.getString(COLUMN_DATA);
                info.mTimeTaken = (int) (cursor.getLong(COLUMN_DATE_TAKEN) / 1000);
                info.mDisplayName = cursor.getString(COLUMN_DISPLAY_NAME);
                info.mTitle = cursor.getString(COLUMN_TITLE);
                info.mDescription = cursor.getString(COLUMN_DESCRIPTION);
                info.mDataSize = (int) cursor.getLong(COLUMN_SIZE);
                // Any nonzero IS_PRIVATE value counts as private.
                info.mIsPrivate = (cursor.getInt(COLUMN_IS_PRIVATE) != 0);
                if (!TextUtils.isEmpty(info.mDataPath)) {
                    File file = new File(info.mDataPath);
                    info.mTimeModified = (int) (file.lastModified() / 1000);
                    // A zero taken time, which SQLite cursors also return for a null column, is
                    // replaced by the file time so the entry still carries a date.
                    if (info.mTimeTaken == 0) {
                        info.mTimeTaken = info.mTimeModified;
                    }
                    info.mDataSize = (int) file.length();
                }
            } else {
                info = null;
            }
            return info;
        }

        /**
         * Filters on the selected bucket by placing its id in the SQL text; null selects every
         * row.
         */
        protected String whereClause() {
            String sClause;
            if (!TextUtils.isEmpty(mBucketId)) {
                sClause = MediaStore.Images.ImageColumns.BUCKET_ID + " = '" + mBucketId + "'";
            } else {
                sClause = null;
            }
            return sClause;
        }

        protected String[] whereClauseArgs() {
            return null;
        }

        /**
         * Sorts by taken time, falling back to the modification time when taken time is null or 0.
         * DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so the fallback is
         * multiplied by 1000 to compare in one unit. _id breaks ties in the same direction, so
         * rows with equal times keep a fixed order. Ascending gives "case ifnull(datetaken,0) when
         * 0 then date_modified*1000 else datetaken end ASC, _id ASC".
         */
        protected String sortOrder() {
            String s = (mSort == SORT_ASCENDING) ? " ASC" : " DESC";
            String sDateExpr = String.format("case ifnull(%1$s,0) when 0 then %2$s*1000 else %1$s end",
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED);
            return sDateExpr + s + ", " + "_id" + s;
        }

        /* derived Info class that can be encoded to ByteBuffer */
        public class Info extends MediaBase.Info {

            /**
             * Times are in seconds and mDataSize in bytes, taken from the file when its path is
             * known.
             */
            public String mDataPath;
            public int mDataSize;
            public int mTimeTaken;
            public int mTimeModified;
            public String mDisplayName;
            public String mTitle;
            public String mDescription;
            public boolean mIsPrivate;

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                EntryId entryId;
                entryId = new EntryId(mType, mIsExternalVol, null, mId);
                int nCount = 6;
                outBuf.putShort(TAG_ID);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
                outBuf.putShort(TAG_DATA);
                Utils.putStringLenUtf8(outBuf, mDataPath);
                // Fixed-size values carry an explicit 2-byte length, 4 for these ints.
                outBuf.putShort(TAG_DATE_TAKEN).putShort((short) 4).putInt(mTimeTaken);
                outBuf.putShort(TAG_DATE_MODIFIED).putShort((short) 4).putInt(mTimeModified);
                outBuf.putShort(TAG_SIZE).putShort((short) 4).putInt(mDataSize);
                // The private flag is a single byte, 1 or 0.
                outBuf.putShort(TAG_IS_PRIVATE).putShort((short) 1).put((byte) (mIsPrivate ? 1 : 0));
                if (!TextUtils.isEmpty(mDisplayName)) {
                    nCount++;
                    outBuf.putShort(TAG_DISPLAY_NAME);
                    Utils.putStringLenUtf8(outBuf, mDisplayName);
                }
                if (!TextUtils.isEmpty(mTitle)) {
                    nCount++;
                    outBuf.putShort(TAG_TITLE);
                    Utils.putStringLenUtf8(outBuf, mTitle);
                }
                if (!TextUtils.isEmpty(mDescription)) {
                    nCount++;
                    outBuf.putShort(TAG_DESCRIPTION);
                    Utils.putStringLenUtf8(outBuf, mDescription);
                }
                return nCount;
            }
        }
    }

    /*-------------------------------------------------------------------------------
     *-------------------------- class : VideoMedia --------------------------------
     *-------------------------------------------------------------------------------*/
    public static class VideoMedia extends ImageMedia {

        /**
         * Same first nine columns as ImageMedia, in the same order, plus album, artist and
         * duration. These private constants shadow ImageMedia's inside this class.
         */
        private static final String[] PROJECTION = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DESCRIPTION,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.IS_PRIVATE,
            MediaStore.Video.VideoColumns.ALBUM,
            MediaStore.Video.VideoColumns.ARTIST,
            MediaStore.Video.VideoColumns.DURATION
        };
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_DATA = 1;
        private static final int COLUMN_DATE_TAKEN = 2;
        private static final int COLUMN_DATE_MODIFIED = 3;
        private static final int COLUMN_DISPLAY_NAME = 4;
        private static final int COLUMN_TITLE = 5;
        private static final int COLUMN_DESCRIPTION = 6;
        private static final int COLUMN_SIZE = 7;
        private static final int COLUMN_IS_PRIVATE = 8;
        private static final int COLUMN_ALBUM = 9;
        private static final int COLUMN_ARTIST = 10;
        private static final int COLUMN_DURATION = 11;

        /**
         * The type selects video buckets in getBuckets and is the type written into ids; the base
         * URI is the video store's.
         */
        public VideoMedia() {
            mType = MEDIA_VIDEO_MOVIES;
            setBaseUri(MediaUtils.getMediaStoreUri(mIsExternalVol, mType));
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {
            // Uses the inherited bucket filter and date sort; the video store has the same
            // BUCKET_ID, DATE_TAKEN and DATE_MODIFIED column names.
            return MediaStore.Images.Media.query(cr, mBaseUri, PROJECTION, whereClause(), whereClauseArgs(), sortOrder());
        }

        /**
         * Like the image reader, but it also copies album, artist and duration in milliseconds. A
         * zero taken time stays zero here, because only the modification time and size are taken
         * from the file.
         */
        @Override
        public Object getNextMediaInfo(Cursor cursor) {
            Info info;
            if (cursor != null && cursor.moveToNext()) {
                info = new Info();
                info.mId = cursor.getLong(COLUMN_ID);
                info.mDataPath = cursor.getString(COLUMN_DATA);
                info.mTimeTaken = (int) (cursor.getLong(COLUMN_DATE_TAKEN) / 1000);
                info.mDisplayName = cursor.getString(COLUMN_DISPLAY_NAME);
                info.mTitle = cursor.getString(COLUMN_TITLE);
                info.mDescription = cursor.getString(COLUMN_DESCRIPTION);
                info.mDataSize = (int) cursor.getLong(COLUMN_SIZE);
                info.mIsPrivate = (cursor.getInt(COLUMN_IS_PRIVATE) != 0);
                info.mAlbumName = cursor.getString(COLUMN_ALBUM);
                info.mArtistName = cursor.getString(COLUMN_ARTIST);
                info.mDuration = cursor.getLong(COLUMN_DURATION);
                if (!TextUtils.isEmpty(info.mDataPath)) {
                    File file = new File(info.mDataPath);
                    info.mTimeModified = (int) (file.lastModified() / 1000);
                    info.mDataSize = (int) file.length();
                }
            } else {
                info = null;
            }
            return info;
        }

        /**
         * Appends up to three video elements after the image ones, so a record has 6 to 12
         * elements.
         */
        public class Info extends ImageMedia.Info {

            public String mAlbumName;
            public String mArtistName;
            public long mDuration;

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                int nCount = super.encodeTlvElements(outBuf);

                if (!TextUtils.isEmpty(mAlbumName)) {
                    nCount++;
                    outBuf.putShort(TAG_ALBUM);
                    Utils.putStringLenUtf8(outBuf, mAlbumName);
                }
                if (!TextUtils.isEmpty(mArtistName)) {
                    nCount++;
                    outBuf.putShort(TAG_ARTIST);
                    Utils.putStringLenUtf8(outBuf, mArtistName);
                }
                // Any nonzero duration, negative included, is written as whole seconds: 95999 ms
                // gives 95.
                if(mDuration != 0)
                {
                	outBuf.putShort(TAG_DURATION).putShort((short)4).putInt((int)(mDuration/1000));
                	nCount++;
                }
                return nCount;
            }
        }
    }

    /*-------------------------------------------------------------------------------
     *----------------- class : AudioSong : Media.MediaBase -----------------------
     *-------------------------------------------------------------------------------*/
    public static class AudioSong extends MediaBase {

        /**
         * Column order must match the protected COLUMN_ indexes, which AudioPlaylistSong also
         * relies on for its first twelve columns.
         */
        private static final String[] PROJECTION = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.COMPOSER,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.TRACK
        };
        protected static final int COLUMN_ID = 0;
        protected static final int COLUMN_DISPLAY_NAME = 1;
        protected static final int COLUMN_DATA = 2;
        protected static final int COLUMN_TITLE = 3;
        protected static final int COLUMN_ALBUM = 4;
        protected static final int COLUMN_ARTIST = 5;
        protected static final int COLUMN_COMPOSER = 6;
        protected static final int COLUMN_DURATION = 7;
        protected static final int COLUMN_DATE_MODIFIED = 8;
        protected static final int COLUMN_SIZE = 9;
        protected static final int COLUMN_YEAR = 10;
        protected static final int COLUMN_TRACK = 11;
        /**
         * Album filter; any negative value means all music.
         */
        protected long mAlbumId = -1;

        public AudioSong() {
            super(MEDIA_AUDIO_MUSIC);
        }

        /**
         * Takes effect on the next QueryMediaInfo; pass a negative id to clear it.
         */
        public void setFilter(long albumId) {
            mAlbumId = albumId;
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {
            // Returns only rows marked as music, ordered by title key. With an album filter set,
            // rows are limited to that album and sorted by track number first, giving "track,
            // title_key".
            String sWhere = MediaStore.Audio.Media.IS_MUSIC + "=1";
            String sSortOrder = MediaStore.Audio.Media.TITLE_KEY;
            if (mAlbumId >= 0) {
                sWhere = sWhere + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + mAlbumId;
                sSortOrder = MediaStore.Audio.Media.TRACK + ", " + sSortOrder;
            }
            return cr.query(mBaseUri, PROJECTION, sWhere, null, sSortOrder);
        }

        /* caller must ensure balanced calls of cr.query() and c.close() */
        @Override
        public Object getNextMediaInfo(Cursor cursor) {
            // Values are copied as stored: duration in milliseconds, DATE_MODIFIED in seconds,
            // size in bytes.
            Info info;
            if (cursor != null && cursor.moveToNext()) {
                info = new Info();
                info.mId = cursor.getLong(COLUMN_ID);
                info.mDisplayName = cursor.getString(COLUMN_DISPLAY_NAME);
                info.mData = cursor.getString(COLUMN_DATA);
                info.mTitle = cursor.getString(COLUMN_TITLE);
                info.mAlbumName = cursor.getString(COLUMN_ALBUM);
                info.mArtistName = cursor.getString(COLUMN_ARTIST);
                info.mComposer = cursor.getString(COLUMN_COMPOSER);
                info.mDuration = cursor.getLong(COLUMN_DURATION);
                info.mDateModified = cursor.getLong(COLUMN_DATE_MODIFIED);
                info.mSize = cursor.getLong(COLUMN_SIZE);
                info.mYear = cursor.getInt(COLUMN_YEAR);
                info.mTrack = cursor.getInt(COLUMN_TRACK);
            } else {
                info = null;
            }
            return info;
        }

        /**
         * Needs an id of type MEDIA_AUDIO_MUSIC that MediaUtils can map to a content URI,
         * otherwise code 4. Flags the row as both ringtone and alarm, checks by id that the row
         * exists in the store for its volume, then stores the song URI as the system ringtone.
         * Only UnsupportedOperationException from the flag update becomes code 12 there. A missing
         * row or a refused setting is code 12, and any other exception in the second step becomes
         * code 1.
         */
        public static void setRingtone(ContentResolver cr, Media.EntryId entryId)
                throws AgentException {
            Cursor cursor = null;
            Uri songUri = MediaUtils.getMediaUri(entryId);
            if (songUri == null || entryId.mType != MEDIA_AUDIO_MUSIC) {
                throw new AgentException(4);
            }

            try {
                ContentValues values;
                values = new ContentValues(2);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");
                cr.update(songUri, values, null, null);
            } catch (UnsupportedOperationException e) {
                throw new AgentException(12);
            }
            /* set to system */
            String where = MediaStore.Audio.Media._ID + "=" + entryId.mDataId;
            Uri storeUri = MediaUtils.getMediaStoreUri(entryId.mIsExternal, entryId.mType);
            try {
                cursor = cr.query(storeUri,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE}, where, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    throw new AgentException(12);
                }
                cursor.moveToFirst();
                if (!Settings.System.putString(cr, Settings.System.RINGTONE, songUri.toString())) {
                    throw new AgentException(12);
                }
            } catch (Exception e) {
                // AgentExceptions thrown above pass through with their own code; anything else is
                // wrapped as code 1.
                if (!(e instanceof AgentException)) {
                    e = new AgentException(1);
                }
                throw (AgentException) e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /* derived Info node that can be encoded to ByteBuffer */
        public class Info extends MediaBase.Info {

            /**
             * Duration is in milliseconds, and mDateModified and mSize are as read from the store;
             * encodeTlvElements narrows them to int.
             */
            public String mAlbumName;
            public String mArtistName;
            public String mComposer;
            public long mDuration;
            public String mData;
            public long mSize;
            public String mDisplayName;
            public long mDateModified;
            public int mYear;
            public int mTrack;
            public String mTitle;

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                // Id and path are always written; every other element is skipped when empty or not
                // positive, so the count is 2 to 12. Year and track go out as 2-byte values and
                // the other numbers as 4-byte ints. Duration is cut to whole seconds: 215500 ms
                // gives 215.
                int nCount = 2, durSec;
                EntryId entryId;
                entryId = new EntryId(mType, mIsExternalVol, null, mId);

                outBuf.putShort(TAG_ID);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
                outBuf.putShort(TAG_DATA);
                Utils.putStringLenUtf8(outBuf, mData);
                if (!TextUtils.isEmpty(mTitle)) {
                    nCount++;
                    outBuf.putShort(TAG_TITLE);
                    Utils.putStringLenUtf8(outBuf, mTitle);
                }
                if (!TextUtils.isEmpty(mDisplayName)) {
                    nCount++;
                    outBuf.putShort(TAG_DISPLAY_NAME);
                    Utils.putStringLenUtf8(outBuf, mDisplayName);
                }
                if (!TextUtils.isEmpty(mAlbumName)) {
                    nCount++;
                    outBuf.putShort(TAG_ALBUM);
                    Utils.putStringLenUtf8(outBuf, mAlbumName);
                }
                if (!TextUtils.isEmpty(mArtistName)) {
                    nCount++;
                    outBuf.putShort(TAG_ARTIST);
                    Utils.putStringLenUtf8(outBuf, mArtistName);
                }
                if (!TextUtils.isEmpty(mComposer)) {
                    nCount++;
                    outBuf.putShort(TAG_COMPOSER);
                    Utils.putStringLenUtf8(outBuf, mComposer);
                }
                if (mDuration > 0) {
                    nCount++;
                    durSec = (int) (mDuration/1000);
                    outBuf.putShort(TAG_DURATION).putShort((short) 4).putInt(durSec);
                }
                if (mDateModified > 0) {
                    nCount++;
                    outBuf.putShort(TAG_DATE_MODIFIED).putShort((short) 4).putInt((int) mDateModified);
                }
                if (mSize > 0) {
                    nCount++;
                    outBuf.putShort(TAG_SIZE).putShort((short) 4).putInt((int) mSize);
                }
                if (mYear > 0) {
                    nCount++;
                    outBuf.putShort(TAG_PRODUCE_YEAR).putShort((short) 2).putShort((short) mYear);
                }
                if (mTrack > 0) {
                    nCount++;
                    outBuf.putShort(TAG_TRACKNUM).putShort((short) 2).putShort((short) mTrack);
                }
                return nCount;
            }
        }
        /* end of class Info */
    }

    /*-------------------------------------------------------------------------------
     *--------- class : AudioAlbum : Media.MediaBase ------------------------------
     *-------------------------------------------------------------------------------*/
    public static class AudioAlbum extends MediaBase {

        private static final String[] PROJECTION = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.AlbumColumns.ALBUM,
            MediaStore.Audio.AlbumColumns.ALBUM_ART,
            MediaStore.Audio.AlbumColumns.ARTIST,
            MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS
        };
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_ALBUM = 1;
        private static final int COLUMN_ALBUM_ART = 2;
        private static final int COLUMN_ARTIST = 3;
        private static final int COLUMN_NUMBER_OF_SONGS = 4;

        /**
         * Package-private, so only code in this package creates it; it queries the external album
         * store.
         */
        AudioAlbum() {
            super(MEDIA_AUDIO_ALBUM);
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {
            // Skips albums whose name is an empty string; in SQL a null name also fails the
            // comparison. Results are ordered by album key.
            String sWhereClause = MediaStore.Audio.Media.ALBUM + " != ''";
            return cr.query(mBaseUri, PROJECTION, sWhereClause, null, MediaStore.Audio.Media.ALBUM_KEY);
        }

        /* caller must ensure balanced calls of QueryMediaInfo and closing c */
        @Override
        public Object getNextMediaInfo(Cursor cursor) {
            Info info;
            if (cursor != null && cursor.moveToNext()) {
                info = new Info();
                info.mId = cursor.getLong(COLUMN_ID);
                info.mAlbumName = cursor.getString(COLUMN_ALBUM);
                info.mAlbumArtPath = cursor.getString(COLUMN_ALBUM_ART);
                info.mArtistName = cursor.getString(COLUMN_ARTIST);
                info.mNumOfSongs = cursor.getInt(COLUMN_NUMBER_OF_SONGS);
            } else {
                info = null;
            }
            return info;
        }

        /* derived Info class can be encoded to ByteBuffer */
        public class Info extends MediaBase.Info {

            public String mAlbumName;
            public String mAlbumArtPath;
            public String mArtistName;
            public int mNumOfSongs;

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                // Id, album name and song count are always written, the count as a 2-byte value.
                // Art path and artist are added when non-empty, giving 3 to 5 elements.
                EntryId entryId = new EntryId(mType, mIsExternalVol, null, mId);
                int nCount = 3;
                outBuf.putShort(TAG_ID);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
                outBuf.putShort(TAG_ALBUM);
                Utils.putStringLenUtf8(outBuf, mAlbumName);
                outBuf.putShort(TAG_NUMOFSONGS).putShort((short) 2).putShort((short) mNumOfSongs);
                if (!TextUtils.isEmpty(mAlbumArtPath)) {
                    nCount++;
                    outBuf.putShort(TAG_ALBUM_ART);
                    Utils.putStringLenUtf8(outBuf, mAlbumArtPath);
                }
                if (!TextUtils.isEmpty(mArtistName)) {
                    nCount++;
                    outBuf.putShort(TAG_ARTIST);
                    Utils.putStringLenUtf8(outBuf, mArtistName);
                }
                return nCount;
            }
        }
    }

    /**
     * Lists playlists, and creates, renames and clears them, on the external volume by default.
     */
    public static class AudioPlaylist extends MediaBase {

        private static final String[] PROJECTION = {
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME,
            MediaStore.Audio.Playlists.DATA
        };
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_NAME = 1;

        AudioPlaylist() {
            super(MEDIA_AUDIO_PLAYLIST);
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {
            // Empty and null names are excluded, as in the album query; results are ordered by
            // name.
            String sWhereClause = MediaStore.Audio.Playlists.NAME + " != ''";
            return cr.query(mBaseUri, PROJECTION, sWhereClause, null, MediaStore.Audio.Playlists.NAME);
        }

        @Override
        public Object getNextMediaInfo(Cursor cursor) {
            Info info;
            if (cursor != null && cursor.moveToNext()) {
                info = new Info();
                info.mId = cursor.getLong(COLUMN_ID);
                info.mName = cursor.getString(COLUMN_NAME);
            } else {
                info = null;
            }
            return info;
        }

        public class Info extends MediaBase.Info {

            public String mName;

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                // Always exactly two elements: the id, and the name under TAG_DISPLAY_NAME.
                EntryId entryId = new EntryId(mType, mIsExternalVol, null, mId);
                int nCount = 2;
                outBuf.putShort(TAG_ID);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
                outBuf.putShort(TAG_DISPLAY_NAME);
                Utils.putStringLenUtf8(outBuf, mName);
                return nCount;
            }
        }

        /**
         * Rejects a name already in use with code 10 before inserting, and an insert that throws
         * or gives no URI becomes code 12. The returned Info carries the new row's id, parsed from
         * the inserted URI.
         */
        public Info createPlaylist(ContentResolver cr, String name) throws AgentException {
            Uri uri;
            if (getPlaylistId(cr, name) != -1) {
                throw new AgentException(10);
            }
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            try {
                uri = cr.insert(mBaseUri, values);
            } catch (Exception e) {
                throw new AgentException(12);
            }
            if (uri == null) {
                throw new AgentException(12);
            }
            Info newInfo = new Info();
            newInfo.mName = name;
            newInfo.mId = ContentUris.parseId(uri);
            return newInfo;
        }

        /**
         * The name check runs on the exact new name, so renaming a playlist to its current name
         * also fails with code 10. No updated row means the id was not found, which gives code 7;
         * a provider that refuses the update gives code 12.
         * This always works on the external volume.
         */
        public static void renamePlaylist(ContentResolver cr, long playlistId, String newName)
                throws AgentException {
            if (getPlaylistId(cr, newName) != -1) {
                throw new AgentException(10);
            }
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            try {
                Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                int nUpdate = cr.update(uri, values, MediaStore.Audio.Playlists._ID + "=?", new String[]{Long.toString(playlistId)});
                if (nUpdate == 0) {
                    throw new AgentException(7);
                }
            } catch (UnsupportedOperationException e) {
                throw new AgentException(12);
            }
        }

        /**
         * Deletes every member row of the playlist but keeps the playlist itself, returning the
         * number of rows deleted; any exception becomes code 12.
         */
        public static int clearPlaylist(ContentResolver cr, long playlistId) throws AgentException {
            try {
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(STORE_EXTERNAL, playlistId);
                return cr.delete(uri, null, null);
            } catch (Exception e) {
                throw new AgentException(12);
            }
        }

        /**
         * Returns the id of the first playlist on the external volume whose name equals the given
         * one, or -1 when none does. The name is bound as a query argument, not placed in the SQL
         * text.
         */
        private static long getPlaylistId(ContentResolver cr, String name) {
            Cursor c = null;
            long id = -1;
            try {
                c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Playlists._ID},
                        MediaStore.Audio.Playlists.NAME + "=?",
                        new String[]{name}, MediaStore.Audio.Playlists.NAME);
                if (c != null && c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return id;
        }
    }

    /*-------------------------------------------------------------------------------
     *-------------- class : AudioPlaylistSong : AudioSong -----------------------
     *-------------------------------------------------------------------------------*/
    public static class AudioPlaylistSong extends AudioSong {

        /**
         * The first twelve columns repeat AudioSong's order so the inherited reader's indexes
         * still apply; play order and audio id follow.
         */
        private static final String[] PROJECTION = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.COMPOSER,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.TRACK,
            MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            MediaStore.Audio.Playlists.Members.AUDIO_ID
        };
        static private final int COLUMN_PLAYORDER = 12; /* see PROJECTION */
        static private final int COLUMN_AUDIOID = 13; /* see PROJECTION */
        /**
         * Kept so member ids can carry the playlist id in their bucket field.
         */
        private long mPlaylistId = -1;

        /**
         * AudioSong's constructor runs first and sets the music type and store URI. Both are then
         * replaced, so every query, insert and delete goes to this playlist's member rows on the
         * external volume.
         */
        public AudioPlaylistSong(long playlistId) {
            mType = MEDIA_AUDIO_PLAYLIST_MEMBER;
            mIsExternalVol = true;
            mBaseUri = MediaStore.Audio.Playlists.Members.getContentUri(STORE_EXTERNAL, playlistId);
            mPlaylistId = playlistId;
        }

        @Override
        public Cursor QueryMediaInfo(ContentResolver cr) {

            // Same music filter as AudioSong, but ordered by play order; with an album filter,
            // track number comes before play order.
            String sWhere = MediaStore.Audio.Media.IS_MUSIC + "=1";
            String sSortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            if (mAlbumId >= 0) {
                sWhere = sWhere + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + mAlbumId;
                sSortOrder = MediaStore.Audio.Media.TRACK + ", " + sSortOrder;
            }
            return cr.query(mBaseUri, PROJECTION, sWhere, null, sSortOrder);
        }

        @Override
        public Object getNextMediaInfo(Cursor c) {
            // AudioSong's reader advances the cursor and fills an AudioSong.Info from columns 0 to
            // 11. The play order is then read from the same row, so nothing may move the cursor
            // between the two steps. Here _ID is the member row's id, so mId names the membership,
            // not the song.
            Info info;
            AudioSong.Info superInfo = (AudioSong.Info) super.getNextMediaInfo(c);
            if (superInfo != null) {
                info = new Info(superInfo);
                info.mPlayOrder = c.getLong(COLUMN_PLAYORDER);
            } else {
                info = null;
            }
            return info;
        }

        public class Info extends AudioSong.Info {

            public long mPlayOrder;

            public Info() {
            }

            /**
             * Copies every field AudioSong's reader sets, so the member record encodes the same
             * song data; the caller sets mPlayOrder.
             */
            public Info(AudioSong.Info oneInfo) {
                mId = oneInfo.mId;
                mTitle = oneInfo.mTitle;
                mData = oneInfo.mData;
                mDisplayName = oneInfo.mDisplayName;
                mAlbumName = oneInfo.mAlbumName;
                mArtistName = oneInfo.mArtistName;
                mComposer = oneInfo.mComposer;
                mDuration = oneInfo.mDuration;
                mDateModified = oneInfo.mDateModified;
                mSize = oneInfo.mSize;
                mYear = oneInfo.mYear;
                mTrack = oneInfo.mTrack;
            }

            @Override
            public void encodeIdOnly(ByteBuffer outBuf) {
                // Unlike the base version, the id carries the playlist id as decimal text in the
                // bucket field: external member row 12 in playlist 5 encodes as "2101:c:5".
                EntryId entryId;
                entryId = new EntryId(mType, mIsExternalVol, Long.toString(mPlaylistId), mId);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
            }

            @Override
            protected int encodeTlvElements(ByteBuffer outBuf) {
                // Same elements as AudioSong.Info, except that the id carries the playlist id,
                // plus a play-order element that is always written, so the count is 3 to 13.
                int nCount = 2, durSec;
                EntryId entryId = new EntryId(mType, mIsExternalVol, Long.toString(mPlaylistId), mId);
                outBuf.putShort(TAG_ID);
                Utils.putStringLenUtf8(outBuf, entryId.encode());
                outBuf.putShort(TAG_DATA);
                Utils.putStringLenUtf8(outBuf, mData);
                if (!TextUtils.isEmpty(mTitle)) {
                    nCount++;
                    outBuf.putShort(TAG_TITLE);
                    Utils.putStringLenUtf8(outBuf, mTitle);
                }
                if (!TextUtils.isEmpty(mDisplayName)) {
                    nCount++;
                    outBuf.putShort(TAG_DISPLAY_NAME);
                    Utils.putStringLenUtf8(outBuf, mDisplayName);
                }
                if (!TextUtils.isEmpty(mAlbumName)) {
                    nCount++;
                    outBuf.putShort(TAG_ALBUM);
                    Utils.putStringLenUtf8(outBuf, mAlbumName);
                }
                if (!TextUtils.isEmpty(mArtistName)) {
                    nCount++;
                    outBuf.putShort(TAG_ARTIST);
                    Utils.putStringLenUtf8(outBuf, mArtistName);
                }
                if (!TextUtils.isEmpty(mComposer)) {
                    nCount++;
                    outBuf.putShort(TAG_COMPOSER);
                    Utils.putStringLenUtf8(outBuf, mComposer);
                }
                if (mDuration > 0) {
                    nCount++;
                    durSec = (int) (mDuration/1000);
                    outBuf.putShort(TAG_DURATION).putShort((short) 4).putInt(durSec);
                }
                if (mDateModified > 0) {
                    nCount++;
                    outBuf.putShort(TAG_DATE_MODIFIED).putShort((short) 4).putInt((int) mDateModified);
                }
                if (mSize > 0) {
                    nCount++;
                    outBuf.putShort(TAG_SIZE).putShort((short) 4).putInt((int) mSize);
                }
                if (mYear > 0) {
                    nCount++;
                    outBuf.putShort(TAG_PRODUCE_YEAR).putShort((short) 2).putShort((short) mYear);
                }
                if (mTrack > 0) {
                    nCount++;
                    outBuf.putShort(TAG_TRACKNUM).putShort((short) 2).putShort((short) mTrack);
                }
                /* play order is specific to playlist members */
                nCount++;
                // Play order is sent as a 4-byte int although it is held as a long.
                outBuf.putShort(TAG_PLAY_ORDER).putShort((short) 4).putInt((int) mPlayOrder);
                return nCount;
            }
        }

        /**
         * Appends a song at the end: the current member count becomes the new play order, so a
         * playlist with three members gives the new row play order 3. Returns an Info holding only
         * the new member row id and its play order. Every failure, including a null insert result,
         * ends as code 12.
         */
        public Info addSong(ContentResolver cr, long songId) throws AgentException {
            Uri newRowUri;
            Info info;
            int nPlayOrder;
            Cursor cursor = null;
            try {
                /* Query the current number of items in the playlist
                 * so new item's playorder can be declared accurately */
                cursor = cr.query(mBaseUri, new String[]{"count(*)"}, null, null, null);
                cursor.moveToFirst();
                nPlayOrder = cursor.getInt(0);
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, nPlayOrder);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                newRowUri = cr.insert(mBaseUri, values);
                if (newRowUri == null) {
                    throw new AgentException(12);
                }
                info = new Info();
                info.mId = ContentUris.parseId(newRowUri);
                info.mPlayOrder = nPlayOrder;
            } catch (Exception e) {
                throw new AgentException(12);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return info;
        }

        /**
         * Deletes every member row of this playlist and returns how many were removed; any
         * exception becomes code 12.
         */
        public int clear(ContentResolver cr) throws AgentException {
            try {
                return cr.delete(mBaseUri, null, null);
            } catch (Exception e) {
                throw new AgentException(12);
            }
        }

    }

    /**
     * sortOrder treats any mSort value other than SORT_ASCENDING as descending.
     */
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_DESCENDING = 2;
    /**
     * Bucket states; private to Media, but the nested Bucket class reads and assigns them.
     */
    private static final int BUCKET_STATE_DEFAULT = 49159;
    private static final int BUCKET_STATE_NORMAL = 7;
}
