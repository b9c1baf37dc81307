/*
 * Stand-in for the phone's Wi-Fi under Robolectric: Wi-Fi is on and connected to a LAN where the
 * phone's address is -Dagent.address (127.0.0.1 when not given), so a PC client on this machine
 * can discover the agent over UDP; with an address that this machine has, the PC connects there
 * and the connection is a Wi-Fi one.
 * It gives Robolectric's WifiManager shadow that connection info and keeps the sticky Wi-Fi state
 * and network state broadcasts that the phone keeps.
 */
package com.pelvador.AmAgent.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneWifi {

	public static final String SSID = "AmAgentLAN";
	/** The phone's Wi-Fi LAN address: -Dagent.address, 127.0.0.1 when not given. */
	static final String ADDRESS = System.getProperty("agent.address", "127.0.0.1");

	private PhoneWifi() {
	}

	static void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(InetAddress.getByName(ADDRESS));
		}
		catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(info).setSSID(SSID);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		setState(WifiManager.WIFI_STATE_ENABLED);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
	}

	/** The Wi-Fi state broadcast the phone sends when its Wi-Fi turns on or off (WIFI_STATE_*). */
	public static void setState(int state) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiState(state);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}
}
