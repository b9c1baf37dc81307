/*
 * Typed access to the app's default SharedPreferences for setup state, USB and Wi-Fi sync
 * switches, the Wi-Fi sync PIN, the idle timeout and hotspot sync. Setters commit synchronously.
 * Construction makes sure a PIN exists by storing a random one together with a default marker;
 * setting a user PIN removes the marker, and hasUserWifiSyncPinCode checks for it. Several getters
 * first ask Agent whether the feature is supported and return false without reading the stored
 * value when it is not.
 */
package com.pelvador.AmAgent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.SecureRandom;

public class PrefSettings {

    public static final String KEY_SETUP_DONE           = "SetupDone";
    public static final String KEY_USBSYNC_ON           = "UsbSync";
    public static final String KEY_WIFISYNC_ON          = "WiFiSync";
    public static final String KEY_WIFISYNC_TIMEOUT     = "WiFiSync.Timeout";
    public static final String KEY_WIFISYNC_PIN         = "WiFiSync.Pin";
    public static final String KEY_WIFISYNC_PIN_DEF     = "WiFiSync.PinDef";
    public static final String KEY_WIFISYNC_TIMEOUT_ON  = "WiFiSync.UseTimeout";
    public static final String KEY_WIFISYNC_HOTSPOT_ON  = "WiFiSync.UseHotspot";
    public static final String KEY_USB_AUTOSTART_ON     = "UsbAutoStart";

	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	static public final long DEF_WIFI_TIMEOUT         = 15L * 60 * 1000; // 15 minute in ms
    
    /**
     * Null until the first isHotspotWiFiSyncEnabled call, which computes the value once for this
     * instance.
     */
    Boolean mIsWifiHotspotSupported;
	SharedPreferences mPrefSet;

	public static PrefSettings loadDefaultValues( Context context )
	{
		return new PrefSettings( context );
	}

	/**
	 * Each loadDefaultValues call builds a new instance, and each instance checks the PIN again.
	 */
	private PrefSettings( Context context )
	{
		mPrefSet = PreferenceManager.getDefaultSharedPreferences( context );
		// if no pin code determined...
		if( TextUtils.isEmpty( getWifiSyncPinCode() ) )
			setDefaultWifiSyncPinCode( context );
	}

	public final boolean isSetupDone()
	{
		return mPrefSet.getBoolean( KEY_SETUP_DONE, false );
	}
	public final void setSetupDone( boolean bDone )
	{
		mPrefSet.edit().putBoolean( KEY_SETUP_DONE, bDone ).commit();
	}

	/**
	 * Reads the system ADB setting rather than mPrefSet; a missing setting counts as disabled.
	 */
	public final boolean isSysADBEnabled( Context context )
	{
		ContentResolver cr = context.getContentResolver();
		boolean   bEnabled;
		try {
			bEnabled = Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED) != 0;
		} catch (Settings.SettingNotFoundException e) {
			bEnabled = false;
		}
		return bEnabled;
	}

	public final boolean isUsbAutoStartEnabled()
	{
		// When USB is not a supported connection type this returns false whatever is stored;
		// otherwise the stored value defaults to true.
		if( !Agent.supportConnectionType( 0x10000 /* USB */ ) )
			return false;
		return mPrefSet.getBoolean( KEY_USB_AUTOSTART_ON, true );
	}

	public final void setEnableUsbAutoStart( boolean on )
	{
		mPrefSet.edit().putBoolean( KEY_USB_AUTOSTART_ON, on ).commit();
	}

    public final boolean isUsbSyncEnabled()
    {
        return mPrefSet.getBoolean( KEY_USBSYNC_ON, true );
    }

    public final void setEnableUsbSync( boolean on )
    {
        mPrefSet.edit().putBoolean( KEY_USBSYNC_ON, on ).commit();
    }

    public final boolean isWifiSyncEnabled()
    {
        if( !Agent.supportConnectionType( 0x20000 /* Wi-Fi */ ) )
            return false;
        return mPrefSet.getBoolean( KEY_WIFISYNC_ON, true );
    }

    public final void setEnableWifiSync( boolean on )
    {
        mPrefSet.edit().putBoolean( KEY_WIFISYNC_ON, on ).commit();
    }

	public final String getWifiSyncPinCode()
	{
		return mPrefSet.getString( KEY_WIFISYNC_PIN, "" );
	}

	public final boolean hasUserWifiSyncPinCode()
	{
		// A generated PIN carries the marker, so this stays false until setWifiSyncPinCode stores
		// a non-empty PIN.
		return !TextUtils.isEmpty( getWifiSyncPinCode() ) &&
				!mPrefSet.contains( KEY_WIFISYNC_PIN_DEF );
	}

	public final void setWifiSyncPinCode( String pin )
	{
		// A null or empty PIN is ignored and the previous PIN stays.
		if( !TextUtils.isEmpty( pin ) )
		{
			mPrefSet.edit().putString( KEY_WIFISYNC_PIN, pin )
                    .remove( KEY_WIFISYNC_PIN_DEF )
                    .commit();
		}
	}

	public final void setDefaultWifiSyncPinCode( Context context )
	{
        // nextInt gives 0 to 2147483646, stored as a decimal string of up to 10 digits without
        // leading zeros.
        final long pinValue = new SecureRandom().nextInt( Integer.MAX_VALUE );
        mPrefSet.edit().putString( KEY_WIFISYNC_PIN, Long.toString(pinValue) )
                       .putBoolean( KEY_WIFISYNC_PIN_DEF, true )
                       .commit();
	}

	public final boolean isWifiIdleEnabled()
	{
		return mPrefSet.getBoolean( KEY_WIFISYNC_TIMEOUT_ON, true );
	}

	public final boolean setEnableWifiIdle( boolean on )
	{
		// Returns the commit result, which the other setters do not do.
		return mPrefSet.edit().putBoolean( KEY_WIFISYNC_TIMEOUT_ON, on ).commit();
	}

	public final long getWifiIdleTimeout()
	{
		return mPrefSet.getLong( KEY_WIFISYNC_TIMEOUT, DEF_WIFI_TIMEOUT );
	}

	public final void setWifiIdleTimeout( long timeMs )
	{
		// Setting a timeout also switches the idle timeout on.
		mPrefSet.edit()
				.putBoolean( KEY_WIFISYNC_TIMEOUT_ON, true )
                .putLong( KEY_WIFISYNC_TIMEOUT, timeMs )
                .commit();
	}

    public final boolean isHotspotWiFiSyncEnabled()
	{
        // Cached for the life of this instance, so a later change in hotspot support is not picked
        // up.
        if (mIsWifiHotspotSupported == null)
            mIsWifiHotspotSupported = !Agent.isSupportWiFiOnly()
                                        && Tether.getInstance().isWiFiHotspotSupported();

		return mIsWifiHotspotSupported && mPrefSet.getBoolean( KEY_WIFISYNC_HOTSPOT_ON, false );
	}

}
