/*
 * Builds one text line from a timestamp, an optional bracketed level, the caller name, the current
 * thread id, the message and any throwable. Calls on one instance must not overlap, because each
 * call reuses the same buffer; LogFileWriter makes its calls inside its own lock.
 */
package com.pelvador.debug;

import android.text.format.DateFormat;
import android.util.Log;

/**
 * <p>
 * Basic {@link Formatter} implementation.
 * </p>
 *
 */
public class SimpleFormatter implements Formatter {

    private static final int DEF_BUFFER_SIZE = 256;
    private static final String DEF_DATE_FORMAT = "MM/dd/yy kk:mm:ss ";
    private static final char DEF_DELIMITER = '|';

    StringBuffer mBuffer = new StringBuffer(DEF_BUFFER_SIZE);

    public String format(String who,
            long time, Level level, Object msg, Throwable tr) {
        // Minimize memory allocations here.
        mBuffer.setLength(0);
        // Zero means now; LogFileWriter passes 0 for its rewind notice.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        // use the 24-hour format:
        mBuffer.append(DateFormat.format(DEF_DATE_FORMAT, time));
        
        if (level != null) {
            mBuffer.append('[');
            mBuffer.append(level);
            mBuffer.append(  "] ");
        }
        if (who != null) {
            mBuffer.append(who);
        }
        // Example: who "Net", level WARNn, thread id 12 and message "slow" give the date followed
        // by "[WARNn] Net(12):slow".
        final long tid = Thread.currentThread().getId();
        mBuffer.append('(');
        mBuffer.append(tid);
        mBuffer.append("):");
        if (msg != null) {
            mBuffer.append(msg);
        }
        // A throwable adds "|", its toString, "|", a newline and then its stack trace, so the
        // entry spans several lines.
        if (tr != null) {
            mBuffer.append(DEF_DELIMITER).append(tr);
            mBuffer.append(DEF_DELIMITER).append('\n');
            mBuffer.append(Log.getStackTraceString(tr));
        }
        return mBuffer.toString();
    }

    /**
     * Get format properties names.
     */
    public String[] getPropertyNames() {
        // Returns null, not an empty array.
        return null;
    }

    /**
     * Set a property values.
     */
    public void setProperty(String name, String value) {
        // no properties supported in default implementation
    }
}
