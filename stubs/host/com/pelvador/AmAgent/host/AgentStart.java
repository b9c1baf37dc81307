/*
 * The start: runs the agent under Robolectric as the phone would. It sets up the stand-in phone,
 * launches MainView as the launcher does (MainView starts and binds AgentService), keeps running
 * the main looper with the phone's clock moving as real time passes, and leaves the agent serving
 * TCP 7749 and UDP 7720 for the number of seconds given in -Dagent.seconds (default 60). With
 * -Dagent.pin=NNNN the user sets that Wi-Fi sync PIN and turns Wi-Fi sync on once the agent
 * listens, so that a PC client on this machine can discover the agent at the stand-in phone's
 * Wi-Fi LAN address, -Dagent.address (127.0.0.1 when not given).
 */
package com.pelvador.AmAgent.host;

import android.content.Intent;
import android.os.Looper;

import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.AgentServer;
import com.pelvador.AmAgent.AgentService;
import com.pelvador.AmAgent.R;
import com.pelvador.AmAgent.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentStart {

	@Test
	public void run() throws Exception {
		final long endTime = System.currentTimeMillis() + 1000L * Integer.getInteger("agent.seconds", 60);
		PhoneHost.setUp();
		ActivityController<MainView> launcher = Robolectric.buildActivity(MainView.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AgentService svc = ShadowServiceHost.getService(AgentService.class);
		boolean bListening = false;
		long lastTime = System.currentTimeMillis();
		while (System.currentTimeMillis() < endTime) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTime));
			lastTime = now;
			if (!bListening && svc != null && svc.getServerState() == AgentServer.SERVER_LISTENING) {
				System.out.println("AmAgent listening on " + PhoneWifi.ADDRESS + ":7749 (TCP) and 7720 (UDP)");
				bListening = true;
				PhoneHost.reportSignal();
				if (System.getProperty("agent.pin") != null) {
					((AgentApp) launcher.get().getApplication()).mSettings.setWifiSyncPinCode(System.getProperty("agent.pin"));
					launcher.get().findViewById(R.id.wifisync_button).performClick();
				}
			}
			Thread.sleep(20);
		}
		launcher.pause().stop().destroy();
		ShadowServiceHost.stopAll();
	}
}
