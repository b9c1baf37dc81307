/*
 * Wraps WifiManager so the device's WiFi radio can be switched on or off and its state reported
 * through the StateTracker base, using the base's STATE_ codes. registerReceiver hooks one
 * broadcast receiver to the WiFi state, supplicant state and network state actions. Radio state
 * changes go to setActualState. Supplicant and network changes refresh a single shared
 * NetStateInfo with the detailed state, SSID and local address, and pass it to the listener.
 * Updates only flow while the receiver is registered, and unregisterReceiver stops them.
 */
package com.pelvador.AmAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.NetUtils;

import java.net.InetAddress;

/**
 * Enables or disables the WiFi and tracks its state and network details.
 */
public class WiFiEnabler extends StateTracker {
	private static final String DBTAG = "WiFiEnabler"; 
	private static final boolean USE_ASYNCTASK = false;
	
    /**
     * Package-visible so WiFiSync can read connection info straight from the manager.
     */
    WifiManager mWifiManager;
    /**
     * Prevents registering the receiver twice, and prevents unregistering it when it was never
     * registered, which Android rejects with an exception.
     */
    private boolean mIsRegistered;
    /**
     * One instance, updated in place on every network event and handed to listeners and to
     * getLastDetailStateInfo callers, so anyone holding it sees later updates.
     */
    private NetStateInfo mLastNetInfo = new NetStateInfo();
    
    public static interface StateListener extends StateTracker.StateListener {
    	public void onNetworkStateChanged(StateTracker who, int connType, WiFiEnabler.NetStateInfo netInfo);
    }
    
    /**
     * Snapshot of a link: detailed state, SSID and local address; it counts as valid only once a
     * detailed state is set.
     */
    public static class NetStateInfo {
    	DetailedState mDetail;
    	String mSsid;
    	InetAddress mAddress; 
    	
    	public NetStateInfo() {}
    	public NetStateInfo(DetailedState state) {
    		mDetail = state;
    	}
    	final public void reset() {
    		mDetail = null;
    		mSsid = null;
    		mAddress = null;
    	}
    	final public boolean isValid() { return mDetail!=null;}
    	
    	public void set(DetailedState state, String ssid, InetAddress addr) {
    		mDetail = state;
    		mSsid = ssid;
    		mAddress = addr;
    	}
    	
    	public DetailedState getState() { return mDetail;}
    	public String getSsid() { return mSsid;}
    	public InetAddress getLocalAddress() { return mAddress;}
    }
    
    public WiFiEnabler(Context context, StateListener listener) {
    	super(context, listener);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
	public int getActualState() {
    	// Reads the radio state from the manager on demand rather than from the last broadcast.
    	return wifiStateToFiveState(mWifiManager.getWifiState());
	}
    
    @Override
	protected void requestStateChange(boolean bDesired) {
		// Only asks for the change; the outcome arrives later as WIFI_STATE_CHANGED_ACTION and is
		// reported through onActualStateChanged.
		mWifiManager.setWifiEnabled(bDesired);
	}

	@Override
	public void registerReceiver()
	{
		if(!mIsRegistered) {
			IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// The returned sticky intent is only logged; it is not applied to the state here.
			final Intent stickyIntent = mContext.registerReceiver(mWifiStateReceiver, filter);
			Log.v(DBTAG, "Register WIFI status Receiver, sticky="+stickyIntent);
			mIsRegistered = true;
		}
	}
	
	@Override
	public void unregisterReceiver()
	{
		if(mIsRegistered) {
			mContext.unregisterReceiver(mWifiStateReceiver);
			mIsRegistered = false;
		}
	}

	@Override
	public Object getLastDetailStateInfo() { return mLastNetInfo; }
	
	@Override
	protected void onActualStateChanged(Context context, Intent intent) {
		final int nWiFiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
		final int nFiveState = wifiStateToFiveState(nWiFiState);
    	
		Log.v(DBTAG, "WiFi state: "+getWiFiStateText(nWiFiState));
		
		setActualState(nFiveState);
	}
	
	private void onNetworkStateChanged(DetailedState detailedState){
		// A null detailed state is dropped, leaving the stored info and the listener untouched.
		if(detailedState!=null) {
			Log.v(DBTAG, "Network state: "+detailedState);
			// SSID and address come from the current connection at event time, not from the
			// intent.
			final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			
			if(wifiInfo==null) {
				mLastNetInfo.set(detailedState, null, null);
			} else {
				mLastNetInfo.set(detailedState, wifiInfo.getSSID(), 
						NetUtils.getWifiLocalAddress(wifiInfo));
			}
			
			StateListener listener = (StateListener)mListener;
			if(listener != null) {
				// Passes -1 as the connection type; WiFiSync replaces it with its own code before
				// forwarding.
				listener.onNetworkStateChanged(this, -1, mLastNetInfo);
			}
		}
	}
	
    /**
     * Handles wifi state changes
     */
    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() { 
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(intent != null) {
    			final String sAction = intent.getAction();
    			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(sAction)) {
    				onActualStateChanged(context, intent);
    			}
    			if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(sAction)) { 
    				final SupplicantState state = (SupplicantState)
                        	intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
    				// Supplicant progress is turned into the coarser DetailedState so both actions
    				// feed the same update path.
    				onNetworkStateChanged(WifiInfo.getDetailedStateOf(state));
    			} 
    			else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(sAction)) {
    				final NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
    				onNetworkStateChanged(networkInfo.getDetailedState());
    			}
    		}
    	} 
    };
    
    private static int wifiStateToFiveState(int wifiState) {
    	// Starts at STATE_UNKNOWN so any value without a case keeps it; for example -1, the
    	// default from onActualStateChanged for a missing extra, falls through the switch
    	// unchanged.
    	int state = STATE_UNKNOWN;
		switch(wifiState) {
		case WifiManager.WIFI_STATE_DISABLED:
			state = STATE_DISABLED;
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			state = STATE_TURNING_OFF;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			state = STATE_ENABLED;
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			state = STATE_TURNING_ON;
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			state = STATE_UNKNOWN;
			break;
		}	
		return state;
    }
    
    /**
     * Used only for logging; values outside the five WifiManager constants print as <others>.
     */
    private static final String getWiFiStateText(int state) {
		String msg;
		switch(state) {
		case WifiManager.WIFI_STATE_DISABLED:
    		msg = "Disabled";
    		break;
    	case WifiManager.WIFI_STATE_DISABLING:
    		msg = "Disabling";
    		break;
    	case WifiManager.WIFI_STATE_ENABLED:
    		msg = "Enabled";
    		break;
    	case WifiManager.WIFI_STATE_ENABLING:
    		msg = "Enabling";
    		break;
    	case WifiManager.WIFI_STATE_UNKNOWN:
    		msg = "Unknown";
    		break;
    	default:
    		msg = "<others>";
    	}
		return msg;
	}
}
