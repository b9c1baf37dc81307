package com.pelvador.AmAgent.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

	/**
	 * Return true if Wi-Fi is enabled.
	 * @param context
	 * @return
	 */
	public static final boolean isWifiEnabled(Context context) {
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled();
	}
	/**
	 * Return the local wireless network address.
	 * @param wifiManager
	 * @return
	 */
	public static final InetAddress getWifiLocalAddress(WifiManager wifiManager) {
		// Returns null when Wi-Fi is off.
		return !wifiManager.isWifiEnabled() ? null :
			getWifiLocalAddress(wifiManager.getConnectionInfo());
	}

	public static final InetAddress getWifiLocalAddress(WifiInfo info) {
		InetAddress	inetAddr = null;
		if (info != null) {
			int nIp = info.getIpAddress();
			// An address of 0 means none is assigned, and the method returns null.
			if (nIp != 0) {
	    		// The first octet sits in the low byte of getIpAddress. For example, 0x0101A8C0
	    		// gives bytes C0 A8 01 01, which is 192.168.1.1.
	    		byte[] iparray = { (byte)(nIp & 0xFF),
	    				(byte)(nIp >> 8 & 0xFF), (byte)(nIp >> 16 & 0xFF), (byte)(nIp >> 24 & 0xFF) };
	    		try {
					// A 4-byte array is always a valid IPv4 length, so this call does not throw
					// here.
					inetAddr = InetAddress.getByAddress(iparray);
				} catch (UnknownHostException e) {
				}
			}
		}
		return inetAddr;
	}

	/** get local wireless network MAC Address.
	 * @param wifiManager
	 * @return
	 */
	public static final String getWifiMacAddress(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
	}

	/**
	 * Return true if both addresses are in the same sub-network under the given mask.
	 * @param addr1
	 * @param addr2
	 * @param testMask
	 * @return
	 */
	public static boolean isSubnetworkAddresses(InetAddress addr1, InetAddress addr2, InetAddress testMask) {

		// The loop runs over addr1's length, so addr2 and the mask must be at least that long.
		// Bytes are packed most significant first.
		byte[]	addrByte1 = addr1.getAddress(),
				addrByte2 = addr2.getAddress(),
				maskByte = testMask.getAddress();
		long	num1 = 0, num2 = 0, num3 = 0;
		for (int i = 0; i < addrByte1.length; i++) {
			long cur1 = (long)(addrByte1[i] & 0xFF) << (addrByte1.length-1-i)*8;
			num1 += cur1;
			long cur2 = (long)(addrByte2[i] & 0xFF) << (addrByte2.length-1-i)*8;
			num2 += cur2;
			long curMask = (long)(maskByte[i] & 0xFF) << (maskByte.length-1-i)*8;
			num3 += curMask;
		}
		return (num1 & num3) == (num2 & num3);
	}

}
