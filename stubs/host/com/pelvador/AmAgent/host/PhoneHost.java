/*
 * Stand-in for the phone around the agent under Robolectric: registers the stand-in providers
 * and services that the agent's engines use. The start class and the tests call setUp() first.
 */
package com.pelvador.AmAgent.host;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class PhoneHost {

	private PhoneHost() {
	}

	public static void setUp() {
		Robolectric.setupContentProvider(BrowserBookmarksProvider.class, BrowserBookmarksProvider.AUTHORITY);
		PackageSizes.register(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		PhoneWifi.setUp();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
	}
}
