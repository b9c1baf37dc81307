/*
 * Wizard page for entering the Wi-Fi sync PIN and choosing the Wi-Fi idle timeout. The PIN field
 * is digits-only, and Next (labelled done) is enabled only while the PIN is non-empty and a
 * timeout radio is checked. canNextStep is re-evaluated after each text edit, radio change and
 * picker result. Radio changes write the idle-enabled flag at once, the picker writes the timeout,
 * and the PIN is saved when the page is left by Back or Next.
 */
package com.pelvador.AmAgent.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.PrefSettings;
import com.pelvador.AmAgent.R;
import com.pelvador.AmAgent.utils.Utils;

public class SetupOptionPage extends WizardActivity.WizardPage implements TextWatcher, TimeOffsetPickerDialog.OnTimeSetListener {

	/**
	 * Only has to be unique among this page's own dialogs.
	 */
	private static final int DIALOG_TIMEOUT_PICKER = 32;
	
    private PrefSettings mSettings;

	private EditText mPinEdit;
	private RadioGroup mRadioGroup;

	public SetupOptionPage() {
		// The layout and button set this page requests from the wizard.
		mLayoutResId = R.layout.setup_option_page;
		mButtonsMask = WizardActivity.BUTTON_BACK_NEXT;
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setWizardTitle(R.string.options_page_title, 0);
		setWizardButtonText(WizardActivity.BUTTON_NEXT, R.string.wizard_done);
        mSettings = ((AgentApp) getApplication()).mSettings;
        
        // for Wi-Fi sync PIN
        mPinEdit = (EditText) findViewById(R.id.pincode_edit);
        // Prefilled before the watcher is added, so loading the stored PIN neither shows the
        // empty-PIN error nor moves focus.
        mPinEdit.setText(mSettings.getWifiSyncPinCode());
        mPinEdit.addTextChangedListener(this);
        mPinEdit.setFilters(new InputFilter[] { new DigitsKeyListener() });
        
        // for Wi-Fi sync timeout setting
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_g_timeout);
        // Clearing first and checking after the listener is attached makes the listener run, so
        // every creation writes idle enabled as true.
        mRadioGroup.clearCheck();
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mSettings.setEnableWifiIdle(checkedId == R.id.radio_b_timeout_given);
				setEnableWizardButton(WizardActivity.BUTTON_NEXT, true, canNextStep());
			}
		});

        mRadioGroup.check(R.id.radio_b_timeout_given);
        
        ImageButton tmButton = (ImageButton) findViewById(R.id.timeout_adjust);
        tmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TIMEOUT_PICKER);
			}
		});
        
		// The radio label shows the stored timeout, truncated to whole seconds.
		int timeoutSec = (int) (mSettings.getWifiIdleTimeout() / 1000);
        String timeoutStr = Utils.getTimeoffsetString(this, Utils.TOS_TEXT, timeoutSec);
        RadioButton timeoutRb = (RadioButton) findViewById(R.id.radio_b_timeout_given);
        timeoutRb.setText(timeoutStr);

        // The initial button state reflects the prefilled PIN.
        setEnableWizardButton(WizardActivity.BUTTON_NEXT, true, canNextStep());
	}

	private boolean canNextStep() {
		boolean bHasPin = mPinEdit.getText().length() > 0;
		// -1 is RadioGroup's value for no checked button.
		boolean bTimeout = (mRadioGroup.getCheckedRadioButtonId() != -1);
		return (bHasPin && bTimeout);
	}

	/** WizardPage implements */
	
	@Override
	protected void onWizardBackButton() {
		// An empty field keeps the previously stored PIN.
		finishResult(WizardActivity.RESULT_BACK);
		Editable pinEditable = mPinEdit.getText();
		if (pinEditable.length() > 0)
			mSettings.setWifiSyncPinCode(pinEditable.toString());
	}

	@Override
	protected void onWizardNextButton() {
		finishResult(WizardActivity.RESULT_NEXT);
		Editable pinEditable = mPinEdit.getText();
		if (pinEditable.length() > 0)
			mSettings.setWifiSyncPinCode(pinEditable.toString());
	}

	/** TimeOffsetPickerDialog implements */
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog d;

		switch (id) {

		case DIALOG_TIMEOUT_PICKER:
			int nTimeoutSec = (int) (mSettings.getWifiIdleTimeout() / 1000);
            d = new TimeOffsetPickerDialog(this, this, nTimeoutSec, SettingActivity.MIN_WIFI_TIMEOUT_SEC, SettingActivity.MAX_WIFI_TIMEOUT_SEC);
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
			// onCreateDialog runs once per id, so the picker is reset to the stored timeout each
			// time it is shown again.
			int nTimeoutSec = (int) (mSettings.getWifiIdleTimeout() / 1000);
			TimeOffsetPickerDialog timePicker = (TimeOffsetPickerDialog) d;
			timePicker.setTime(nTimeoutSec);
			break;
		}
	}

	/** TextWatcher Implement */
	
	public void afterTextChanged(Editable s) {
		// An empty field gets the error and focus, and Next is disabled through canNextStep.
		if (s.length() == 0) {
			mPinEdit.setError(getText(R.string.err_no_pin_code));
			mPinEdit.requestFocus();
		} else {
			mPinEdit.setError(null);
		}
		setEnableWizardButton(WizardActivity.BUTTON_NEXT, true, canNextStep());
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	/** TimeOffsetPickerDialog.OnTimeSetListener */
	
	public void onTimeSet(TimeOffsetPicker view, int timeoffset) {

		// Picking a time also checks the timeout radio, and its listener then enables idle
		// timeout.
		mRadioGroup.check(R.id.radio_b_timeout_given);

		// Seconds become milliseconds, e.g. 600 becomes 600000.
		long millis = timeoffset * 1000L;
		mSettings.setWifiIdleTimeout(millis);
		
        String timeoutStr = Utils.getTimeoffsetString(this, Utils.TOS_TEXT, timeoffset);
        RadioButton timeoutRb = (RadioButton) findViewById(R.id.radio_b_timeout_given);
        timeoutRb.setText(timeoutStr);
        setEnableWizardButton(WizardActivity.BUTTON_NEXT, true, canNextStep());
	}

	public void onTimeCancel(TimeOffsetPicker view) {
		// do nothing
	}
}
