/*
 * Loads the app's preference screen from XML and adds the behaviour the XML cannot express. It
 * offers to open developer settings when USB auto-start is enabled while system ADB is off. It
 * keeps the Wi-Fi sync PIN digits-only and non-empty, picks the Wi-Fi idle timeout through two
 * chained dialogs, and hides the hotspot option when unsupported. Values are read and written
 * through the application's shared PrefSettings. onCreate records the Wi-Fi sync flag so that
 * onPause can report to the application whether it changed.
 */
package com.pelvador.AmAgent.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvador.AmAgent.Agent;
import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.PrefSettings;
import com.pelvador.AmAgent.R;

public class SettingActivity extends PreferenceActivity 
        implements TimeOffsetPickerDialog.OnTimeSetListener {

	private final static int DIALOG_ADB_SETTING = 30;
	private final static int DIALOG_TIMEOUT_USING = 31;
	private final static int DIALOG_TIMEOUT_PICKER = 32;

	/**
	 * Picker bounds in seconds: 180 (3 minutes) and 86400 (24 hours); SetupOptionPage reuses them.
	 */
	static final int MIN_WIFI_TIMEOUT_SEC = 3 * 60;
	static final int MAX_WIFI_TIMEOUT_SEC = 24 * 60 * 60 ;

	/**
	 * Wi-Fi sync flag as it was when the screen was created; onPause compares the current value
	 * against it.
	 */
	private boolean mIsWifiSyncOld;

    private PrefSettings mSettings;

    private EditTextPreference mPinPref;
    private PinWatcher mPinWatcher;
    
    private Preference mTimeoutPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       	
        super.onCreate(savedInstanceState);

        mSettings = ((AgentApp) getApplication()).mSettings;
        mIsWifiSyncOld = mSettings.isWifiSyncEnabled();

        // No dialog exists yet because the PIN preference builds its dialog only when clicked;
        // onPreferenceTreeClick attaches it then.
        mPinWatcher = new PinWatcher(null, null, getText(R.string.err_no_pin_code));

       	// Must run before initUI, since every findPreference call there looks up keys defined by
       	// this XML.
       	addPreferencesFromResource(R.xml.preferences);

        initUI();
    }

	@Override
	protected void onPause() { 
		super.onPause();

        AgentApp app = (AgentApp) getApplication();
        // Assigned on every pause, so a visit that leaves the flag as it was clears a true value
        // left by an earlier visit.
        app.mIsWifiSyncSettingChanged = (mIsWifiSyncOld != mSettings.isWifiSyncEnabled());
	}

    private void initUI() {
    	
    	// handle USB auto start
    	CheckBoxPreference usbAutoPref = (CheckBoxPreference) findPreference("UsbAutoStart");
    	// When this check fails, the toggle is shown with an alternate summary, unchecked and
    	// disabled.
    	if (Agent.supportConnectionType(65536)) {
    		usbAutoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(Preference pref, Object newValue) {
    				boolean bAutoStart = (Boolean) newValue;
    				boolean bADBEnabled = mSettings.isSysADBEnabled(SettingActivity.this);
    				// The dialog only prompts: the change is accepted either way, so auto-start
    				// stays on even if ADB remains off.
    				if (bAutoStart && !bADBEnabled)
    					showDialog(DIALOG_ADB_SETTING);
    				return true;
    			}
    		});
    	} else {
    		usbAutoPref.setSummary(R.string.pref_notes_usb_autostart2);
    		usbAutoPref.setChecked(false);
    		usbAutoPref.setEnabled(false);
    	}

    	// validate Wi-Fi sync PIN before setting
        mPinPref = (EditTextPreference) findPreference("WiFiSync.Pin");
        mPinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				
				boolean bRet = true;
				String sPin= (String) newValue;
				// Returning false rejects an empty or null PIN, so the stored PIN stays unchanged
				// and only the toast appears.
				if (TextUtils.isEmpty(sPin)) {
					Toast.makeText(SettingActivity.this, R.string.err_no_pin_code, Toast.LENGTH_LONG).show();
					bRet = false;
				} else {
					// An accepted PIN removes the "WiFiSync.PinDef" key before the preference
					// stores the new value.
					pref.getSharedPreferences().edit().remove("WiFiSync.PinDef").commit();
				}
				return bRet;
			}
		});

        // only allow digits in PIN text
		EditText pinEdit = mPinPref.getEditText();
		// The watcher disables OK while the field is empty, and the filter accepts only digits.
		pinEdit.addTextChangedListener(mPinWatcher);
		pinEdit.setFilters(new InputFilter[] { new DigitsKeyListener() });

		// for Wi-Fi sync timeout setting
        mTimeoutPref = findPreference("WiFiSync.Timeout");

        // Hide Hotspot mode if not existed
        final AgentApp app = (AgentApp) getApplication();
        CheckBoxPreference hotspotPref = (CheckBoxPreference) findPreference("WiFiSync.UseHotspot");
        if (!app.isWiFiHotspotSupported()) {
            try {
                // Assumes the Wi-Fi sync category is the second top-level entry; any exception
                // from the cast or lookup is swallowed, leaving the hotspot option visible.
                PreferenceCategory wifiSyncPref = (PreferenceCategory) getPreferenceScreen().getPreference(1);
                wifiSyncPref.removePreference(hotspotPref);
            } catch (Exception ex) {
            }
        }
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {

		boolean ret;

		// The timeout preference opens this activity's own chooser instead of default handling, so
		// false is returned.
		if (pref == mTimeoutPref) {
			showDialog(DIALOG_TIMEOUT_USING);
			ret = false;
		} else {
			// Super opens the PIN preference's dialog, so getDialog afterwards returns the dialog
			// just shown, and that dialog is handed to the watcher.
			ret = super.onPreferenceTreeClick(prefScreen, pref);

			if (pref == mPinPref) {
				EditText pinEdit = mPinPref.getEditText();
				AlertDialog pinDlg = (AlertDialog) mPinPref.getDialog();
				mPinWatcher.setDialog(pinDlg, pinEdit);
			}
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog d;

		switch (id) {
		
		case DIALOG_ADB_SETTING:
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_adb_title)
				.setMessage(R.string.dlg_adb_info)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openDevelopmentSettings();
					}})
				.create();
			break;
			
		case DIALOG_TIMEOUT_USING: {
			// Item 0 means never and item 1 shows the stored timeout; the preselected item follows
			// whether idle timeout is enabled.
			boolean bUseTimeout = mSettings.isWifiIdleEnabled();
			long prefTimeoutMs = mSettings.getWifiIdleTimeout();
			
			String[] selItems = createTimeoutSelectionItems(prefTimeoutMs);
			int i = bUseTimeout ? 1 : 0;

			d = new AlertDialog.Builder(this)
				.setTitle(R.string.pref_title_wifi_pstime)
				.setIcon(R.drawable.dialog_time)
				.setSingleChoiceItems(selItems, i, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == 0) {
							mSettings.setEnableWifiIdle(false);
						} else {
							showDialog(DIALOG_TIMEOUT_PICKER);
						}
						// removeDialog rather than dismiss, so the next showDialog rebuilds the
						// items with the current timeout text.
						SettingActivity.this.removeDialog(DIALOG_TIMEOUT_USING);
					}
				})
				.create();
			}
			break;

		case DIALOG_TIMEOUT_PICKER:
			// Milliseconds are truncated to whole seconds, e.g. 90500 ms becomes 90 s.
			int nTimeoutSec = (int) (mSettings.getWifiIdleTimeout() / 1000);
            d = new TimeOffsetPickerDialog(this, this, nTimeoutSec, MIN_WIFI_TIMEOUT_SEC, MAX_WIFI_TIMEOUT_SEC);
            d.setTitle(R.string.pref_title_wifi_pstime);
			break;
			
		default:
	        d = null;
	        break;
		}
		return d;
	}

	@Override
	public void onPrepareDialog(int id, Dialog d) {

		switch (id) {

		case DIALOG_TIMEOUT_PICKER:
			// onCreateDialog runs once per id, so the picker is re-synced here each time the
			// dialog is shown again.
			int nTimeoutSec = (int) (mSettings.getWifiIdleTimeout() / 1000);
			TimeOffsetPickerDialog timePicker = (TimeOffsetPickerDialog) d;
			timePicker.setTime(nTimeoutSec);
			break;
		}
	}

	/**
	 * Example: 5400000 ms is 5400 s, which is 90 min, giving hour 1 and minute 30; below 60
	 * minutes the hour stays 0, and leftover seconds are dropped.
	 */
	private String[] createTimeoutSelectionItems(long curTimeoutMs) {
		
		String[] selItems = new String[2];
		int timeoutMin;
		int timeoutSec;
		
		timeoutSec = (int) (curTimeoutMs / 1000);
		selItems[0] = getString(R.string.timeout_never);
		timeoutMin = (timeoutSec / 60);
        int hour = 0;
        if (timeoutMin >= 60) {
            hour = timeoutMin / 60;
            timeoutMin -= (hour * 60);
        }
        selItems[1] = getString(R.string.timeout_value, hour, timeoutMin);
		
		return selItems;
	}
	
	private void openDevelopmentSettings() {
		String sAction;

		try {
	        // Tries the Settings app's own action first, then the public Settings action; if
	        // neither resolves, nothing happens.
	        sAction = "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS";
	        startActivity(new Intent(sAction));
		} catch (ActivityNotFoundException ex) {
			try {
	            sAction = "android.settings.APPLICATION_DEVELOPMENT_SETTINGS";
	            startActivity(new Intent(sAction));
			} catch(ActivityNotFoundException ex2) {
				// do nothing
			}
		}
	}

	/** TimeOffsetPickerDialog.OnTimeSetListener */

	public void onTimeSet(TimeOffsetPicker view, int timeoffset) {

		// Seconds become milliseconds, e.g. 1800 becomes 1800000; only the duration is stored
		// here, and the enabled flag is left as it was.
		long millis = timeoffset * 1000L;
		mSettings.setWifiIdleTimeout(millis);
	}

	public void onTimeCancel(TimeOffsetPicker view) {
		// do nothing
	}
}
