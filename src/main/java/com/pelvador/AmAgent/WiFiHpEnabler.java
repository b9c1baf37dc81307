/*
 * Controls the WiFi hotspot through the Tether singleton and reports its on/off progress in the
 * StateTracker STATE_ codes. Switching is requested through Tether's tether and untether calls for
 * TYPE_WIFI. Progress comes back as the WIFI_AP_STATE_CHANGED broadcast, read from its
 * "wifi_state" extra. Address information arrives separately through the Tether callback
 * onTetheringChanged, which fills a shared NetStateInfo and forwards it to a
 * WiFiEnabler.StateListener. registerReceiver attaches both the broadcast receiver and the Tether
 * listener, and unregisterReceiver detaches both.
 */
package com.pelvador.AmAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvador.AmAgent.utils.Log;

/**
 * Turn the WiFi hotspot on or off when requested.
 */
public class WiFiHpEnabler extends StateTracker implements Tether.TetherListener {
	private static final String DBTAG = "WiFiHpEnabler"; 

	private static final String EXTRA_WIFI_AP_STATE = "wifi_state";
	private final static String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	
	private boolean mIsRegistered;
	/**
	 * Shared and mutated in place by onTetheringChanged; its SSID is always left null for the
	 * hotspot.
	 */
	private WiFiEnabler.NetStateInfo mLastNetInfo = new WiFiEnabler.NetStateInfo();
    
    /**
     * Takes the WiFi listener type so onTetheringChanged can cast mListener and call
     * onNetworkStateChanged.
     */
    protected WiFiHpEnabler(Context context, WiFiEnabler.StateListener listener) {
    	super(context, listener);
    }

	@Override
	public int getActualState() {
		// Polls the AP state from Tether rather than using the last broadcast.
		final int nApState = Tether.getInstance().getWiFiApState();
		return wifiApStateToFiveState(nApState);
	}
	
	@Override
	protected void requestStateChange(boolean bDesired) {
		final Tether tether = Tether.getInstance();
		// Only starts the request; the result arrives later as the AP broadcast and, once an
		// address exists, through onTetheringChanged.
		if(bDesired)
			tether.tryTether(ConnectivityManager.TYPE_WIFI);
		else
			tether.tryUntether(ConnectivityManager.TYPE_WIFI);
	}
	
	@Override
	public void registerReceiver()
	{
		if(!mIsRegistered) {
			IntentFilter filter = new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION);
			// The returned sticky intent is only logged, not applied.
			final Intent stickyIntent = mContext.registerReceiver(mStateReceiver, filter);
			Log.v(DBTAG, "Register WIFI AP status Receiver, sticky="+stickyIntent);
			
			final Tether tether = Tether.getInstance();
			// The Tether listener is added only together with the receiver, so tether callbacks
			// stop once unregisterReceiver runs.
			tether.addListener(this);
			
			mIsRegistered = true;
		}
	}

	@Override
	public void unregisterReceiver()
	{
		if(mIsRegistered) {
			final Tether tether = Tether.getInstance();
			tether.removeListener(this);
			
			mContext.unregisterReceiver(mStateReceiver);
			mIsRegistered = false;
		}
	}

	@Override
	public Object getLastDetailStateInfo() { return mLastNetInfo; }
	
	@Override
	protected void onActualStateChanged(Context context, Intent intent) {
		// A missing extra defaults to WIFI_AP_STATE_FAILED, which wifiApStateToFiveState maps to
		// STATE_UNKNOWN.
		final int nApState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, Tether.WIFI_AP_STATE_FAILED);
		final int nFiveState = wifiApStateToFiveState(nApState);
   	
		Log.v(DBTAG, "WiFi AP state: "+getWiFiStateText(nApState));
		
		setActualState(nFiveState);
	}
	
    /**
     * Handles wifi state changes
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() { 
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(intent != null) {
    			final String sAction = intent.getAction();
    			if (WIFI_AP_STATE_CHANGED_ACTION.equals(sAction)) {
    				onActualStateChanged(context, intent);
    			}
    		}
    	} 
    };
    
	@Override
	public void onTetheringChanged(int type, boolean bTethered) {
		// Tethering events for any other connection type are ignored.
		if(type == ConnectivityManager.TYPE_WIFI) {
			WiFiEnabler.StateListener listener = (WiFiEnabler.StateListener)mListener;
			if(bTethered) {
				Tether.TetherInfo tinfo = Tether.getInstance().getTetherInfo(type);
				// A tethered event without an address changes nothing and notifies nobody, so
				// listeners see CONNECTED only together with a usable address.
				if(tinfo!=null && tinfo.mAddress!=null) {
					mLastNetInfo.set(NetworkInfo.DetailedState.CONNECTED, null, tinfo.mAddress);
					if(mListener != null) {
						listener.onNetworkStateChanged(this, -1, mLastNetInfo);
					}
				}
			}
			else {
				// Untethering always reports DISCONNECTED and clears the address, whatever was
				// stored before.
				mLastNetInfo.set(NetworkInfo.DetailedState.DISCONNECTED, null, null);
				if(mListener != null) {
					listener.onNetworkStateChanged(this, -1, mLastNetInfo);
				}
			}
		}
	}

	// AP states: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed
	private static int wifiApStateToFiveState(int nApState) {
    	// Codes outside the five Tether constants have no case and stay STATE_UNKNOWN.
    	int state = STATE_UNKNOWN;
		switch(nApState) {
		case Tether.WIFI_AP_STATE_DISABLED:
			state = STATE_DISABLED;
			break;
		case Tether.WIFI_AP_STATE_DISABLING:
			state = STATE_TURNING_OFF;
			break;
		case Tether.WIFI_AP_STATE_ENABLED:
			state = STATE_ENABLED;
			break;
		case Tether.WIFI_AP_STATE_ENABLING:
			state = STATE_TURNING_ON;
			break;
		case Tether.WIFI_AP_STATE_FAILED:
			state = STATE_UNKNOWN;
			break;
		}	
		return state;
    }
	
	/**
	 * Log text only; any other value prints as <others>.
	 */
	private static final String getWiFiStateText(int nApState) {
		String msg;
		switch(nApState) {
		case Tether.WIFI_AP_STATE_DISABLED:
    		msg = "Disabled";
    		break;
    	case Tether.WIFI_AP_STATE_DISABLING:
    		msg = "Disabling";
    		break;
    	case Tether.WIFI_AP_STATE_ENABLED:
    		msg = "Enabled";
    		break;
    	case Tether.WIFI_AP_STATE_ENABLING:
    		msg = "Enabling";
    		break;
    	case Tether.WIFI_AP_STATE_FAILED:
    		msg = "Failed";
    		break;
    	default:
    		msg = "<others>";
    	}
		return msg;
	}
}
