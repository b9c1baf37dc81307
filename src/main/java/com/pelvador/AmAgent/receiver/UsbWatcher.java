/*
 * Reacts to the mass-storage connect broadcast: holding the application object's lock, and unless
 * an older agent exists, it records the attached cable and starts AgentService when none is
 * running and auto-start is enabled.
 */
package com.pelvador.AmAgent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.AgentService;

public class UsbWatcher extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_UMS_CONNECTED)) {
			AgentApp app = (AgentApp)context.getApplicationContext();
			synchronized (app) {
				if (!app.isOldHmAgentExists()) {
					app.mIsUsbCableAttached = true;
					if (app.mService == null && app.mSettings.isUsbAutoStartEnabled()) {
						// Reuses the broadcast intent, so the service receives its action.
						intent.setClass(context, AgentService.class);
						context.startService(intent);
					}
				}
			}
		}
	}

}
