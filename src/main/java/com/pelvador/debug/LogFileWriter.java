package com.pelvador.debug;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Use this <code>LogFileWriter</code> {@link LogWriter} to direct the output to a file.
 *
 */
public class LogFileWriter extends LogAbsWriter {
    
    private static final String DBGTAG = "Tracelog";

    protected File mLogFile;
    protected PrintWriter mPrinter;

    protected boolean mIsAppend;
    /**
     * Any value of 0 or less disables rewinding.
     */
    protected long mMaxSize = -1; // default no size limit

    public LogFileWriter(File logFile, boolean append) {
        setLogFile(logFile, append);
    }

    public LogFileWriter(String logName, boolean append) {
        setFileName(logName, append);
    }

    public void open() throws IOException {
        if (mLogFile == null) {
            throw new FileNotFoundException("call setFileName() first!");
        }
        if (!mIsLogOpen) {
            if (!mLogFile.exists()) {
                // FileOutputStream creates the file
            }
            // Creates or truncates the file unless mIsAppend is set. If this throws, mIsLogOpen
            // stays false.
            FileOutputStream logFos = new FileOutputStream(mLogFile, mIsAppend);
            if (logFos != null) {
                // No autoflush; log() flushes after every entry instead.
                mPrinter = new PrintWriter(logFos, false);
                mIsLogOpen = true;
            }
        }
    }

    public void close() throws IOException {
        if (mPrinter != null) {
            mPrinter.close();
            mPrinter = null;
        }
        mIsLogOpen = false;
    }

    public void log(String who, long time, Level level, Object message, Throwable e) {
        // Serializes the shared formatter buffer and the close, delete and reopen sequence of a
        // rewind.
        synchronized(this) {
            if (mIsLogOpen && mFormatter != null) {
                // Example: with mMaxSize 1000 and a 1024-byte file, the file is deleted and
                // reopened. The notice is then written before this entry, using time 0
                // (formatter's current time) and no level tag.
                // A rewind whose reopen fails leaves the log closed, and nothing more is written.
                if (mMaxSize > 0 && checkAndRewindFile()) {
                    mPrinter.println(mFormatter.format("Logger", 0,
                        null, "Log file has rewind", null));
                }
                if (mIsLogOpen) {
                    mPrinter.println(mFormatter.format(who, time, level, message, e));
                    mPrinter.flush();
                }
            }
        }
    }

    public long getSize() {
        // Measures the file on disk; File.length() gives 0 if the file does not exist.
        return mLogFile != null ? mLogFile.length() : -1;
    }

    /**
     * try to create a file name on SD card.
     *
     * @param logName
     * @return File, or null if the SD card is not mounted
     */
    static File getLogFile(String logName) {
        final String state = Environment.getExternalStorageState();
        final File path = Environment.getExternalStorageDirectory();

        File logFile = null;
        // Returns null when external storage is not mounted, so callers must check.
        if (state.equals(Environment.MEDIA_MOUNTED) && path != null) {
            logFile = new File(path, logName);
        }
        return logFile;
    }

    public File getLogFile() {
        return mLogFile;
    }

    void setLogFile(File logFile, boolean append) {
        // Ignored while open; close() first to change the file.
        if (!mIsLogOpen) {
            mLogFile = logFile;
            mIsAppend = append;
        }
    }

    public void setFileName(String logName, boolean append) {
        if (!mIsLogOpen) {
            mLogFile = getLogFile(logName);
            mIsAppend = append;
        }
    }

    public void setAppendMode(boolean append) {
        // Read only by open(), so it takes effect at the next open or rewind.
        mIsAppend = append;
    }

    public void setMaxSize(long maxSize) {
        // Checked on every log() call against the file's current length.
        mMaxSize = maxSize;
    }

    private boolean checkAndRewindFile() {
        if (mLogFile.length() > mMaxSize) {
            try {
                close();
                mLogFile.delete();
                open();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return false;
    }

}
