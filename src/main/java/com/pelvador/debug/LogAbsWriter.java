/*
 * Base for log writers: it holds the open flag that subclasses set in open and close, and a
 * formatter that starts as a SimpleFormatter and may be replaced but never with null.
 */
package com.pelvador.debug;

/**
 * <p>default implementation of LogWriter.
 *
 */
public abstract class LogAbsWriter implements LogWriter {

    // the log appender opened status
    protected boolean mIsLogOpen;

    protected Formatter mFormatter = new SimpleFormatter();

    public boolean isOpen() {
        return mIsLogOpen;
    }

    /**
     * -1 means the size is unknown; LogFileWriter overrides this with the file length.
     */
    public long getSize() {
        return -1;
    }
    
    public Formatter getFormatter() {
        return mFormatter;
    }

    public void setFormatter(Formatter formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("The log formatter must not be null.");
        }
        mFormatter = formatter;
    }
}
