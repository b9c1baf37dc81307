/*
 * Tracks and controls USB and Wi-Fi hotspot tethering through one process-wide instance.
 * ConnManager reaches ConnectivityManager and WifiManager methods by reflection and turns every
 * failure into a default result, so callers never see reflection exceptions. open() reads the
 * interface-name patterns and registers a receiver for tether state broadcasts. Each broadcast's
 * list of active interfaces is passed to a Handler, matched against those patterns and stored in a
 * two-slot TetherInfo array, and listeners are told which slots changed. Until open() runs, the
 * pattern arrays are null, so every pattern-based lookup finds no interface.
 */
package com.pelvador.AmAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvador.AmAgent.utils.Utils;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Tether {
	public static final int TYPE_USB = 0;
	public static final int TYPE_WIFI = 1;
	public static final int WIFI_AP_STATE_DISABLING = 0;
    public static final int WIFI_AP_STATE_DISABLED = 1;
    public static final int WIFI_AP_STATE_ENABLING = 2;
    public static final int WIFI_AP_STATE_ENABLED = 3;
    public static final int WIFI_AP_STATE_FAILED = 4;
    
    private static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
    private static final String EXTRA_ACTIVE_TETHER = "activeArray";
    
    public static final int TETHER_ERROR_NO_ERROR           = 0;
    /** {@hide} */
    public static final int TETHER_ERROR_UNKNOWN_IFACE      = 1;
    /** {@hide} */
    public static final int TETHER_ERROR_SERVICE_UNAVAIL    = 2;
    /** {@hide} */
    public static final int TETHER_ERROR_UNSUPPORTED        = 3;
    /** {@hide} */
    public static final int TETHER_ERROR_UNAVAIL_IFACE      = 4;
    /** {@hide} */
    public static final int TETHER_ERROR_MASTER_ERROR       = 5;
    /** {@hide} */
    public static final int TETHER_ERROR_TETHER_IFACE_ERROR = 6;
    /** {@hide} */
    public static final int TETHER_ERROR_UNTETHER_IFACE_ERROR = 7;
    /** {@hide} */
    public static final int TETHER_ERROR_ENABLE_NAT_ERROR   = 8;
    /** {@hide} */
    public static final int TETHER_ERROR_DISABLE_NAT_ERROR  = 9;
    /** {@hide} */
    public static final int TETHER_ERROR_IFACE_CFG_ERROR    = 10;
    
    /**
     * Must be set before getInstance() is first called, because the instance's field initializers
     * build ConnManager from it and ConnManager calls getSystemService on it.
     */
    public static Context sContext;
    private String[] mUsbRegexs;
    private String[] mWifiRegexs;
    private ArrayList<TetherListener> mListeners = new ArrayList<TetherListener>();
    private TetherEventReceiver mTetherChangeReceiver;
    private ConnManager mManager = new ConnManager(sContext);
    /**
     * Slot 0 holds the USB entry and slot 1 the Wi-Fi entry, as chosen by getTypeIndex(). A null
     * slot means that type is not tethered. The array is also the lock for reads and writes of its
     * slots.
     */
    private TetherInfo[] mTetheredInfos = new TetherInfo[2];
    private boolean mIsOpen;
    
    private static class SingletonHolder {
        private static final Tether INSTANCE = new Tether();
    }
    
    public static Tether getInstance() {
    	return SingletonHolder.INSTANCE;
    }
    
    private Tether() {
    }
    
    /**
     * Calling open() again while open does nothing. The receiver object is created once and reused
     * after close().
     */
    synchronized public void open() {
    	if (mIsOpen) return;
		if (mTetherChangeReceiver == null) mTetherChangeReceiver = new TetherEventReceiver();
		Context context = sContext;
		mUsbRegexs = mManager.getTetherableUsbRegexs();
		mWifiRegexs = mManager.getTetherableWifiRegexs();
		
		IntentFilter intentFilter = new IntentFilter(ACTION_TETHER_STATE_CHANGED);
		// registerReceiver returns the current sticky broadcast, if there is one. Feeding it
		// straight to onReceive loads the tether state that already exists, without waiting for
		// the next change.
		Intent intent = context.registerReceiver(mTetherChangeReceiver, intentFilter);
		if (intent != null) mTetherChangeReceiver.onReceive(context, intent);
    	mIsOpen = true;
    }
    
    synchronized public void close() {
    	if (!mIsOpen) return;
    	// Listeners are dropped on close, so each caller must add its listener again after the
    	// next open().
    	mListeners.clear();
    	Context context = sContext;
		context.unregisterReceiver(mTetherChangeReceiver);
		mIsOpen = false;
    }
    
    synchronized public void addListener(TetherListener listener) {
    	// Removing the listener first keeps it from being registered twice; a listener added again
    	// moves to the end of the notify order.
    	mListeners.remove(listener);
    	mListeners.add(listener);
    }
    
    synchronized public void removeListener(TetherListener listener) {
    	mListeners.remove(listener);
    }
    
    public boolean isTetheringSupported() {
		return Utils.getOsVersionCode() >= 8
			&& mManager.isTetheringSupported();
	}
    
	/**
	 * Unlike isWiFiTetherable(), this also requires the version check and the platform's own
	 * tethering support.
	 */
	public boolean isWiFiHotspotSupported() {
		return isTetheringSupported()
			&& mWifiRegexs != null && mWifiRegexs.length != 0;
	}
    
    /**
     * Checks the interfaces that can be tethered right now, not only whether USB patterns exist,
     * so the answer can change while the object stays open.
     */
    public boolean isUsbTetherable() {
    	String[] aAvailableList = mManager.getTetherableIfaces();
    	return findIface(aAvailableList, mUsbRegexs) != null;
    }
    
    public boolean isWiFiTetherable() {
    	return mWifiRegexs != null && mWifiRegexs.length != 0;
	}
    
    /**
     * Returns the stored object itself, or null for an unknown type or an untethered one.
     */
    public TetherInfo getTetherInfo(int nType) {
    	int nIdx = getTypeIndex(nType);
    	if (nIdx == -1) return null;
    	synchronized (mTetheredInfos) {
			return mTetheredInfos[nIdx];
		}
    }
    
    public boolean isTethered(int nType) {
    	return getTetheredInterface(null, nType) != null;
    }
    
    public int tryTether(int nType) {
    	int result = TETHER_ERROR_UNKNOWN_IFACE;
    	if (nType == TYPE_USB) {
    		if (mUsbRegexs == null || mUsbRegexs.length == 0) {
    			result = TETHER_ERROR_UNAVAIL_IFACE;
    		} else {
    			String[] aAvailableList = mManager.getTetherableIfaces();
    			String sIface = findIface(aAvailableList, mUsbRegexs);
    			// Tethers the first available interface that matches a USB pattern. With no match,
    			// it reports TETHER_ERROR_UNAVAIL_IFACE without calling the platform.
    			result = sIface == null ? TETHER_ERROR_UNAVAIL_IFACE : mManager.tether(sIface);
    		}
    	} else if (nType == TYPE_WIFI) {
    		// Wi-Fi goes through the access point switch instead of an interface name, so its
    		// boolean result is mapped to NO_ERROR or TETHER_IFACE_ERROR.
    		result = mManager.setWifiApEnabled(null, true) ?
    			TETHER_ERROR_NO_ERROR : TETHER_ERROR_TETHER_IFACE_ERROR;
    	}
    	return result;
    }
    
    /**
     * USB untethering acts on the interface that is tethered now. If none matches, it returns
     * UNAVAIL_IFACE.
     */
    public int tryUntether(int nType) {
    	int result = TETHER_ERROR_UNKNOWN_IFACE;
    	if(nType == TYPE_USB) {
    		String sIface = getTetheredInterface(null, TYPE_USB);
    		result = sIface == null ? TETHER_ERROR_UNAVAIL_IFACE : mManager.untether(sIface);
    	} else if (nType == TYPE_WIFI) {
    		result = mManager.setWifiApEnabled(null, false) ?
    			TETHER_ERROR_NO_ERROR : TETHER_ERROR_UNTETHER_IFACE_ERROR;
    	}
    	return result;
    }
    
    public int getWiFiApState() {
		return mManager.getWifiApState();
	}
    
    public boolean isWiFiApEnabled() {
		return mManager.isWifiApEnabled();
	}
    
    /**
     * Any type other than TYPE_USB or TYPE_WIFI maps to 0.
     */
    static final int mapToConnectionType(int nType) {
    	switch (nType) {
		case TYPE_WIFI:
			return 131077;
		case TYPE_USB:
			return 65539;
		}
    	return 0;
    }
    
    private int getTypeIndex(int nType) {
    	switch (nType) {
		case TYPE_USB:
			return 0;
		case TYPE_WIFI:
			return 1;
		}
    	return -1;
    }
    
    /**
     * A null list means the platform's current tethered list is fetched.
     */
    private String getTetheredInterface(String[] aActiveList, int nType) {
    	if (aActiveList == null) aActiveList = mManager.getTetheredIfaces();
		String[] sFindIfaces;
		switch (nType) {
		case TYPE_USB:
			sFindIfaces = mUsbRegexs;
			break;
		case TYPE_WIFI:
			sFindIfaces = mWifiRegexs;
			break;
		default:
			return null;
		}
		return findIface(aActiveList, sFindIfaces);
    }
    
    /**
     * The result has one slot per name, in the same order. A slot stays null when the name is
     * null, the interface is missing or it has no address, because NetworkInterface.getByName
     * throws on a null name and the exception is swallowed.
     */
    public static final InetAddress[] getNetworkInterfaceAddress(String[] sIfNames) {
    	InetAddress[] inetAddrs = new InetAddress[sIfNames.length];
        for (int i = 0; i < sIfNames.length; i++) {
        	try {
				NetworkInterface netif = NetworkInterface.getByName(sIfNames[i]);
				if (netif != null) {
					Enumeration<InetAddress> itrAddrs = netif.getInetAddresses();
					if (itrAddrs.hasMoreElements()) { // just take the first address.
						inetAddrs[i] = itrAddrs.nextElement();
					}
				}
			} catch (Exception e) {
			}
    	}
		return inetAddrs;
    }
    
    /**
     * Reports the cached slots to every listener, USB first, without asking the platform again.
     */
    synchronized public void notifyLastStates() {
    	for (TetherListener listener : mListeners) {
    		listener.onTetheringChanged(TYPE_USB, getTetherInfo(TYPE_USB) != null);
    		listener.onTetheringChanged(TYPE_WIFI, getTetherInfo(TYPE_WIFI) != null);
    	}
    }
    
    /**
     * Interfaces are tried in list order and patterns in array order, and String.matches must
     * match the whole name. For example, ["rmnet0", "usb0"] with pattern "usb\\d" gives "usb0",
     * while pattern "usb" gives null.
     */
    private String findIface(Object[] aIfaces, String[] findRegexs) {
    	if (aIfaces == null || findRegexs == null) return null;
		for (Object p : aIfaces) {
			String iface = (String)p;
			for (String find : findRegexs) {
				if (iface.matches(find)) return iface;
			}
		}
		return null;
    }
    
    private void setTetheredInterfaces(String usbIface, String wifiIface) {
    	String[] aIfacesNames;
    	TetherInfo usb, wifi;
    	
    	boolean bUsbTethered = false;
    	boolean bUsbChanged = false;
    	boolean bWifiTethered = false;
    	boolean bWifiChanged = false;
    	
    	synchronized (mTetheredInfos) {
    		int nUsbIdx = getTypeIndex(TYPE_USB);
    		usb = mTetheredInfos[nUsbIdx];
    		if (usbIface != null) {
    			bUsbTethered = true;
    			// A slot counts as changed only when it goes from empty to set, or from set to
    			// empty. A tethered slot is still replaced with a new TetherInfo on each update,
    			// so its address is read again, but listeners are not told.
    			bUsbChanged = usb == null;
    			usb = new TetherInfo(TYPE_USB, usbIface);
    		} else {
    			bUsbChanged = usb != null;
    			usb = null;
    		}
    		mTetheredInfos[nUsbIdx] = usb;
    		
    		int nWifiIdx = getTypeIndex(TYPE_WIFI);
    		wifi = mTetheredInfos[nWifiIdx];
    		if (wifiIface != null) {
    			bWifiTethered = true;
    			bWifiChanged = wifi == null;
    			wifi = new TetherInfo(TYPE_WIFI, wifiIface);
    		} else {
    			bWifiChanged = wifi != null;
    			wifi = null;
    		}
        	mTetheredInfos[nWifiIdx] = wifi;
       	};
       	
       	// Null names in this array just leave their address slots null.
       	aIfacesNames = new String[] { usbIface, wifiIface };
       	if (bUsbTethered || bWifiTethered) {
        	InetAddress[] netAddress = getNetworkInterfaceAddress(aIfacesNames);
        	if (usb != null) usb.mAddress = netAddress[0];
        	if (wifi != null) wifi.mAddress = netAddress[1];
       	}

       	// Listeners run after the lock on the slots is released, and only for types whose tethered
       	// state flipped.
       	for (TetherListener listener : mListeners) {
       		if (bUsbChanged) listener.onTetheringChanged(TYPE_USB, bUsbTethered);
       		if (bWifiChanged) listener.onTetheringChanged(TYPE_WIFI, bWifiTethered);
       	}
	}
    
    /*
     * Calls the hidden tethering and Wi-Fi AP methods through reflection.
     */
    private static class ConnManager {
    	
    	ConnectivityManager mConMgr;
    	WifiManager mWifiMgr;
    	/**
    	 * When a lookup fails, its Method stays null. Later calls then throw inside their try
    	 * blocks, and the methods return their defaults: false, null-free empty arrays,
    	 * SERVICE_UNAVAIL or FAILED.
    	 */
    	ConnManager(Context context)
    	{
    		mConMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		Class<? extends ConnectivityManager> clsConMgr = ConnectivityManager.class;
			try {
				f_tether = clsConMgr.getMethod("tether", new Class<?>[] { String.class });
				// All the connectivity lookups share one try block, so if an earlier name is
				// missing, the later fields stay null as well.
				f_untether = clsConMgr.getMethod("untether", new Class<?>[] { String.class });
				
				f_isTetheringSupported = clsConMgr.getMethod("isTetheringSupported", new Class<?>[] { });
				f_getTetherableUsbRegexs = clsConMgr.getMethod("getTetherableUsbRegexs", new Class<?>[] { });
				f_getTetherableWifiRegexs = clsConMgr.getMethod("getTetherableWifiRegexs", new Class<?>[] { });
				f_getTetherableIfaces = clsConMgr.getMethod("getTetherableIfaces", new Class<?>[] { });
				f_getTetheredIfaces = clsConMgr.getMethod("getTetheredIfaces", new Class<?>[] { });
				f_getTetheringErroredIfaces = clsConMgr.getMethod("getTetheringErroredIfaces", new Class<?>[] { });
			} catch (Exception e) {
			}
			
			mWifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    		Class<? extends WifiManager> clsWiFiMgr = WifiManager.class;
			try
			{
				f_setWifiApEnabled = clsWiFiMgr.getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
				f_isWifiApEnabled = clsWiFiMgr.getMethod("isWifiApEnabled");
				f_getWifiApState = clsWiFiMgr.getMethod("getWifiApState");
			} catch (Exception e) {
			}
    	}
    	
    	boolean isTetheringSupported() {
    		boolean b = false;
    		try {
				// Unboxing a null result also lands in the catch block and gives false.
				b = (Boolean)f_isTetheringSupported.invoke(mConMgr);
			} catch (Exception e) {
			}
			return b;
    	}
    	
    	String[] getTetherableUsbRegexs() {
    		String[] a = null;
    		try {
				a = (String[])f_getTetherableUsbRegexs.invoke(mConMgr);
			} catch (Exception e) {
				// An empty array is returned instead of null, so callers can test the length
				// without a null check.
				a = new String[0];
			}
			return a;
    	}
    	
    	String[] getTetherableWifiRegexs() {
    		String[] a = null;
    		try {
				a = (String[])f_getTetherableWifiRegexs.invoke(mConMgr);
			} catch (Exception e) {
				a = new String[0];
			}
			return a;
    	}
    	
    	String[] getTetherableIfaces() {
    		String[] a = null;
    		try {
				a = (String[])f_getTetherableIfaces.invoke(mConMgr);
			} catch (Exception e) {
				a = new String[0];
			}
			return a;
    	}
    	
    	String[] getTetheredIfaces() {
    		String[] a = null;
    		try {
				a = (String[])f_getTetheredIfaces.invoke(mConMgr);
			} catch (Exception e) {
				a = new String[0];
			}
			return a;
    	}
    	
    	String[] getTetheringErroredIfaces() {
    		String[] a = null;
    		try {
				a = (String[])f_getTetheringErroredIfaces.invoke(mConMgr);
			} catch (Exception e) {
				a = new String[0];
			}
			return a;
    	}
    	
    	int tether(String sIface) {
    		// TETHER_ERROR_SERVICE_UNAVAIL is returned when the call cannot be made.
    		int a = TETHER_ERROR_SERVICE_UNAVAIL;
    		try {
				a = (Integer)f_tether.invoke(mConMgr, sIface);
			} catch (Exception e) {
			}
			return a;
    	}
    	
    	int untether(String sIface) {
    		int a = TETHER_ERROR_SERVICE_UNAVAIL;
    		try {
				a = (Integer)f_untether.invoke(mConMgr, sIface);
			} catch (Exception e) {
			}
			return a;
    	}
    	
    	boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled)
    	{
    		boolean b = false;
    		try
    		{
    			// Passes the configuration through unchanged, including null, and false means the
    			// call failed or the platform refused.
    			b = ((Boolean)f_setWifiApEnabled.invoke(mWifiMgr, wifiConfig, enabled)).booleanValue();
    		}
    		catch (Exception e)
    		{
    		}
    		return b;
    	}
    	
    	boolean isWifiApEnabled()
    	{
    		boolean b = false;
    		try {
    			b = ((Boolean)f_isWifiApEnabled.invoke(mWifiMgr, new Object[0])).booleanValue();
    		}
    		catch (Exception e) {
    		}
    		return b;
    	}
    	
    	int getWifiApState() {
    		// WIFI_AP_STATE_FAILED is returned when the state cannot be read.
    		int i = WIFI_AP_STATE_FAILED;
    		try {
    			i = ((Integer)f_getWifiApState.invoke(mWifiMgr, new Object[0])).intValue();
    		}
    		catch (Exception e) {
    		}
    		return i;
    	}
    	
    	private Method f_isTetheringSupported,
    				 f_tether,
    				 f_untether,
    				 f_getTetherableUsbRegexs,
    				 f_getTetherableWifiRegexs,
    				 f_getTetherableIfaces,
    				 f_getTetheredIfaces,
    				 f_getTetheringErroredIfaces;
    	private Method f_setWifiApEnabled,
    				 f_isWifiApEnabled,
    				 f_getWifiApState;
    }
    
    public static interface TetherListener {
    	void onTetheringChanged(int nType, boolean bEnable);
    }
    
    /**
     * The type plus interface name of one tethered link, with the first address found on that
     * interface, or null.
     */
    public static class TetherInfo {
    	public int mType;
    	public String mIfaceName;
    	public InetAddress mAddress;
    	
    	public TetherInfo(int nType, String sIfaceName) {
    		mType = nType;
    		mIfaceName = sIfaceName;
    	}
    	
    	public IAddressProvider.AddressInfo getAddressInfo() {
    		int nType = mapToConnectionType(mType);
    		return new IAddressProvider.AddressInfo(nType, mAddress);
    	}
    	
    	/**
    	 * An empty or null string, or a name that cannot be resolved, leaves mAddress null.
    	 */
    	void setAddress(String sAddress) {
    		mAddress = null;
    		if (!TextUtils.isEmpty(sAddress)) {
    			try {
					mAddress = InetAddress.getByName(sAddress);
				} catch (UnknownHostException e) {
				}
    		}
    	}
    }
    
    private class TetherEventReceiver extends BroadcastReceiver {
    	
    	/**
    	 * A Handler made without a Looper binds to the thread that creates it, so open() must
    	 * first run on a thread with a Looper. Broadcast results are then applied there, one
    	 * message at a time.
    	 */
    	private Handler mHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
        		List<?> actIfaces = (List<?>) msg.obj;
	        	
	        	String sTetheredUsb = null;
	        	String sTetheredWiFi = null;
	        	
	        	// A missing extra clears both slots, so listeners of tethered types are told
	        	// tethering ended.
	        	if (actIfaces != null) {
	        		Object[] aObjs = actIfaces.toArray();
        			sTetheredUsb = findIface(aObjs, mUsbRegexs);
        			sTetheredWiFi = findIface(aObjs, mWifiRegexs);
        		}
	        	
	        	setTetheredInterfaces(sTetheredUsb, sTetheredWiFi);
	        }
    	};

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String event = intent.getAction();
			if (ACTION_TETHER_STATE_CHANGED.equals(event)) {
				ArrayList<String> active = 
					intent.getStringArrayListExtra(EXTRA_ACTIVE_TETHER);
				// The list is handed to the Handler instead of being processed in onReceive, which
				// also covers the direct call from open().
				Message msg = Message.obtain(mHandler, 0);
				msg.obj = active;
				mHandler.sendMessage(msg);
			}
		}
	};
}
