/*
 * End-to-end tests of the application commands through AgentClient: 501 lists installed packages,
 * 502 returns one package's sizes and 503 returns the totals. Size replies depend on callbacks
 * delivered on the main looper. Those calls therefore run on another thread through callIdling
 * while the test thread idles the looper; the other calls use a plain call.
 */
package com.pelvador.AmAgent;

import android.content.pm.PackageInfo;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApplicationTest extends AgentTestCase {

	/** Calls the agent while this thread keeps the main looper idling, where the size callbacks arrive. */
	private AgentClient.Reply callIdling(AgentClient pc, int command, byte[] payload) throws Exception {
		// The FutureTask carries either the reply or the exception, and get rethrows an exception
		// wrapped in an ExecutionException.
		FutureTask<AgentClient.Reply> call = new FutureTask<>(() -> pc.call(command, payload));
		new Thread(call).start();
		// The wait is bounded by waitFor's 30-second limit.
		waitFor(call::isDone);
		return call.get();
	}

	private static long[] readSizes(DataInputStream in, String pkgName) throws Exception {
		assertEquals(pkgName, AgentClient.readStr16(in));
		// The package name is followed by six longs.
		long[] sizes = new long[6];
		for (int i = 0; i < 6; i++)
			sizes[i] = in.readLong();
		return sizes;
	}

	@Test
	public void listsTheInstalledAppsWithTheAgent() throws Exception {
		PackageInfo agent = mService.getPackageManager().getPackageInfo(mService.getPackageName(), 0);
		try (AgentClient pc = new AgentClient()) {
			AgentClient.Reply r = pc.call(501);
			assertEquals(0, r.status);
			DataInputStream in = r.in();
			boolean bFound = false;
			// The reply is a u32 count, then for each package: name, label, version name, version
			// code (int) and flags (u16).
			for (int n = in.readInt(); n > 0; n--) {
				String name = AgentClient.readStr16(in);
				String label = AgentClient.readStr16(in);
				String verName = AgentClient.readStr16(in);
				int verCode = in.readInt();
				int flags = in.readUnsignedShort();
				if (name.equals(agent.packageName)) {
					bFound = true;
					assertEquals(agent.applicationInfo.loadLabel(mService.getPackageManager()).toString(), label);
					assertEquals(agent.versionName, verName);
					assertEquals(agent.versionCode, verCode);
					// The agent's own package is expected to report flags 0.
					assertEquals(0, flags);
				}
			}
			// No bytes may follow the last entry.
			assertEquals(0, in.available());
			assertTrue(bFound);
		}
	}

	@Test
	public void answersOnePackagesSizesAndTheTotal() throws Exception {
		String pkgName = mService.getPackageName();
		try (AgentClient pc = new AgentClient()) {
			AgentClient.Reply r = callIdling(pc, 502, new AgentClient.Payload().str16(pkgName).bytes());
			assertEquals(0, r.status);
			long[] one = readSizes(r.in(), pkgName);
			// Measured from the package's files: the code size is its APK's
			assertEquals(new File(mService.getApplicationInfo().sourceDir).length(), one[0]);
			assertTrue(one[0] > 0);
			r = callIdling(pc, 503, null);
			assertEquals(0, r.status);
			long[] all = readSizes(r.in(), "[ALL PACKAGES]");
			// Each total must be at least the matching size of this one package.
			for (int i = 0; i < 6; i++)
				assertTrue(all[i] >= one[i]);
		}
	}

	@Test
	public void unknownPackageAnswersNotFound() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// An unknown package gives status 7. A 1-byte payload is too short for the u16 string
			// length and gives status 2. The final 501 call still returns 0, showing the
			// connection stays usable after errors.
			assertEquals(7, callIdling(pc, 502, new AgentClient.Payload().str16("no.such.package").bytes()).status);
			assertEquals(2, pc.call(502, new byte[] { 0 }).status);
			assertEquals(0, pc.call(501).status);
		}
	}
}
