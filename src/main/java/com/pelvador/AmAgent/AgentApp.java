/*
 * Holds the agent's process-wide state: a SparseArray of local addresses keyed by connection type,
 * served through IAddressProvider. WiFiSync state and network callbacks and Tether callbacks add
 * and remove entries, and forward events to AgentService and the UI while a service is attached.
 * Every read or write of the array is done while holding the array's own lock. It also owns
 * reference-counted CPU and Wi-Fi locks and the saved Wi-Fi sleep policy that finalLock restores.
 */
package com.pelvador.AmAgent;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.SparseArray;

import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.NetUtils;
import com.pelvador.AmAgent.view.MainView;

import java.io.IOException;
import java.net.InetAddress;

public class AgentApp extends Application implements IAddressProvider,
													WiFiSync.StateListener,
													Tether.TetherListener {
	
	public static final String OLD_HMAGENT_PKGNAME = "com.pelvador.handsetmgr.agent";
	
	private static final String DBTAG = "AgentApp";
	
	/**
	 * SparseArray keeps its keys in ascending order, so the index-based scans below visit the
	 * lowest connection type first.
	 */
	private SparseArray<AddressInfo> mAgentAddrs = new SparseArray<AddressInfo>(3);
	
	public final boolean mIsWiFiOnlyVersion;
	public AgentService mService;
	public PrefSettings mSettings;
	
	public WiFiSync mWiFiSync;
	public boolean mIsWifiSyncSettingChanged; 
	
	public Tether mTether;
	
	public boolean mIsUsbCableAttached;
	public boolean mIsProcessUsbStarted;
	
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWiFiLock;
	private Integer mDefWiFiSleepPolicy;
	/**
	 * Last state passed to onStateChanged, and zeroed by clear(); isWiFiSyncActivated tests it, so
	 * network notifications are dropped until a matching state arrives.
	 */
	private int mWiFiSyncLastState;
	
	public AgentApp() {
		mIsWiFiOnlyVersion = Agent.isSupportWiFiOnly();
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    Log logger = Log.getInstance();
		try {
			// The IOException is swallowed so a log file that cannot be opened does not stop the
			// application from starting.
			logger.addDefaultWriter("AMAgent.log", false);
		} catch (IOException e) {
		}
		Log.v("AMAgent", "Application started");
		
		mSettings = PrefSettings.loadDefaultValues(this);
		
		Tether.sContext = this;// !!! The constraint of Tether object. !!!
	}
	
	/**
	 * Resets per-session references and address entries; mSettings, both locks and the saved sleep
	 * policy survive, so finalLock still works afterwards.
	 */
	public final void clear() {
		mService = null;
		mWiFiSync = null;
		mTether = null;
		mWiFiSyncLastState = 0;
		mIsProcessUsbStarted = false;
		mIsWifiSyncSettingChanged = false;
		mAgentAddrs.clear();
	}
	
	public final boolean isWiFiSyncActivated() {
		return (mWiFiSyncLastState == StateTracker.STATE_ENABLED)
				|| (mWiFiSyncLastState == StateTracker.STATE_TURNING_ON);
	}
	
	public final String getAppFullName() {
		final int ccidRid = mIsWiFiOnlyVersion ? R.string.app_full_name_wifi : R.string.app_full_name;
		return getString(ccidRid);
	}
	
	/**
	 * Double-checked creation on the WakeLock class keeps concurrent first callers from building
	 * two locks. The lock is reference counted, so every acquire needs one release.
	 */
	public void acquireWakeLock() { 
		if (mWakeLock == null) {
			synchronized (PowerManager.WakeLock.class) {
				if (mWakeLock == null) {
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AmAgent");
					mWakeLock.setReferenceCounted(true);
				}
			}
    	}
    	mWakeLock.acquire();
		Log.v("AMAgent", "Acquirek CPU lock, held=" + mWakeLock.isHeld());
    } 
    
	/**
	 * Drops one reference, so the CPU stays awake until every acquire has been matched here or
	 * drained by finalLock.
	 */
	public void releaseWakeLock() { 
		if (mWakeLock != null) {
			mWakeLock.release();
			Log.v("AMAgent", "Release CPU lock, held=" + mWakeLock.isHeld());
		}
	} 
	
	public void acquireWiFiLock() { 
		
		acquireWakeLock();
		
		ContentResolver cr = getContentResolver();
		try {
			// Only the first call saves the policy; a later read would return the NEVER value
			// written below, and finalLock would then restore that.
			if (mDefWiFiSleepPolicy == null) {
				mDefWiFiSleepPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY,
				        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			}
			Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
			        Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
		catch (Exception ex) {
			// A failed read or write of the setting is only logged; the Wi-Fi lock is still taken.
			Log.e("AMAgent", "Set WiFi sleep policy failed!", ex);
		}
		
		if (mWiFiLock == null) {
			synchronized (WifiManager.WifiLock.class) {
				if (mWiFiLock == null) {
					WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					mWiFiLock = wifiMgr.createWifiLock("AmAgent.WiFi");
					mWiFiLock.setReferenceCounted(true);
				}
			}
    	}
    	mWiFiLock.acquire();
		Log.v("AMAgent", "Acquirek WiFi lock, held=" + mWiFiLock.isHeld());
    }

    public void releaseWiFiLock() {
    	// Sync off is also asked while already off (exit), so only a held lock is given back.
    	if (mWiFiLock != null && mWiFiLock.isHeld()) {
    		mWiFiLock.release();
    		Log.v("AMAgent", "Release WiFi lock, held=" + mWiFiLock.isHeld());
    		// The wake-lock reference taken in acquireWiFiLock is returned only together with a
    		// held Wi-Fi lock, keeping the two counts paired.
    		releaseWakeLock();
    	}
    }
    
    /**
     * Restores the saved sleep policy, then releases each lock until it is no longer held,
     * whatever its count. For example, after three acquireWiFiLock calls and one releaseWiFiLock,
     * each loop releases twice.
     */
    public void finalLock() {
    	
    	if (mDefWiFiSleepPolicy != null) {
    		ContentResolver cr = getContentResolver();
    		Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, mDefWiFiSleepPolicy);
    	}
    	
    	if (mWiFiLock != null) {
    		try { 
	    		while (mWiFiLock.isHeld()) {
	    			mWiFiLock.release();
        		}
	    	} catch (RuntimeException re) { }
    		Log.v("AMAgent", "Final release WiFi lock, held=" + mWiFiLock.isHeld());
    	}
    	if (mWakeLock != null) {
    		try { 
	    		while (mWakeLock.isHeld()) {
	    			mWakeLock.release();
        		}
	    	} catch (RuntimeException re) { }
	    	Log.v("AMAgent", "Final release CPU lock, held=" + mWakeLock.isHeld());
    	}
    }
	
	/**
	 * Requires both the USB auto-start setting and the flag; turning the setting off makes this
	 * false without clearing the flag.
	 */
	public final boolean isProcessStartedByUsb() {
		return mSettings.isUsbAutoStartEnabled() && mIsProcessUsbStarted;
	}
	
	public final void setProcessStartedByUsb(boolean bOn) {
		mIsProcessUsbStarted = bOn;
	}
	
	/**
	 * Type 65537 depends on cable and system ADB state rather than on an address; any other
	 * supported type is reachable when lookupAddress finds an entry of that type.
	 */
	public final boolean isReachableConnectionType(int nCntType) {
		
		if (!Agent.supportConnectionType(nCntType))
			return false;
		if (nCntType == 65537) {
			return isUsbAdbConnectable();
		}
		else {
			return lookupAddress(nCntType, null) != null? true : false;
		}
	}
	
	public final boolean isWiFiHotspotSupported() {
		return ((!Agent.isSupportWiFiOnly())
				&& Tether.getInstance().isWiFiHotspotSupported())? true : false;
	}
	
	private final boolean isUsbAdbConnectable() {
		return (mIsUsbCableAttached && mSettings.isSysADBEnabled(this))? true : false;
	}
	
// implements WiFiSync.StateListener
	@Override
	public void onStateChanged(StateTracker who, int state) {
		// Stored first so isWiFiSyncActivated sees it. Turning-off and disabled both notify the
		// service, every state reaches the UI, and entries 131076 and 131077 are dropped only once
		// fully disabled.
		mWiFiSyncLastState = state;
		Log.v(DBTAG, "onStateChanged(), state=" + state);
		if (mService != null) {
			
			if ((state == StateTracker.STATE_TURNING_OFF)
					|| (state == StateTracker.STATE_DISABLED)) {
				mService.sendSvcMessage(AgentService.EVT_WIFI_DISABLED);
			}
			mService.sendUiMessage(MainView.EVT_WIFI_STATE_CHANGED, state, 0, null);
		}
		if (state == StateTracker.STATE_DISABLED) {
			synchronized (mAgentAddrs) {
				mAgentAddrs.delete(131076);
				mAgentAddrs.delete(131077);
			}
		}
	}
	
	/**
	 * Acts only while sync is enabled or turning on, a service is attached and the info is valid;
	 * a WiFi-only build also ignores 131077. The UI text is the SSID unless CONNECTED with an
	 * address, when the dotted address is sent and recorded.
	 */
	@Override
	public void onNetworkStateChanged(StateTracker who, int connType,
			WiFiEnabler.NetStateInfo netinfo) {
		
		// If we do not get online notification, just ignore this notification.
		if (!isWiFiSyncActivated()) {
			return;
		}
		
		// Process the NetworkInfo and send out a LAN WiFi message to Agent Service.
		if ((mService != null) && (netinfo.isValid()) &&
				((!Agent.isSupportWiFiOnly())
						||(connType != 131077))) {
			
			String msgStr = netinfo.mSsid;
			if ((netinfo.mDetail == NetworkInfo.DetailedState.CONNECTED) && (netinfo.mAddress != null)) {
				msgStr = netinfo.mAddress.getHostAddress();
				
				synchronized (mAgentAddrs) {
					AddressInfo info = mAgentAddrs.get(connType);
					// A reconnection with a new address replaces the old entry.
					if (info == null || !netinfo.mAddress.equals(info.mAddress)) {
						info = new AddressInfo(connType, netinfo.mAddress);
						mAgentAddrs.put(connType, info);
					}
				}
			}
			
			// The detailed state is sent as its enum ordinal.
			mService.sendUiMessage(MainView.EVT_WIFI_NETWORK_CHANGED, connType, netinfo.mDetail.ordinal(), msgStr);
		}
    }

// implements Tether.TetherListener
	@Override
	public void onTetheringChanged(int type, boolean bTethered) {
		
		// A tether with no known address returns without a UI message and leaves the map
		// unchanged; an untether always removes the key and reports a null IP.
		Log.v("AMAgent", "TETHER type=" + type + ", Tethered=" + bTethered);
		
		// Send out notification to Agent Service.
		if (mService != null) {
			
			final int nConnType = Tether.mapToConnectionType(type);
			String sIpAddr = null;
			
			if (bTethered) {
				// mTether must already be set when a tethered event arrives with a service
				// attached.
				Tether.TetherInfo tinfo = mTether.getTetherInfo(type);
				if ((tinfo != null) && (tinfo.mAddress != null)) {
					sIpAddr = tinfo.mAddress.getHostAddress();
					Log.v("AMAgent", "TETHER type=" + type + ", IP=" + sIpAddr);
					
					synchronized (mAgentAddrs) {
						mAgentAddrs.put(nConnType, tinfo.getAddressInfo());
					}
				}
				else {
					return;
				}
			}
			else {
				synchronized (mAgentAddrs) {
					mAgentAddrs.delete(nConnType);
				}
				if (nConnType == 65539) {
					mService.sendSvcMessage(AgentService.EVT_USB_TETHER_DISABLED);
				}
			}
			
			mService.sendUiMessage(MainView.EVT_TETHER_CHANGED, nConnType, bTethered? 1 : 0, sIpAddr);
		}
	}
	
// implements IAddressProvider
	@Override
	public boolean isAddressAvailable() {
		// Any entry counts, whether or not isValid would accept it.
		synchronized (mAgentAddrs) {
			return (mAgentAddrs.size() > 0)? true : false;
		}
	}
	
	@Override
	public AddressInfo getPriorityAddress(InetAddress peerIp) {
		
		if (peerIp != null) {
			
			synchronized (mAgentAddrs) {
				final int nAddrCount = mAgentAddrs.size(); 
				if (nAddrCount == 0)
					return null;
				
				try {
				
					InetAddress[] netmasks = new InetAddress[] {
							InetAddress.getByName("255.255.255.0"),
							InetAddress.getByName("255.255.0.0"),
							InetAddress.getByName("255.0.0.0")
					};
					
					for (InetAddress mask: netmasks) {
						
						for (int n = 0; n < nAddrCount; n++) {
							AddressInfo adinfo = mAgentAddrs.valueAt(n); 
							if (NetUtils.isSubnetworkAddresses(adinfo.mAddress, peerIp, mask)) {
								return adinfo;
							}
						}
					}
				}
				catch (Exception ex) {
				}
			}
		}
		
		return getPriorityAddress();
	}
	
	/**
	 * Order 65539, 131076, 131077; the first entry present and valid wins. Each get locks
	 * separately, so entries can change between steps.
	 */
	private AddressInfo getPriorityAddress() {
		
		final int[] arConnTypes = new int[] {
			65539,
			131076,
			131077
		};
		
		for (int n = 0; n < arConnTypes.length; n++) {
		
			AddressInfo adinfo;
			synchronized (mAgentAddrs) {
				adinfo = mAgentAddrs.get(arConnTypes[n]); 
			}
			if (adinfo != null && adinfo.isValid()) {
				return adinfo;
			}
		}
		return null;
	}
	
	@Override
	public AddressInfo lookupAddress(int type, InetAddress addr) {
		
		AddressInfo foundInfo = null;
		InetAddress remoteAddr = null;
		
		boolean bFoundByRemoteAddr = false;
		if ((type == 65539)
				&& (addr != null)) {
			bFoundByRemoteAddr = true;
			remoteAddr = addr;
			addr = null;
		}
		
		synchronized (mAgentAddrs) {
			
			final int nAddrCount = mAgentAddrs.size();
			
			for (int n = 0; n < nAddrCount; n++) {
				
				final AddressInfo info = mAgentAddrs.valueAt(n);
				
				boolean bTypeMatch = (type != -1)? 
						(type == info.mType) : true;
				boolean bAddrMatch = (addr != null) ?
						addr.equals(info.mAddress) : true;
				
				if (bTypeMatch && bAddrMatch) {
					foundInfo = info;
					break;
				}
			}
		}
		
		if (bFoundByRemoteAddr && (foundInfo != null)) {
		
			try {
				InetAddress netmask = InetAddress.getByName("255.255.255.0");
				if (!NetUtils.isSubnetworkAddresses(foundInfo.mAddress, remoteAddr, netmask)) {
					foundInfo = null;
				}
			}
			catch (Exception ex) {
				foundInfo = null;
			}
		}
		
		return foundInfo;
	}
	
	public boolean isOldHmAgentExists() {
		
		final PackageManager packageManager = getPackageManager();
		
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(OLD_HMAGENT_PKGNAME, 0);
			return (appInfo != null)? true : false;
		}
		catch (PackageManager.NameNotFoundException ex) {
		}
		
		return false;
	}
	
	public Drawable getOldHmAgentIcon() {
		
		final PackageManager packageManager = getPackageManager();
		
		try {
			return packageManager.getApplicationIcon(OLD_HMAGENT_PKGNAME);
		}
		catch (PackageManager.NameNotFoundException ex) {
		}
		
		return null;
	}
	
}
