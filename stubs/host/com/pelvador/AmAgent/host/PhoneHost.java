/*
 * Stand-in for the phone around the agent under Robolectric: registers the stand-in providers
 * and services that the agent's engines use. The start class and the tests call setUp() first.
 */
package com.pelvador.AmAgent.host;

public final class PhoneHost {

	private PhoneHost() {
	}

	public static void setUp() {
		org.robolectric.Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
	}
}
