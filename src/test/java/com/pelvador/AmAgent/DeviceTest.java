/*
 * Tests device information, battery and signal replies, and the server's behaviour at the
 * connection level. Most tests speak to the agent through AgentClient. One uses a raw socket to
 * drop a connection abruptly. The last one watches the launcher's state text follow server events.
 */
package com.pelvador.AmAgent;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pelvador.AmAgent.funcEngine.HmDevice;
import com.pelvador.AmAgent.host.PhoneHost;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AgentTestCase {

	private String agentStateText() {
		return ((TextView) mLauncher.get().findViewById(R.id.agent_state)).getText().toString();
	}

	@Test
	public void deviceInfoAnswersBrandModelAndOsVersion() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			AgentClient.Reply r = pc.call(0);
			// A reply's command is the request command with bit 0x8000 set, so request 0 answers
			// 0x8000.
			assertEquals(0x8000, r.command);
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			assertEquals(Build.BRAND, AgentClient.readStr16(in));
			// The second string is not checked here. Reading it keeps the stream aligned for model
			// and release.
			AgentClient.readStr16(in);
			assertEquals(Build.MODEL, AgentClient.readStr16(in));
			assertEquals(Build.VERSION.RELEASE, AgentClient.readStr16(in));

			r = pc.call(7);
			assertEquals(0, r.status);
			in = r.in();
			// Command 7 answers two shorts before the brand string, expected to be 13 and 0x0100.
			assertEquals(13, in.readShort());
			assertEquals(0x0100, in.readShort());
			assertEquals(Build.BRAND, AgentClient.readStr16(in));
		}
	}

	@Test
	public void deviceInfoGoesWithoutTheIdWhenPhoneStateIsDenied() throws Exception {
		shadowOf((TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// HmDevice caches its info in the static sDevInfo. Clearing it forces a rebuild without
		// the permission, and clearing it again afterwards keeps the ID-less copy from other
		// tests.
		ReflectionHelpers.setStaticField(HmDevice.class, "sDevInfo", null);
		try (AgentClient pc = new AgentClient()) {
			AgentClient.Reply r = pc.call(0);
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			assertEquals(Build.BRAND, AgentClient.readStr16(in));
			for (int i = 0; i < 3; i++)
				AgentClient.readStr16(in);
			// The fifth string comes back empty when phone state cannot be read.
			assertEquals("", AgentClient.readStr16(in));
		}
		ReflectionHelpers.setStaticField(HmDevice.class, "sDevInfo", null);
	}

	@Test
	public void batteryAndSignalComeFromThePhone() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			AgentClient.Reply r = pc.call(1);
			assertEquals(0, r.status);
			assertArrayEquals(new byte[] { 85, 1, 2 }, r.data);	// 170 of 200, charging, USB
			assertArrayEquals(new byte[] { -1 }, pc.call(2).data);	// no signal reported yet
			PhoneHost.reportSignal();
			// The expected byte equals 2 × 20 − 113.
			assertArrayEquals(new byte[] { -73 }, pc.call(2).data);	// ASU 20
		}
	}

	@Test
	public void unknownCommandAnswersUnsupportedAndKeepsTheConnection() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// The next request follows at once, before the reply is read.
			pc.send(0x1234, new byte[] { 1, 2, 3 });
			pc.send(0, null);
			AgentClient.Reply r = pc.receive();
			assertEquals(0x1234 | 0x8000, r.command);
			assertEquals(3, r.status);
			r = pc.receive();
			assertEquals(0x8000, r.command);
			assertEquals(0, r.status);
		}
	}

	@Test
	public void aConnectionResetFreesTheServerForTheNextClient() throws Exception {
		try (Socket pc = new Socket("127.0.0.1", 7749)) {
			// Only four bytes are written, and SO_LINGER with a zero timeout makes close() reset
			// the connection instead of ending it normally.
			pc.getOutputStream().write(new byte[] { 0x77, 0x49, 0, 0 });
			pc.setSoLinger(true, 0);
		}
		// A new client must be served at once, so the reset connection must have been given up.
		try (AgentClient pc = new AgentClient()) {
			assertEquals(0, pc.call(0).status);
		}
	}

	@Test
	public void mainViewFollowsTheServerState() throws Exception {
		// Listening with Wi-Fi sync off: the single-connection screen asks to turn sync on.
		waitFor(() -> agentStateText().equals(mService.getString(R.string.press_tostart_wifi)));
		try (AgentClient pc = new AgentClient()) {
			assertEquals(0, pc.call(0).status);
			waitFor(() -> agentStateText().startsWith(mService.getString(R.string.server_connected)));
		}
		waitFor(() -> !agentStateText().startsWith(mService.getString(R.string.server_connected)));
	}
}
