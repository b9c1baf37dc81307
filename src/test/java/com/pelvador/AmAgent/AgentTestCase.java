/*
 * Base class for Robolectric tests that talk to a running agent. startAgent sets up PhoneHost,
 * launches MainView, gets the AgentService from ShadowServiceHost and waits until the server is
 * listening. stopAgent tears down in reverse order and waits for shutdown, so the next test can
 * bind the same ports. waitFor keeps the main looper running while it waits, because the service's
 * callbacks run there.
 */
package com.pelvador.AmAgent;

import android.os.Looper;

import com.pelvador.AmAgent.host.PhoneHost;
import com.pelvador.AmAgent.host.ShadowServiceHost;
import com.pelvador.AmAgent.view.MainView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the agent as the start command does (stand-in phone, MainView launched, AgentService
 * started and bound by it) and stops it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestCase {

	protected ActivityController<MainView> mLauncher;
	protected AgentService mService;

	@Before
	public void startAgent() throws Exception {
		PhoneHost.setUp();
		mLauncher = Robolectric.buildActivity(MainView.class).setup();
		mService = ShadowServiceHost.getService(AgentService.class);
		// Waiting here means tests only connect once the server socket is listening.
		waitFor(() -> mService.getServerState() == AgentServer.SERVER_LISTENING);
	}

	@After
	public void stopAgent() throws Exception {
		// The activity goes through pause, stop and destroy in lifecycle order before the services
		// are stopped.
		mLauncher.pause().stop().destroy();
		ShadowServiceHost.stopAll();
		// The service waits 3 s for its worker; the discovery and server threads may take longer
		// to free the ports, which the next test binds again.
		waitFor(() -> mService.getServerState() == AgentServer.SERVER_SHUTDOWN);
	}

	/** Idles the main looper until the condition holds, at most 30 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Asserting inside the loop makes the test fail after 30 seconds instead of spinning
			// forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs whatever the agent posted to the main thread; the short sleep gives
			// other threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One final idle runs work posted just before the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
