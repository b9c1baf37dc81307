/*
 * Stand-in for the phone around the agent under Robolectric: registers the stand-in providers
 * and services that the agent's engines use. The start class and the tests call setUp() first.
 */
package com.pelvador.AmAgent.host;

public final class PhoneHost {

	private PhoneHost() {
	}

	public static void setUp() {
		org.robolectric.Robolectric.setupContentProvider(BrowserBookmarksProvider.class, BrowserBookmarksProvider.AUTHORITY);
		PackageSizes.register(org.robolectric.RuntimeEnvironment.getApplication());
		org.robolectric.Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		org.robolectric.Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}
}
