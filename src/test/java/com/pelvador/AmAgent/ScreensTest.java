/*
 * Drives the main launcher screen, its dialogs and its buttons under Robolectric while the agent
 * service runs. click() runs the looper after each press so that posted work is finished before
 * checking. syncOn() must set a PIN before the Wi-Fi sync button turns sync on. Screen text is
 * checked by polling against string resources, because state changes arrive as service messages.
 */
package com.pelvador.AmAgent;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.AmAgent.host.PhoneWifi;
import com.pelvador.AmAgent.host.ShadowServiceHost;
import com.pelvador.AmAgent.view.MainView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AgentTestCase {

	private AgentApp app() {
		return (AgentApp) mService.getApplication();
	}

	private String text(int id) {
		return ((TextView) mLauncher.get().findViewById(id)).getText().toString();
	}

	private void shows(int id, int res) throws Exception {
		// Polls until the view shows the resource string, because the view is updated by service
		// messages and not at once.
		waitFor(() -> text(id).equals(mService.getString(res)));
	}

	private void click(int id) {
		mLauncher.get().findViewById(id).performClick();
		// Idling the main looper runs the messages and dialogs the click posted, before the caller
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void syncOn() throws Exception {
		// The PIN is set before the click, then the test waits until the app reports sync as
		// active.
		app().mSettings.setWifiSyncPinCode("2468");
		click(R.id.wifisync_button);
		waitFor(() -> app().isWiFiSyncActivated());
	}

	@Test
	public void mainScreenFollowsTheServiceMessages() throws Exception {
		assertEquals(mService.getString(R.string.app_full_name), mLauncher.get().getTitle().toString());
		syncOn();
		// The Wi-Fi state line shows the address once sync is on, while the server line reads
		// "listening".
		waitFor(() -> text(R.id.wifi_state).equals("Connected: 127.0.0.1"));
		assertEquals(mService.getString(R.string.server_listening), text(R.id.agent_state));

		PhoneWifi.setState(WifiManager.WIFI_STATE_ENABLING);
		shows(R.id.wifi_state, R.string.wifi_starting);
		PhoneWifi.setState(WifiManager.WIFI_STATE_UNKNOWN);
		shows(R.id.wifi_state, R.string.wifi_error);
		PhoneWifi.setState(WifiManager.WIFI_STATE_DISABLING);
		shows(R.id.wifi_state, R.string.wifi_stopping);
		// While Wi-Fi is stopping, the sync button is disabled.
		assertFalse(mLauncher.get().findViewById(R.id.wifisync_button).isEnabled());

		// Server state messages can be sent straight to the view. The disconnect and shutdown
		// states each map to their own string.
		mService.sendUiMessage(MainView.EVT_UPDATE_SERVER_STATE, AgentServer.SERVER_DISCONNECT, 0, null);
		shows(R.id.agent_state, R.string.server_disconnected);
		mService.sendUiMessage(MainView.EVT_UPDATE_SERVER_STATE, AgentServer.SERVER_SHUTDOWN, 0, null);
		shows(R.id.agent_state, R.string.server_shutdown);
	}

	@Test
	public void aboutHelpAndExit() throws Exception {
		click(R.id.about_button);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mService.getString(R.string.app_full_name), ((TextView) about.findViewById(R.id.product_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.product_info)).getText().toString());
		about.dismiss();

		click(R.id.help_button);
		Intent help = shadowOf(mLauncher.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help opens a VIEW intent on an http link, not a screen of the app.
		assertTrue(help.getDataString().startsWith("http://"));

		// Sync on and off again, then exit: sync off, service stopped, screen closed.
		syncOn();
		click(R.id.wifisync_button);
		waitFor(() -> !app().isWiFiSyncActivated());
		click(R.id.settings_button);
		assertEquals("com.pelvador.AmAgent.view.SettingActivity", shadowOf(mLauncher.get()).getNextStartedActivity().getComponent().getClassName());
		// Exit turns sync off, stops the service and finishes the launcher. The checks below read
		// the state right after the click.
		click(R.id.exit_button);
		assertFalse(app().isWiFiSyncActivated());
		assertNull(ShadowServiceHost.getService(AgentService.class));
		assertTrue(mLauncher.get().isFinishing());
	}

	@Test
	public void oldAgentConflictDialog() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = AgentApp.OLD_HMAGENT_PKGNAME;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// An installed package with the old agent's name and its own icon. Because of it, every
		// new MainView opens the conflict dialog on setup.
		shadowOf(mService.getPackageManager()).installPackage(old);
		Drawable icon = new ColorDrawable();
		shadowOf(mService.getPackageManager()).setApplicationIcon(old.packageName, icon);

		// Positive should ask to uninstall the old package. Neutral starts no activity. Either way
		// the screen finishes and the service stays stopped.
		for (int choice : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			ActivityController<MainView> ctl = Robolectric.buildActivity(MainView.class).setup();
			AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
			assertSame(icon, ((ImageView) dlg.findViewById(R.id.icon)).getDrawable());
			assertEquals(mService.getString(R.string.dlg_agtconflict_info), ((TextView) dlg.findViewById(R.id.info)).getText().toString());
			dlg.getButton(choice).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(ctl.get()).getNextStartedActivity();
			if (choice == AlertDialog.BUTTON_POSITIVE) {
				assertEquals(Intent.ACTION_DELETE, next.getAction());
				assertEquals("package:" + AgentApp.OLD_HMAGENT_PKGNAME, next.getDataString());
			}
			else {
				assertNull(next);
			}
			assertTrue("finish " + choice, ctl.get().isFinishing());
			assertNull(ShadowServiceHost.getService(AgentService.class));
			// Destroying each controller keeps the next loop's MainView and its dialog apart from
			// this one.
			ctl.destroy();
		}
	}
}
