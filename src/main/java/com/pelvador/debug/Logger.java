package com.pelvador.debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * message debug utility.
 *
 */
public class Logger {

    // the basis level to log
    private Level mLevel = Level.TRACE;

    // The list of appenders as the logger attached.
    private List<LogWriter> mWriterList = new ArrayList<LogWriter>(2);

    protected void finalize() throws Throwable {
        try {
            // Logged before the writers are closed, so this message still reaches them.
            debug(null, "Debug logger finalize!");
            removeAllWriter();
        } finally {
            super.finalize();
        }
    }

    /**
     * add an appender as the logger attached
     */
    public boolean addWriter(LogWriter appender) {
        synchronized (mWriterList) {
            // A writer already in the list is not added again and false is returned.
            // addDefaultWriter() relies on this to open each writer only once.
            if (!mWriterList.contains(appender)) {
                return mWriterList.add(appender);
            }
            return false;
        }
    }
    
    /**
     * remove an appender
     */
    public void removeWriter(LogWriter appender) {
        synchronized (mWriterList) {
            try {
                // Closed even if it was never in the list; close errors are ignored.
                appender.close();
            } catch (IOException e) {
            }
            mWriterList.remove(appender);
        }
    }

    /**
     * remove all appender
     */
    public void removeAllWriter() {
        synchronized (mWriterList) {
            for (LogWriter appender : mWriterList) {
                try {
                    appender.close();
                } catch (IOException e) {
                }
            }
            mWriterList.clear();
        }
    }

    /**
     * add a default log writer.
     *
     * @param fileName
     * @param logcat
     * @throws IOException
     */
    public void addDefaultWriter(String fileName, boolean logcat) throws IOException {
        File logfile = LogFileWriter.getLogFile(fileName);
        if (logfile != null) {
            // The file writer appends to a log file left by an earlier run. With storage
            // unmounted, only the logcat writer, if requested, is added.
            LogFileWriter fileAppender = new LogFileWriter(logfile, true);
            if (addWriter(fileAppender)) {
                fileAppender.open();
            }
        }
        if (logcat) {
            LogCatWriter catAppender = new LogCatWriter();
            if (addWriter(catAppender)) {
                catAppender.open();
            }
        }
    }

    /**
     * get the current basis level
     */
    public Level getLevel() {
        return mLevel;
    }

    /**
     * Replace the basis log level.
     */
    public void setLevel(Level level) {
        // null resets the level to TRACE, so mLevel is never null.
        mLevel = level != null ? level : Level.TRACE;
    }

    /**
     * Log a message, with an optional throwable
     */
    public void log(String who, Level level, Object message, Throwable tr) {
        if (isEffectiveLevel(level)) {
            final long timeNow = System.currentTimeMillis();
            synchronized (mWriterList) {
                for (LogWriter appender : mWriterList) {
                    appender.log(who, timeNow, level, message, tr);
                }
            }
        }
    }

    // check the level is effective or not.
    private boolean isEffectiveLevel(Level level) {
        // A basis of ALLOFF blocks everything; otherwise a level passes when at or above it.
        // Example: basis WARNn (5) passes ERROR (6) and drops DEBUG (3).
        final int levelInt = mLevel.toInt();
        if (levelInt > 0) {
            return level.toInt() >= levelInt;
        }
        return false; // ALLOFF
    }

    public void trace(String who, Object message) {
        log(who, Level.TRACE, message, null);
    }

    public void debug(String who, Object message) {
        log(who, Level.DEBUG, message, null);
    }

    public void debug(String who, Object message, Throwable tr) {
        log(who, Level.DEBUG, message, tr);
    }

    public void info(String who, Object message) {
        log(who, Level.INFOR, message, null);
    }
    
    public void warn(String who, Object message) {
        log(who, Level.WARNn, message, null);
    }
    
    public void warn(String who, Object message, Throwable tr) {
        log(who, Level.WARNn, message, tr);
    }

    public void error(String who, Object message) {
        log(who, Level.ERROR, message, null);
    }

    public void error(String who, Object message, Throwable tr) {
        log(who, Level.ERROR, message, tr);
    }

    public void fatal(String who, Object message) {
        log(who, Level.FATAL, message, null);
    }

    public void fatal(String who, Object message, Throwable tr) {
        log(who, Level.FATAL, message, tr);
    }
}
