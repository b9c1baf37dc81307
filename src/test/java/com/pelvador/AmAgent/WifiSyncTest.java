/*
 * Tests Wi-Fi sync from end to end. This covers the launcher's sync switch and its PIN dialog, the
 * Wi-Fi and wake locks held while sync is on, PIN authentication on LAN sessions, the idle timeout
 * that turns sync off, and the UDP discovery reply. Every socket here is loopback, so sessions
 * drive the agent's private receive loop by reflection, passing the Wi-Fi LAN connection type
 * directly. Requests and replies are framed by hand in call and discover. The idle timeout is
 * reached by advancing the main looper's clock.
 */
package com.pelvador.AmAgent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelvador.AmAgent.funcEngine.HmDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiSyncTest extends AgentTestCase {

	private AgentApp app() {
		return (AgentApp) mService.getApplication();
	}

	private CheckBox syncSwitch() {
		return (CheckBox) mLauncher.get().findViewById(R.id.wifisync_button);
	}

	/**
	 * Counts the Wi-Fi locks held, as seen by the shadow WifiManager. The count is 1 while sync is
	 * on and 0 after.
	 */
	private int wifiLocks() {
		return shadowOf((WifiManager) mService.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
	}

	/** Clicks the switch and waits for the outcome (the switch is disabled meanwhile). */
	private void toggle(boolean on) throws Exception {
		syncSwitch().performClick();
		// Waits until the activated state matches and the switch is enabled again, which marks the
		// change as complete.
		waitFor(() -> app().isWiFiSyncActivated() == on && syncSwitch().isEnabled());
	}

	private void syncOn(String pin) throws Exception {
		// Storing the PIN first skips the PIN dialog that a generated PIN would open.
		app().mSettings.setWifiSyncPinCode(pin);
		toggle(true);
	}

	@Test
	public void syncSwitchAsksForAPinThenTakesAndGivesBackTheLocks() throws Exception {
		// The generated PIN is not the user's: switching on opens the PIN dialog instead.
		syncSwitch().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the switch nor sync turns on until the dialog is confirmed.
		assertFalse(syncSwitch().isChecked());
		assertFalse(app().isWiFiSyncActivated());
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText pin = (EditText) dlg.findViewById(R.id.pincode_edit);
		pin.setText("");
		assertFalse(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertEquals(mService.getString(R.string.err_no_pin_code), pin.getError().toString());
		pin.setText("2468");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app().isWiFiSyncActivated() && syncSwitch().isEnabled());
		assertTrue(syncSwitch().isChecked());
		assertTrue(app().mSettings.hasUserWifiSyncPinCode());
		// Sync holds one Wi-Fi lock and the latest wake lock.
		assertEquals(1, wifiLocks());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Each switch-off gives the locks back.
		toggle(false);
		toggle(true);
		// After switching off and on again the count is still 1, so locks do not build up across
		// sessions.
		assertEquals(1, wifiLocks());
		toggle(false);
		assertEquals(0, wifiLocks());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static byte[] md5(String s) {
		return AgentCrypto.calcDigest(s.getBytes(), "MD5");
	}

	/** Sends one request: the reply's status, or -1 once the agent has closed the connection. */
	private static int call(Socket pc, int cmd, byte[] payload) {
		try {
			DataOutputStream out = new DataOutputStream(pc.getOutputStream());
			// Request header: a fixed 0x7749 short, the command, a zero short, and the payload
			// length as an int, all big-endian as DataOutputStream writes them.
			out.writeShort(0x7749);
			out.writeShort(cmd);
			out.writeShort(0);
			out.writeInt(payload.length);
			out.write(payload);
			DataInputStream in = new DataInputStream(pc.getInputStream());
			in.readShort();
			// The reply echoes the command with bit 0x8000 set. The status is the next byte,
			// followed by one more byte and a length-prefixed body that is skipped.
			assertEquals(cmd | 0x8000, in.readUnsignedShort());
			int status = in.readUnsignedByte();
			in.readUnsignedByte();
			in.skipBytes(in.readInt());
			return status;
		}
		catch (IOException e) {
			// Any failed read or write is taken to mean the agent closed the connection. An agent
			// that stays silent past the 5 s timeout also gives -1.
			return -1;
		}
	}

	/**
	 * A session of the agent's own receive loop on a Wi-Fi LAN connection (131076). Every local
	 * address a connection on this host can have is loopback (127.0.0.0/8), which
	 * AgentServer.waitForConnection types as USB (65537) before AgentApp.lookupAddress is asked,
	 * so the accepted connection is handed to the loop with the type that lookup gives the Wi-Fi
	 * LAN address.
	 */
	private Socket wifiSession() throws Exception {
		AgentServer srv = new AgentServer(0, mService);
		srv.registerEngine(new HmDevice(srv));
		// The listening socket and the accepted connection are private fields, so they are read
		// and set by reflection.
		ServerSocket ss = ReflectionHelpers.getField(srv, "mServer");
		Socket pc = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
		// The 5 s read timeout keeps a silent agent from hanging the test.
		pc.setSoTimeout(5000);
		ReflectionHelpers.setField(srv, "mConnection", ss.accept());
		Method loop = AgentServer.class.getDeclaredMethod("receiveProcessLoop", NetPacket.class, int.class);
		loop.setAccessible(true);
		new Thread(() -> {
			try {
				// Runs the loop with the Wi-Fi LAN type 131076, which makes it require PIN
				// authentication.
				loop.invoke(srv, new NetPacket(), 131076);
			}
			catch (Exception e) {
			}
			// Engines are unregistered however the loop ends. Exceptions from the loop ending are
			// ignored.
			srv.unregisterEngines();
		}).start();
		return pc;
	}

	@Test
	public void wifiConnectionNeedsThePinAndIdleTimeoutEndsSync() throws Exception {
		// Type 131076 is reachable only while sync is on. The other types tried here, 131077 and
		// 0x30000, stay unreachable.
		assertFalse(app().isReachableConnectionType(131076));
		syncOn("2468");
		assertTrue(app().isReachableConnectionType(131076));
		assertFalse(app().isReachableConnectionType(131077));
		assertFalse(app().isReachableConnectionType(0x30000));
		try (Socket pc = wifiSession()) {
			// Without authentication, any command closes the connection.
			assertEquals(-1, call(pc, 0, new byte[0]));
		}
		try (Socket pc = wifiSession()) {
			// Command 6 carries the MD5 of the PIN. A wrong PIN answers 13, and the agent then
			// closes the connection.
			assertEquals(13, call(pc, 6, md5("1357")));
			assertEquals(-1, call(pc, 0, new byte[0]));
		}
		try (Socket pc = wifiSession()) {
			// With the right PIN, the commands that follow answer 0.
			assertEquals(0, call(pc, 6, md5("2468")));
			assertEquals(0, call(pc, 0, new byte[0]));
			assertEquals(0, call(pc, 1, new byte[0]));
		}

		// The timeout is 3 min, or 180 s. At 179 s sync is still on, and at 180 s it switches off
		// and gives the locks back.
		app().mSettings.setWifiIdleTimeout(3 * 60 * 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
		assertTrue(app().isWiFiSyncActivated());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> !app().isWiFiSyncActivated() && !syncSwitch().isChecked());
		assertEquals(0, wifiLocks());
		assertFalse(app().isReachableConnectionType(131076));
		try (Socket pc = wifiSession()) {
			// With sync off, even the right PIN is refused.
			assertEquals(-1, call(pc, 6, md5("2468")));
		}
	}

	@Test
	public void syncOffCancelsItsIdleTimeout() throws Exception {
		syncOn("2468");
		toggle(false);
		stopAgent();
		startAgent();
		// 10 + 6 = 16 minutes pass after the first session began, which is past its 15-minute
		// timeout. Only 6 minutes pass in the second session, so sync stays on only if the first
		// timeout was cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		toggle(true);
		// The first session's timeout, had it stayed, would come 15 minutes after it began.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertTrue(app().isWiFiSyncActivated());
		assertEquals(1, wifiLocks());
	}

	/** A PC's discovery request: the decrypted reply body, or null when none comes. */
	private static byte[] discover(DatagramSocket pc, String pin, int corrupt) throws Exception {
		NetDiscPacket req = new NetDiscPacket(NetDiscPacket.CMD_DISC_AGENT, 16);
		// The 16-byte data is the MD5 of the PIN wrapped in fixed text on both sides.
		req.mData.put(md5("[MOBILE ACTION]-" + pin + "-[ANDROID MANAGER]"));
		ByteBuffer out = ByteBuffer.allocate(64);
		req.encode(out);
		// Flips the top bit of one buffer byte. Index 63 is used where the request must stay
		// valid, and 27, 0 and 6 break the checksum, the preamble and the length.
		out.array()[corrupt] ^= 0x80;
		// Discovery requests go to port 7720 on loopback.
		pc.send(new DatagramPacket(out.array(), out.position(), InetAddress.getLoopbackAddress(), 7720));
		DatagramPacket reply = new DatagramPacket(new byte[512], 512);
		try {
			pc.receive(reply);
		}
		catch (SocketTimeoutException e) {
			// No reply within the socket timeout means the agent ignored the request.
			return null;
		}
		NetDiscPacket pkt = NetDiscPacket.decodeFrom(ByteBuffer.wrap(reply.getData(), 0, reply.getLength()));
		assertEquals(NetDiscPacket.CMD_DISC_AGENT | 0x8000, pkt.mCommand);
		Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// The reply data is decrypted with DES-CBC and PKCS5 padding, using a key built from an
		// MD5 digest.
		des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(AgentCrypto.calcDigest(new byte[16], "MD5"))), new IvParameterSpec(new byte[8]));
		return des.doFinal(Arrays.copyOfRange(pkt.mData.array(), pkt.mData.position(), pkt.mData.limit()));
	}

	private static byte[] discoveredAddress(DatagramSocket pc) throws Exception {
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(discover(pc, "2468", 63)));
		byte[] addr = new byte[4];
		// The body starts with the 4-byte IPv4 address, followed by the device brand as a str16
		// string.
		body.readFully(addr);
		assertEquals(android.os.Build.BRAND, AgentClient.readStr16(body));
		return addr;
	}

	@Test
	public void discoveryAnswersTheRightPinWithTheEncryptedAddress() throws Exception {
		try (DatagramSocket pc = new DatagramSocket()) {
			pc.setSoTimeout(700);
			app().mSettings.setWifiSyncPinCode("2468");
			// With sync off there is no reply, even for the right PIN.
			assertNull(discover(pc, "2468", 63));	// sync off: no address to give
			syncOn("2468");
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, discoveredAddress(pc));

			assertNull(discover(pc, "1357", 63));
			assertNull(discover(pc, "2468", 27));	// bad checksum
			assertNull(discover(pc, "2468", 0));	// bad preamble
			assertNull(discover(pc, "2468", 6));	// negative length

			// Wi-Fi reconnects with another address, which discovery then gives.
			WifiManager wifi = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
			// The new Wi-Fi address is picked up only after the network-state broadcast has been
			// handled.
			shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.2"));
			mService.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
			shadowOf(Looper.getMainLooper()).idle();
			assertArrayEquals(new byte[] { 127, 0, 0, 2 }, discoveredAddress(pc));
			// With the stored PIN cleared directly in preferences, even an empty PIN gets no
			// reply.
			app().mSettings.mPrefSet.edit().putString(PrefSettings.KEY_WIFISYNC_PIN, "").commit();
			assertNull(discover(pc, "", 63));
		}
	}
}
