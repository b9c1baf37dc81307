package com.pelvador.AmAgent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Handler;

import com.pelvador.AmAgent.utils.Log;

import java.net.InetAddress;

/**
 * Provide WiFi enabler combined the tethering mode which turns on
 * the WiFi Access Point.
 */
public class WiFiSync
  extends StateTracker implements 
  	WiFiEnabler.StateListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String DBTAG = "WiFiSync"; 
	WiFiEnabler		mWiFiEnabler;
	WiFiHpEnabler	mWiFiHpEnabler;
	
	StateTracker	mCurEnabler; 
	Handler			mIdleHandler;
	private boolean	mIsWifiTurnOnByUs;	// true: WiFi was turned on by ourselves
	private boolean mIsMasterEnabled;
	
	PrefSettings	mSettings;
	
	public static interface StateListener extends WiFiEnabler.StateListener {
	}
	
	 public WiFiSync(Context context, StateListener listener) {
		 super(context, listener);
		 AgentApp app = (AgentApp)context.getApplicationContext();
		 mSettings = app.mSettings;
	        
		 mWiFiEnabler = new WiFiEnabler(context, this);
		 mWiFiHpEnabler = new WiFiHpEnabler(context, this);
		 // The Handler binds to the constructing thread's Looper, so the idle timeout runs on that
		 // thread.
		 mIdleHandler = new Handler(); 
	}
	 
	 @Override
	 public void setEnabled(boolean bEnable) {
		 // The flag is set before the base call so that anything it triggers sees the new value.
		 // startIdleTimer starts the timer only while this flag is true.
		 mIsMasterEnabled = bEnable;
		 super.setEnabled(bEnable);
	 }
	 
	/**
	 * return actual state by current enabler state
	 * @return the current enabler's state; 0 (disabled) while WiFiSync is off, unless the state is 4
	 */
	@Override
	public int getActualState() {
		int nActState;
		
		if(mCurEnabler == null) {
			nActState = STATE_DISABLED;
		}
		else {
			nActState = mCurEnabler.getActualState();
			// Disabling (4) passes through even while WiFiSync is off; every other state then
			// reads as 0.
			if(nActState != STATE_TURNING_OFF && !mIsMasterEnabled) {
				nActState = STATE_DISABLED;
			}
		}
		return nActState;
	}

	/**
	 * Turn the selected enabler on or off
	 * @param bDesired  Desired On/Off state 
	 */
	@Override
	protected void requestStateChange(boolean bDesired) {
		final AgentApp app = (AgentApp)mContext.getApplicationContext();
		if(bDesired) {
			// The enabler is chosen from the settings on each enable, so a hotspot setting change
			// takes effect at the next enable.
			mCurEnabler = mSettings.isHotspotWiFiSyncEnabled() ?
					mWiFiHpEnabler : mWiFiEnabler;
			// The device is already on, so enabled is reported at once with the last network info.
			// mIsWifiTurnOnByUs is left unchanged in this case.
			if(mCurEnabler.isEnabledOrEnabling()) {
				setActualState(STATE_ENABLED);
				notifyLastNetworkState(STATE_ENABLED);
			}
			else {
				// First turn off the other one, both can't run in the same time
				if(mCurEnabler == mWiFiEnabler)
					mWiFiHpEnabler.requestStateChange(false);
				else if(mCurEnabler == mWiFiHpEnabler)
					mWiFiEnabler.requestStateChange(false);
				
				// Ownership is recorded so that disabling turns the device off only when this
				// class turned it on.
				mIsWifiTurnOnByUs = true;
				mCurEnabler.setEnabled(true);
			}
			app.acquireWiFiLock();
			startIdleTimer(true);
			
			// Preferences are watched only while enabled, so timeout edits restart the idle timer.
			mSettings.mPrefSet.registerOnSharedPreferenceChangeListener(this);
		} 
		else {
			mSettings.mPrefSet.unregisterOnSharedPreferenceChangeListener(this);
			startIdleTimer(false);
			app.releaseWiFiLock();
			if(mIsWifiTurnOnByUs && mCurEnabler != null) {
				mIsWifiTurnOnByUs = false;
				mCurEnabler.setEnabled(false);
			}
			else {
				// The device was not turned on by this class, so it stays as it is and only the
				// reported state drops to 0.
				setActualState(STATE_DISABLED);
			}
		}
	}
	
	@Override
	public void registerReceiver()
	{
		mWiFiEnabler.registerReceiver();
		mWiFiHpEnabler.registerReceiver();
	}

	@Override
	public void unregisterReceiver()
	{
		mWiFiEnabler.unregisterReceiver();
		mWiFiHpEnabler.unregisterReceiver();
	}
	
	@Override
	public void onStateChanged(StateTracker who, int state) {
		// Events from the enabler that is not currently selected are ignored.
		if(who == mCurEnabler) {
			// While WiFiSync itself is off, report disabled
			if(!mIsMasterEnabled && state != STATE_TURNING_OFF)
				state = STATE_DISABLED;
			setActualState(state);
		}
	}
	
	@Override
	public void onNetworkStateChanged(StateTracker who, int connType, WiFiEnabler.NetStateInfo netInfo) {
		if(mListener != null && who == mCurEnabler) {
			// The enabler's connType is replaced: 131077 for the hotspot, 131076 for client WiFi.
			connType = (who == mWiFiHpEnabler) ? 131077 : 131076;
			StateListener listener = (StateListener)mListener;
			listener.onNetworkStateChanged(this, connType, netInfo);
		}
	}
	
	// React to preferences changing
    @Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if(key.equals(PrefSettings.KEY_WIFISYNC_TIMEOUT_ON) ||
				key.equals(PrefSettings.KEY_WIFISYNC_TIMEOUT)) {
			if(mIsMasterEnabled)
				startIdleTimer(true);
		}
	}
	
	public boolean isDeviceEnabled() {
		return mWiFiEnabler.isEnabledOrEnabling() || mWiFiHpEnabler.isEnabledOrEnabling();
	}
	
	public WifiInfo getConnectionInfo() {
		// Returns null unless the reported state is 1 (enabled).
		return (getActualState() == STATE_ENABLED) ? 
				 mWiFiEnabler.mWifiManager.getConnectionInfo() : null;
	}
	
	/**
     * Find an address that can be reachable by PC, and the method depends on the actual 
     * enabled WiFi mode
     * @return address. null: if all modes are not enabled.   
     */
	public InetAddress getConnectableIpAddress() {
        InetAddress addr = null;
        // The address comes from the current enabler's last snapshot and may still be null if none
        // was received.
        if(getActualState() == STATE_ENABLED && mCurEnabler != null) {
        	WiFiEnabler.NetStateInfo netInfo = (WiFiEnabler.NetStateInfo)mCurEnabler.getLastDetailStateInfo();
        	addr = netInfo.mAddress;
        }  
        return addr;
	}
	
	public void notifyLastStates() {
		StateListener listener = (StateListener)mListener;
		if(listener != null) {
			final int nActState = getActualState();
			listener.onStateChanged(this, nActState);
			notifyLastNetworkState(nActState);
		}
	}
	
	private void notifyLastNetworkState(int nActState) {
		StateListener listener = (StateListener)mListener;
		if(listener != null) {
			int connType;
			WiFiEnabler.NetStateInfo netInfo;
			// -1 means read the current state here.
			if(nActState == -1) {
				nActState = getActualState();
			}
			if(nActState == STATE_ENABLED && mCurEnabler != null) {
				// The current enabler's info is read but not used; the device that is on decides
				netInfo = (WiFiEnabler.NetStateInfo)mCurEnabler.getLastDetailStateInfo();
			}
			// Client WiFi wins when both report enabled or enabling. When neither does, nothing is
			// sent.
			if(mWiFiEnabler.isEnabledOrEnabling()) {
				netInfo = (WiFiEnabler.NetStateInfo)mWiFiEnabler.getLastDetailStateInfo();
				connType = 131076;
			} 
			else if(mWiFiHpEnabler.isEnabledOrEnabling()) {
				netInfo = (WiFiEnabler.NetStateInfo)mWiFiHpEnabler.getLastDetailStateInfo();
				connType = 131077;
			} 
			else {
				return;
			}
			 listener.onNetworkStateChanged(this, connType, netInfo);
		}
	}
	
	/**
	 * Start Idle timer,  turn off WiFi enabler if no change happens between the specified 
	 * timeout; the timeout is posted on mIdleHandler 
	 * @param bStart		true: START false:CANCEL
	 */
	public void startIdleTimer(boolean bStart) 
	{
		// Locking on the handler keeps concurrent start and cancel calls from interleaving remove
		// and post.
		synchronized(mIdleHandler) {
			// First always remove the previous one if any, whatever the flag says
			mIdleHandler.removeCallbacks(mTimeoutHandler);
			if(mIsMasterEnabled) {
				if(bStart && mSettings.isWifiIdleEnabled()) {
					final long delayMs = mSettings.getWifiIdleTimeout();
					Log.v(DBTAG, "Idle timer reschduled @"+delayMs/1000+" sec");
					// The delay is in ms; for example, 300000 logs as "300 sec".
					mIdleHandler.postDelayed(mTimeoutHandler, delayMs);
				} else {
					Log.v(DBTAG, "Idle timer stop");
				}
			}
		}
	}
	
	// timeout handler for closing the connection
	////////////////////////////////////////////////////////////////////////////
	private final Runnable mTimeoutHandler = new Runnable() {				
		@Override
		public void run() {
			Log.v(DBTAG, "Idle timeout! Turn off WiFiSync...");
			// Disables WiFiSync as a whole, not just the current enabler.
			setEnabled(false);
		}
	};
}
