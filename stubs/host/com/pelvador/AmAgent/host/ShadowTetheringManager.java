/*
 * Stand-in for the phone's tethering service (android.net.TetheringManager) under Robolectric.
 * The platform's manager waits for a system service that Robolectric does not run; this shadow
 * answers what Tether asks: tethering is supported over USB (rndis) and Wi-Fi (wlan/softap)
 * interfaces, and nothing is tetherable or tethered.
 */
package com.pelvador.AmAgent.host;

import android.content.Context;
import android.net.TetheringManager;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Supplier;

@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

	@Implementation
	protected void __constructor__(Context context, Supplier<IBinder> connectorSupplier) {
	}

	@Implementation
	protected boolean isTetheringSupported() {
		return true;
	}

	@Implementation
	protected String[] getTetherableUsbRegexs() {
		return new String[] { "rndis\\d" };
	}

	@Implementation
	protected String[] getTetherableWifiRegexs() {
		return new String[] { "wlan\\d", "softap\\d" };
	}

	@Implementation
	protected String[] getTetherableIfaces() {
		return new String[0];
	}

	@Implementation
	protected String[] getTetheredIfaces() {
		return new String[0];
	}

	@Implementation
	protected String[] getTetheringErroredIfaces() {
		return new String[0];
	}

	/**
	 * Every tether and untether request gets TETHER_ERROR_UNKNOWN_IFACE here, even for a name that
	 * matches the regexes above. The platform's manager passes these requests to the tethering
	 * service instead.
	 */
	@Implementation
	protected int tether(String iface) {
		return TetheringManager.TETHER_ERROR_UNKNOWN_IFACE;
	}

	@Implementation
	protected int untether(String iface) {
		return TetheringManager.TETHER_ERROR_UNKNOWN_IFACE;
	}
}
