package com.pelvador.debug;

import java.io.IOException;

/**
 * <p>Main interface to programmatically perform debug logging.
 *
 * <p>The values of debug levels are defined by {@link Level}.
 *
 */
public interface LogWriter {

    /**
     * perform a &quot;hard&quot; open on the writer associated with
     * this <code>LogWriter</code>.  If this method has no effect,
     * it is acceptable for a <code>LogWriter</code> to silently
     * take no action.  If the <code>LogWriter</code> actually does
     * perform this function, then should call the
     * <code>isOpen()</code> method and return the proper
     * value depending upon the result of the open.
     *
     * @throws IOException if the log writer cannot be opened for
     * some reason.
     */
    void open() throws IOException;

    /**
     * close the resource associated with this <code>LogWriter</code>.
     *
     * @throws IOException if an I/O related error occurs.
     */
    void close() throws IOException;

    /**
     * output the log message
     */
    void log(String who, long time, Level level, Object msg, Throwable tr);

    /**
     * @return true if the appender is open
     */
    boolean isOpen();

    /**
     * get the current log file's length. return -1 (default) if not support.
     * @return the current log file's length in bytes. 
     */
    long getSize();

    /**
     * Get the <code>Formatter</code> being used.
     *
     * @return the <code>Formatter</code>.
     */
    Formatter getFormatter();

    /**
     * Set the <code>Formatter</code> being used.
     *
     * @param fmt the <code>Formatter</code> to be used.
     */
    void setFormatter(Formatter fmt);
}
