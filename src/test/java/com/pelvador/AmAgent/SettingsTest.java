/*
 * Drives the agent's settings screen, the time-offset picker dialog and the setup wizard through
 * Robolectric, and checks that each choice lands in the PrefSettings read back through the
 * application. Every preference click, dialog button and wizard button is followed by idling the
 * main looper, so that work they post has run before the asserts. Dialogs are found as the latest
 * one shown. The picker helpers type hours and minutes into the dialog's fields, and read back
 * what those fields show after the picker has clamped them.
 */
package com.pelvador.AmAgent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvador.AmAgent.view.SettingActivity;
import com.pelvador.AmAgent.view.SetupOptionPage;
import com.pelvador.AmAgent.view.SetupWelcomePage;
import com.pelvador.AmAgent.view.SetupWizard;
import com.pelvador.AmAgent.view.TimeOffsetPicker;
import com.pelvador.AmAgent.view.TimeOffsetPickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AgentTestCase {

	/**
	 * Reaches the same PrefSettings instance that the screens write, through the service's
	 * application object.
	 */
	private PrefSettings settings() {
		return ((AgentApp) mService.getApplication()).mSettings;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up the key among the root adapter's items and clicks each matching position the way a
	 * list click would. An unknown key clicks nothing.
	 */
	private static void clickPref(PreferenceActivity a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (key.equals(((Preference) items.getItem(i)).getKey())) screen.onItemClick(null, null, i, 0);
		}
		// Idles so that dialogs and listeners posted by the click have run before the caller looks
		// for them.
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sets hours and minutes as typed into the picker's fields. */
	private static void pick(AlertDialog d, String hour, String minute) {
		((EditText) d.findViewById(R.id.hour)).setText(hour);
		((EditText) d.findViewById(R.id.minute)).setText(minute);
	}

	/**
	 * Reads the fields as "hours:minutes". For example, after a 60-second pick has been raised to
	 * a 180-second minimum, this gives "0:03".
	 */
	private static String shown(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.hour)).getText() + ":" + ((TextView) d.findViewById(R.id.minute)).getText();
	}

	@Test
	public void settingsScreenChoicesAreReadBack() throws Exception {
		mLauncher.get().findViewById(R.id.settings_button).performClick();
		Intent intent = shadowOf(mLauncher.get()).getNextStartedActivity();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertNotNull(s.findPreference("WiFiSync.UseHotspot"));

		// USB auto-start: off, then on again with ADB off shows the ADB dialog.
		clickPref(s, "UsbAutoStart");
		assertFalse(settings().isUsbAutoStartEnabled());
		// Turning auto-start back on while ADB is off in Settings.Secure shows the ADB dialog. Its
		// OK button opens the development settings screen.
		clickPref(s, "UsbAutoStart");
		assertTrue(settings().isUsbAutoStartEnabled());
		AlertDialog adb = dialog();
		assertEquals(s.getString(R.string.dlg_adb_title), shadowOf(adb).getTitle().toString());
		ok(adb);
		assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(s).getNextStartedActivity().getAction());
		// With ADB on, switching off and then on shows no new dialog, because the latest dialog is
		// still the first ADB one.
		Settings.Secure.putInt(s.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		clickPref(s, "UsbAutoStart");
		clickPref(s, "UsbAutoStart");
		assertTrue(settings().isUsbAutoStartEnabled());
		assertEquals(adb, dialog());

		// The PIN: digits only, never empty.
		clickPref(s, "WiFiSync.Pin");
		AlertDialog pinDlg = dialog();
		EditText pin = ((EditTextPreference) s.findPreference("WiFiSync.Pin")).getEditText();
		// An empty PIN disables OK and sets an error on the field.
		pin.setText("");
		assertFalse(pinDlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertEquals(s.getString(R.string.err_no_pin_code), pin.getError().toString());
		// Non-digits are dropped when saving, so "97a531" is stored as "97531".
		pin.setText("97a531");
		ok(pinDlg);
		assertEquals("97531", settings().getWifiSyncPinCode());
		assertTrue(settings().hasUserWifiSyncPinCode());
		Preference pinPref = s.findPreference("WiFiSync.Pin");
		// The change listener also refuses an empty value when it is called directly.
		assertFalse(pinPref.getOnPreferenceChangeListener().onPreferenceChange(pinPref, ""));

		// The idle timeout: never, or a time through the picker.
		clickPref(s, "WiFiSync.Timeout");
		// Item 0 of the timeout list means never and turns idle off. Item 1 opens the time-offset
		// picker.
		shadowOf(dialog()).clickOnItem(0);
		assertFalse(settings().isWifiIdleEnabled());
		clickPref(s, "WiFiSync.Timeout");
		shadowOf(dialog()).clickOnItem(1);
		AlertDialog picker = dialog();
		assertTrue(picker instanceof TimeOffsetPickerDialog);
		assertEquals("0:15", shown(picker));
		// 2 h 5 min is 125 min, or 7500 s, which is stored in milliseconds as 7500 * 1000.
		pick(picker, "2", "5");
		ok(picker);
		assertTrue(settings().isWifiIdleEnabled());
		assertEquals(7500 * 1000L, settings().getWifiIdleTimeout());
	}

	@Test
	public void timePickerKeepsTheRangeAndReportsSecondsOrCancel() throws Exception {
		// Records each offset that onTimeSet reports, and -1 for each cancel, in the order they
		// arrive.
		final List<Integer> got = new ArrayList<>();
		TimeOffsetPickerDialog.OnTimeSetListener listener = new TimeOffsetPickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimeOffsetPicker view, int timeoffset) {
				got.add(timeoffset);
			}

			public void onTimeCancel(TimeOffsetPicker view) {
				got.add(-1);
			}
		};
		// The arguments after the listener are the initial offset (900 s), the minimum (180 s) and
		// the maximum (86400 s). The title states the offset in words.
		TimeOffsetPickerDialog d = new TimeOffsetPickerDialog(mLauncher.get(), listener, 900, 180, 86400);
		d.show();
		assertEquals("15 minutes", shadowOf(d).getTitle().toString());
		// 0 h 1 min is 60 s, which is below the 180 s minimum, so the fields and the title are
		// raised to 0:03 and "3 minutes".
		pick(d, "0", "1");
		assertEquals("0:03", shown(d));
		assertEquals("3 minutes", shadowOf(d).getTitle().toString());
		// 30 h 10 min is above 86400 s, so the fields are lowered to 24:00.
		pick(d, "30", "10");
		assertEquals("24:00", shown(d));
		// 1 h 30 min is 5400 s, and that is the value OK reports.
		pick(d, "1", "30");
		ok(d);
		d = new TimeOffsetPickerDialog(mLauncher.get(), listener, 3600, 180, 86400);
		d.show();
		// Cancelling the second dialog calls onTimeCancel, which is recorded as -1 after the 5400.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of(5400, -1), got);
	}

	/**
	 * Idles after the click so that the wizard has switched pages before getCurrentActivity is
	 * read.
	 */
	private static void clickWizard(Activity page, int button) {
		page.findViewById(button).performClick();
		idle();
	}

	@Test
	public void setupWizardSavesPinAndTimeoutAndMarksSetupDone() throws Exception {
		// The full edition's main screen does not open the wizard.
		assertNull(shadowOf(mLauncher.get()).getNextStartedActivity());
		// Back on the welcome page cancels the wizard.
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		// Back on the first page finishes the wizard with RESULT_FIRST_USER, not RESULT_OK.
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf((Activity) wizard).getResultCode());

		wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		Activity page = wizard.getCurrentActivity();
		assertTrue(page instanceof SetupWelcomePage);
		// wizard_button2 moves forward and wizard_button1 moves back.
		clickWizard(page, R.id.wizard_button2);

		page = wizard.getCurrentActivity();
		assertTrue(page instanceof SetupOptionPage);
		EditText pin = (EditText) page.findViewById(R.id.pincode_edit);
		// The PIN field starts with the stored PIN. Emptying it disables the next button, and any
		// digits enable it again.
		assertEquals(settings().getWifiSyncPinCode(), pin.getText().toString());
		pin.setText("");
		assertFalse(page.findViewById(R.id.wizard_button2).isEnabled());
		pin.setText("8642");
		assertTrue(page.findViewById(R.id.wizard_button2).isEnabled());
		((RadioGroup) page.findViewById(R.id.radio_g_timeout)).check(R.id.radio_b_timeout_never);
		// Checking the never radio turns idle off at once, without any button click.
		assertFalse(settings().isWifiIdleEnabled());
		// Choosing 0:45 in the picker checks the given-time radio and stores 45 * 60 * 1000 =
		// 2,700,000 ms.
		clickWizard(page, R.id.timeout_adjust);
		AlertDialog picker = dialog();
		pick(picker, "0", "45");
		ok(picker);
		assertEquals(R.id.radio_b_timeout_given, ((RadioGroup) page.findViewById(R.id.radio_g_timeout)).getCheckedRadioButtonId());
		assertTrue(settings().isWifiIdleEnabled());
		assertEquals(45 * 60 * 1000L, settings().getWifiIdleTimeout());

		// Back keeps the PIN and returns to the welcome page; next and done end the wizard.
		clickWizard(page, R.id.wizard_button1);
		// Going back saves the PIN but does not mark setup done. Only next and done from the last
		// page do that, along with RESULT_OK.
		assertEquals("8642", settings().getWifiSyncPinCode());
		assertFalse(settings().isSetupDone());
		page = wizard.getCurrentActivity();
		assertTrue(page instanceof SetupWelcomePage);
		clickWizard(page, R.id.wizard_button2);
		clickWizard(wizard.getCurrentActivity(), R.id.wizard_button2);
		assertTrue(settings().isSetupDone());
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) wizard).getResultCode());
	}
}
