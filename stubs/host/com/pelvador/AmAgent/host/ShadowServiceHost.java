/*
 * Stand-in for the phone's activity manager part that runs this app's services under Robolectric.
 * Robolectric only records startService/bindService; as the system would, this shadow creates
 * and starts a service of this package on startService, hands its binder to later binds, and
 * destroys it on stopService.
 */
package com.pelvador.AmAgent.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

	private static final Map<ComponentName, ServiceController<? extends Service>> sRunning = new HashMap<>();
	private static int sStartId;

	/** The running instance of a service class of this app, or null. */
	public static <T extends Service> T getService(Class<T> cls) {
		ServiceController<? extends Service> ctl = sRunning.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		return ctl == null ? null : cls.cast(ctl.get());
	}

	/** Destroys every running service, as the end of the process would. */
	public static void stopAll() {
		for (ServiceController<? extends Service> ctl : sRunning.values().toArray(new ServiceController<?>[0])) {
			ctl.destroy();
		}
		sRunning.clear();
	}

	/**
	 * Only startService creates a service here, so a bind to a service that was never started
	 * finds no binder. On the platform, bindService with BIND_AUTO_CREATE creates the service
	 * itself.
	 */
	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		ComponentName component = intent.getComponent();
		if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			ServiceController<? extends Service> ctl = sRunning.get(component);
			if (ctl == null) {
				try {
					Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
					ctl = Robolectric.buildService(cls, intent).create();
				}
				catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				sRunning.put(component, ctl);
				IBinder binder = ctl.get().onBind(intent);
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, binder);
			}
			// One counter numbers the starts of all services here. The platform numbers each
			// service's start ids on their own, beginning at 1.
			ctl.withIntent(intent).startCommand(0, ++sStartId);
		}
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		// The service is destroyed here even while clients are still bound. The platform keeps a
		// bound service running until its last client unbinds.
		ServiceController<? extends Service> ctl = intent.getComponent() == null ? null : sRunning.remove(intent.getComponent());
		if (ctl != null) {
			ctl.destroy();
		}
		return stopped;
	}
}
