/*
 * Runs the app with no activity and only broadcasts for USB mass-storage attach and detach, then
 * checks when AgentService starts and stops. ShadowServiceHost tracks the started services, and
 * stopAll after each test tears them down so that the next test can bind the server ports again.
 * The first test walks through the auto-start setting, ADB reachability, a detach while a client
 * is connected, and an installed old agent. The second checks that a port already in use leaves
 * the service up with no server, and raises no uncaught exception.
 */
package com.pelvador.AmAgent;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.pelvador.AmAgent.host.PhoneHost;
import com.pelvador.AmAgent.host.ShadowServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone without the agent's screen: the USB cable comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class UsbStartTest {

	@After
	public void stopAgent() {
		// Stops any service still running so that its server sockets are released.
		ShadowServiceHost.stopAll();
	}

	private static void usb(AgentApp app, String action) {
		// Idles the main looper after sending, so the app's receiver has handled the intent before
		// the asserts.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void usbCableStartsTheAgentAndDetachStopsIt() throws Exception {
		PhoneHost.setUp();
		AgentApp app = (AgentApp) RuntimeEnvironment.getApplication();
		app.mSettings.setEnableUsbAutoStart(false);
		// With auto-start off, the cable is recorded as attached but no service starts.
		usb(app, Intent.ACTION_UMS_CONNECTED);
		assertTrue(app.mIsUsbCableAttached);
		assertNull(ShadowServiceHost.getService(AgentService.class));

		app.mSettings.setEnableUsbAutoStart(true);
		usb(app, Intent.ACTION_UMS_CONNECTED);
		AgentService svc = ShadowServiceHost.getService(AgentService.class);
		assertNotNull(svc);
		assertTrue(app.isProcessStartedByUsb());
		// The server starts listening asynchronously, so the test polls for it.
		AgentTestCase.waitFor(() -> svc.getServerState() == AgentServer.SERVER_LISTENING);
		// USB connections (65537) count as reachable only once ADB is enabled in Settings.Secure.
		assertFalse(app.isReachableConnectionType(65537));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		assertTrue(app.isReachableConnectionType(65537));

		// Detached while a PC is connected: the agent stays until detached without a client.
		try (AgentClient pc = new AgentClient()) {
			assertEquals(0, pc.call(0).status);
			// A client on this host connects over loopback, which is typed as USB.
			assertEquals(65537, svc.getConnectedType());
			// Detaching while a client is connected clears the attached flag but keeps the
			// service.
			usb(app, Intent.ACTION_UMS_DISCONNECTED);
			assertFalse(app.mIsUsbCableAttached);
			assertNotNull(ShadowServiceHost.getService(AgentService.class));
		}
		// Once the client has closed, the connected type drops to 0, and a second detach stops the
		// service and clears app.mService.
		AgentTestCase.waitFor(() -> svc.getConnectedType() == 0);
		usb(app, Intent.ACTION_UMS_DISCONNECTED);
		assertNull(ShadowServiceHost.getService(AgentService.class));
		assertNull(app.mService);
		// the ports are free again before the next test binds them
		AgentTestCase.waitFor(() -> svc.getServerState() == AgentServer.SERVER_SHUTDOWN);

		// With the old agent installed, the cable is left to it.
		PackageInfo old = new PackageInfo();
		// With a package named OLD_HMAGENT_PKGNAME installed, the app ignores the attach and the
		// flag stays false.
		old.packageName = AgentApp.OLD_HMAGENT_PKGNAME;
		shadowOf(app.getPackageManager()).installPackage(old);
		usb(app, Intent.ACTION_UMS_CONNECTED);
		assertFalse(app.mIsUsbCableAttached);
		assertNull(ShadowServiceHost.getService(AgentService.class));
	}

	@Test
	public void aTakenPortLeavesTheServiceRunningWithNoServer() throws Exception {
		PhoneHost.setUp();
		AgentApp app = (AgentApp) RuntimeEnvironment.getApplication();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping any thread are collected here. The previous handler is put back in
		// the finally block.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Holds port 7749, which the agent's server binds. With that port taken, the server state
		// stays -1 while the service keeps running.
		try (ServerSocket taken = new ServerSocket(7749)) {
			app.mSettings.setEnableUsbAutoStart(true);
			usb(app, Intent.ACTION_UMS_CONNECTED);
			AgentService svc = ShadowServiceHost.getService(AgentService.class);
			assertEquals(-1, svc.getServerState());
			// Stopping waits for the worker, which has then set the service up or failed.
			ShadowServiceHost.stopAll();
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// The failed bind must not have crashed any thread.
		assertEquals(List.of(), crashes);
	}
}
