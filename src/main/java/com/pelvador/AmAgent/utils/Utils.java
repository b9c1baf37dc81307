package com.pelvador.AmAgent.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;

import com.pelvador.AmAgent.R;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Utils {

	/**
	 * Paths starting with this prefix name app-private files. Only their last name component is
	 * used.
	 */
	public static final String PRIVATE_FILES_PATH = "~/";

	/**
	 * create an output stream from the file.
	 *
	 * @param filePath the file to be opened for writing.
	 * @param bAppend if true, the bytes will be written to the end of the file
	 *     rather than the beginning
	 * @return a new {@link FileOutputStream} for the specified file.
	 */ 
	public static FileOutputStream openOutputStream(String filePath, boolean bAppend)
		throws IOException
	{
		// Missing parent directories are created first. FileNotFoundException is thrown if they
		// still do not exist.
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if (!parent.exists()) {
				throw new FileNotFoundException("Could not create directory "
						+ parent.toString());
			}
		}
		if (!file.exists())
			file.createNewFile();
		return new FileOutputStream(file, bAppend);
	}

	/**
	 * create an output stream from the file.
	 *
	 * @param context the {@link Context} used to open private files.
	 * @param filePath the file to be opened for writing.
	 * @param mode MODE_APPEND if file exists, appending to it. Otherwise create the file.
	 * @return a new {@link FileOutputStream} for the specified file.
	 * @throws IOException if an error occurs when creating the stream.
	 */ 
	public static FileOutputStream openOutputStream(Context context, String filePath, int mode)
		throws IOException
	{
		FileOutputStream os;
		// For a private path the directory part is dropped. For example, "~/logs/a.txt" opens
		// "a.txt" in the app's private files with mode unchanged. Other paths honour only the
		// MODE_APPEND bit.
		if (isPrivateFile(filePath)) {
			File file = new File(filePath);
			filePath = file.getName();
			os = context.openFileOutput(filePath, mode);
		} else
			os = openOutputStream(filePath, (mode&Context.MODE_APPEND) != 0);
		return os;
	}

	/**
	 * create an input stream from the file.
	 *
	 * @param filePath the file to be opened for reading.
	 * @return a new {@link FileInputStream} for the specified file.
	 */
	public static FileInputStream openInputStream(String filePath)
		throws FileNotFoundException, IOException {
		// Even for reading, missing parent directories are created.
		File file = new File(filePath);
		File parent = file.getParentFile();

		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if (!parent.exists()) {
				throw new FileNotFoundException("Could not create directory "
						+ parent.toString());
			}
		}
		return new FileInputStream(file);
	}

	/**
	 * Accepts null and ignores any failure to close.
	 */
	public static void closeStream(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {	//ignore, do nothing
		}
	}

	/**
	 * Transfer the data from input stream to output stream.
	 * @param outStream
	 * @param inStream
	 * @param totalSize
	 */
	public static void pumpStreams(OutputStream outStream, InputStream inStream, int totalSize)
		throws IOException
	{
		// Copies exactly totalSize bytes in chunks of at most 512. Zero or a negative size copies
		// nothing but still flushes. Neither stream is closed.
		byte[] buffer = new byte[512];
		try {
			int nRemind = totalSize, nReadLen, nReadTotal=0, nPartLen;
			while (nRemind > 0) {
				nPartLen = Math.min(nRemind, buffer.length);
				nReadLen = inStream.read(buffer, 0, nPartLen);

				// Bytes already copied stay written when EOF comes early.
				if (nReadLen == -1)
					throw new EOFException("InputStream reach EOF");

				nReadTotal += nReadLen;
				nRemind -= nReadLen;
				outStream.write(buffer, 0, nReadLen);
			}
			outStream.flush();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Read a UTF-8 encoded String preceded by its 16-bit length
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String readStringLenUtf8(DataInputStream is)
		throws IOException {
	    // The length is an unsigned 16-bit byte count (0..65535). Zero returns "" without reading
	    // further.
	    int nLen = is.readUnsignedShort();
	    return nLen > 0 ? readStringUtf8(is, nLen) : "";
	}

	/**
	 * Read a UTF-8 encoded String
	 * 
	 * @param is
	 * @param slen
	 * @return
	 * @throws IOException
	 */
	public static String readStringUtf8(DataInputStream is, int slen)
		throws IOException {
		byte[] textUtf8 = new byte[slen];
		is.readFully(textUtf8);
		// Malformed UTF-8 is replaced rather than rejected.
		return new String(textUtf8, "UTF-8");
	}

	/**
	 * Write a UTF-8 encoded String preceded by its 16-bit length
	 */
	public static void putStringLenUtf8(ByteBuffer buffer, String str) {
	    // The start position is saved so that a failed encoding leaves the buffer where it was.
	    int nPos = buffer.position();
	    try {
	        // Null and empty strings both write just a length of 0.
	        byte[] strUtf8 = (str != null && str.length() > 0) ? str.getBytes("UTF-8") : null;
	        // The length counts UTF-8 bytes, not characters. For example, "é" counts as 2.
	        final int nLen = strUtf8 != null ? strUtf8.length : 0;

	        buffer.putShort((short)nLen);
	        if (nLen > 0)
	            buffer.put(strUtf8);
	    } catch (UnsupportedEncodingException e) {
	        buffer.position(nPos);
	    }
	}

	/**
	 * Return true if the 'sPath' is a pattern of private files path.
	 *
	 * @param sPath path the file to be tested.
	 * @return true if the 'sPath' is a pattern of private files path.
	 */
	public static boolean isPrivateFile(String sPath) {
		return sPath.startsWith(PRIVATE_FILES_PATH);
	}

	/**
	 * Get real file with the file in filePath.
	 *
	 * @param filePath path the file to be resolved.
	 * @return real file with filePath.
	 */
	public static File getRealFile(Context context, String filePath) {
		File file;
		// A private path resolves to its last name component inside the app's private files
		// directory.
		if (isPrivateFile(filePath)) {
			file = new File(filePath);
			file = context.getFileStreamPath(file.getName());
		} else
			file = new File(filePath);
		return file;
	}

	/**
	 * Get the file extension name of the 'sPath'.
	 *
	 * @param sPath path the file to be tested.
	 * @return file extension name of the 'sPath'.
	 */
	public static String getFileExtName(String sPath) {
		// The extension is returned upper-cased, so "a.txt" gives "TXT". A name without a dot, or
		// ending in one, gives "".
		final int lastext = sPath.lastIndexOf(".");
	    return (lastext >= 0 && lastext + 1 < sPath.length()) ?
	        		sPath.substring(lastext+1).toUpperCase() : "";
	}

	public static int getUnsignedByte(ByteBuffer buffer) {
		byte oneByte = buffer.get();
		// Example: -1 becomes 0x7F + 0x80 = 255.
		return oneByte < 0 ? (oneByte & 0x7F) + 0x80 : oneByte;
	}

	public static int getUnsignedShort(ByteBuffer buffer) {
		short oneByte = buffer.getShort();
		// Example: -1 becomes 0x7FFF + 0x8000 = 65535.
		return oneByte < 0 ? (oneByte & 0x7FFF) + 0x8000 : oneByte;
	}

	/**
	 * Returns true if the external SD card * is available and writable (or readable).
	 * @param checkWriteAccess, if true, return true only if it's writable,
	 *	otherwise it return true if it's readable.
	 * @return true if the SD card is available and writable.
	 */
	public static boolean hasExternalStorage(boolean checkWriteAccess) {
		final String state = Environment.getExternalStorageState();
		// A read-only mount counts as available only when write access is not required.
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
			return checkWriteAccess ? checkFsWritable() : true;
		} else if (!checkWriteAccess &&
		  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { 
			return true;
		} 
		return false;
	}

    /**
     * Probes by creating and then deleting DCIM/.probe, and creates DCIM itself if it is absent.
     */
    private static boolean checkFsWritable() {  
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM"; 
        boolean bWritable = false;
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        File f = new File(directoryName, ".probe");
        try {
            // Remove stale file if any
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile())
                return false;
            f.delete();
            bWritable = true;
        } catch (IOException e) {
        }
        return bWritable;
    }

	public static final int TOS_H_MM = 0;
	public static final int TOS_HH_MM = 1;
	public static final int TOS_TEXT = 10;
	public static final int TOS_TEXT_SHORT = 11;

	public static String getTimeoffsetString(Context context, int fmt, int timeoff_sec) {

		String text = null;
		// Example: 5430 s gives hour 1 and minute 30, with the leftover 30 s ignored. TOS_H_MM
		// formats this as "1:30" and TOS_HH_MM as "01:30".
		int hour = timeoff_sec/3600;
		int remain = timeoff_sec - (hour*3600);
		int minute = remain / 60;
	    int sec = remain - (minute*60);
	    if (fmt == TOS_H_MM) {
	    	text = String.format("%1$d:%2$02d" , hour, minute);
	    } else if (fmt == TOS_HH_MM) {
	    	text = String.format("%1$02d:%2$02d" , hour, minute);
	    } else if (fmt == TOS_TEXT || fmt == TOS_TEXT_SHORT) {
	    	// A zero hour or minute part is left out. Under one minute, or with an unknown fmt,
	    	// the result is null.
	    	String	hour_txt = null, minute_txt = null;

	    	if (hour>0) {
	    		hour_txt = context.getString((hour==1) ? R.string.time_1hour_fmt : R.string.time_hours_fmt, hour);
	    	}
	    	if (minute>0) {
	    		minute_txt = context.getString((minute==1) ? R.string.time_1minute_fmt : R.string.time_minutes_fmt, minute);
	    	}
	    	if (hour_txt != null && minute_txt != null) {
	    		// TOS_TEXT joins the parts with a localised format, while TOS_TEXT_SHORT joins
	    		// them with a single space.
	    		if (fmt == TOS_TEXT)
	    			text = context.getString(R.string.time_hours_minutes_fmt, hour_txt, minute_txt);
	    		else
	    			text = String.format("%1$s %2$s", hour_txt, minute_txt);
	    	} else if (hour_txt != null)
	    		text = hour_txt;
	    	else if (minute_txt != null)
	    		text = minute_txt;
	    }
	    return text;
	}

	public static final int getOsVersionCode() {
		return Integer.parseInt(android.os.Build.VERSION.SDK);
	}

	public static void sendMessage(Handler handler, int what) {
		if (handler != null) handler.sendEmptyMessage(what);
	}

	public static void sendMessage(Handler aTarget, int aWhat, int aArg1, int aArg2, Object aObj, int aDelayMs) {
		if (aTarget!=null) {
			Message msg = Message.obtain(aTarget, aWhat);
			msg.arg1 = aArg1;
			msg.arg2 = aArg2;
			msg.obj = aObj;
			// A delay of 0 or less sends the message immediately.
			if (aDelayMs>0)
				aTarget.sendMessageDelayed(msg, aDelayMs);
			else
				aTarget.sendMessage(msg);
		}
	}

	public static void sendUpdatedMessage(Handler aTarget, int aWhat, int aArg1, int aArg2, Object aObj, int aDelayMs) {
		if (aTarget!=null) {
			// Drops every pending message with the same what, so only the newest one stays queued.
			aTarget.removeMessages(aWhat);
			Message msg = Message.obtain(aTarget, aWhat);
			msg.arg1 = aArg1;
			msg.arg2 = aArg2;
			msg.obj = aObj;
			if (aDelayMs>0)
				aTarget.sendMessageDelayed(msg, aDelayMs);
			else
				aTarget.sendMessage(msg);
		}
	}

	/**
	 * Projection that selects only the row id column.
	 */
	public static final String[] DB_BASEID = new String[] { BaseColumns._ID };

    /**
     * Each detail item is a 2-byte tag, a 2-byte value size, then the value.
     */
    public static void addDetailItem(ByteBuffer buf, int tag, short val) {
        buf.putShort((short)tag);
        buf.putShort((short)(Short.SIZE/8));       // Value size
        buf.putShort(val);
    }

    public static void addDetailItem(ByteBuffer buf, int tag, int val) {
        buf.putShort((short)tag);
        buf.putShort((short)(Integer.SIZE/8));       // Value size
        buf.putInt(val);
    }

    public static void addDetailItem(ByteBuffer buf, int tag, long val) {
        buf.putShort((short)tag);
        buf.putShort((short)(Long.SIZE/8));       // Value size
        buf.putLong(val);
    }

    /**
     * Here the string's own 16-bit length prefix serves as the size field.
     */
    public static void addDetailItem(ByteBuffer buf, int tag, String val) {
        buf.putShort((short)tag);
        Utils.putStringLenUtf8(buf, val);
    }

    public static void addDetailItem(ByteBuffer buf, int tag, byte[] val) {
        buf.putShort((short)tag);
        buf.putShort((short)val.length);       // Value size
        buf.put(val);
    }

}
