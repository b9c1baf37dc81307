/*
 * Gives the app one shared Logger instance, plus static shortcuts that forward to its trace and
 * error methods.
 */
package com.pelvador.AmAgent.utils;

import com.pelvador.debug.Logger;

/** Application-wide logger singleton.
 */
public class Log extends Logger {

	public static final boolean LOGV = false;
	public static final String DBTAG = "AM.Agent";

	/**
	 * Holder idiom: the instance is built on the first getInstance() call, and class
	 * initialization guarantees it is built only once, even across threads.
	 */
	private static class SingletonHolder{
		private static final Log INSTANCE = new Log();
	}

	public static Log getInstance(){
		return SingletonHolder.INSTANCE;
	}

	public static final void v(String who, Object logMe)
	{
		getInstance().trace(who, logMe);
	}

	public static final void e(String who, Object logMe)
	{
		getInstance().error(who, logMe);
	}

	public static final void e(String who, Object logMe, Throwable ex)
	{
		getInstance().error(who, logMe, ex);
	}

	private Log() {
	}
}
