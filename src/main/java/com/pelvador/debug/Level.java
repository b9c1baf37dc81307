/*
 * Fixed debug levels, each with an int value that the logger compares against its threshold and
 * that LogCatWriter passes to logcat as the priority.
 */
package com.pelvador.debug;

/**
 * define fixed levels for debugging
 *
 */
public enum Level {

    ALLOFF(0),
    TRACE(2),
    DEBUG(3),
    INFOR(4),
    WARNn(5),
    ERROR(6),
    FATAL(7);

    private final int mValue;

    Level(final int nLevel) {
        mValue = nLevel;
    }

    public int toInt() {
        return mValue;
    }

    public String toString() {
        return name();
    }

    // define for quick access
    public static final int ALLOFF_INT = 0;
    /**
     * These constants must stay equal to the enum values above, since LogCatWriter compares
     * toInt() against them.
     */
    public static final int TRACE_INT = 2;
    public static final int DEBUG_INT = 3;
    public static final int INFOR_INT = 4;
    public static final int WARNn_INT = 5;
    public static final int ERROR_INT = 6;
    public static final int FATAL_INT = 7;
}
