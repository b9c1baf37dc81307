/*
 * Stand-in for the phone around the agent under Robolectric: registers the stand-in providers
 * and services that the agent's engines use, and keeps the sticky battery broadcast that the
 * phone keeps (85%, charging on USB). The start class and the tests call setUp() first; once the
 * agent listens, reportSignal() has the phone's radio report its signal strength (ASU 20, that
 * is -73 dBm) to the listener that the agent registered.
 */
package com.pelvador.AmAgent.host;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneHost {

	/** The phone's account, whose calendars and contact groups the stand-in providers hold. */
	static final String ACCOUNT = "me@example.com", ACCOUNT_TYPE = "com.google";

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
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 170).putExtra(BatteryManager.EXTRA_SCALE, 200)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
	}

	/** The phone's radio reports its signal strength to the listener that the agent registered. */
	public static void reportSignal() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = shadowOf(tm).getListener();
		if (listener != null)
			listener.onSignalStrengthChanged(20);
	}
}
