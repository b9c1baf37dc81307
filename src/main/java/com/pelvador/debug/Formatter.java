package com.pelvador.debug;

/**
 * log message formatting
 *
 */
public interface Formatter {
    
    /**
     * log message formatting
     *
     * @param who the program class name
     * @param time the time stamp in milliseconds to display
     * @param level the level of the debug log.
     * @param msg the debug object
     * @param tr A throwable object that is converted to strings for display
     * @return the String output by this <code>Formatter</code> based on the level,
     * msg and some <code>Formatter</code> specify properties
     */
    String format(String who, long time, Level level, Object msg, Throwable tr);

    /**
     * get the format properties names
     *
     * @return an array of names specify by this <code>Formatter</code>
     */
    String[] getPropertyNames();

    /**
     * set a property value
     *
     * @param name
     * @param value
     */
    void setProperty(String name, String value);
}
