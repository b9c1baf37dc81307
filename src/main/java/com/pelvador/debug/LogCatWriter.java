/*
 * Sends each entry straight to Android logcat with the level's int as the priority, ignoring the
 * formatter and the time; open and close only flip the flag, and log does not check it.
 */
package com.pelvador.debug;

import android.util.Log;

import java.io.IOException;

/**
 * <p>{@link LogWriter} implementation that writes to the Android logcat.
 *
 */
public class LogCatWriter extends LogAbsWriter {

    public LogCatWriter() {
    }

    public void open() throws IOException {
        mIsLogOpen = true;
    }

    public void close() throws IOException {
        mIsLogOpen = false;
    }

    public void log(String who, long time, Level level, Object message, Throwable e) {
        final int levelInt = level.toInt();
        // ALLOFF (0) entries are dropped.
        if (levelInt > 0) {
            String logContent = message.toString();
            if (e != null) {
                // ERROR and FATAL go through Log.e, which prints the stack trace itself; other
                // levels get the trace appended after a newline instead.
                if (levelInt == Level.ERROR_INT || levelInt == Level.FATAL_INT) {
                    android.util.Log.e(who, logContent, e);
                    return; // all done
                } else {
                    logContent += '\n' + Log.getStackTraceString(e);
                }
            }
            Log.println(levelInt, who, logContent);
        }
    }
}
