/*
 * Builds the agent server with its fixed set of function engines, and hands out the shared
 * AgentExposer configured for a port, context and address provider.
 */
package com.pelvador.AmAgent;

import android.content.Context;

import com.pelvador.AmAgent.funcEngine.HmApplication;
import com.pelvador.AmAgent.funcEngine.HmBookmarks;
import com.pelvador.AmAgent.funcEngine.HmCalendar;
import com.pelvador.AmAgent.funcEngine.HmContacts;
import com.pelvador.AmAgent.funcEngine.HmDevice;
import com.pelvador.AmAgent.funcEngine.HmFileAccess;
import com.pelvador.AmAgent.funcEngine.HmMediaAccess;
import com.pelvador.AmAgent.funcEngine.HmSmsMessenger;
import com.pelvador.AmAgent.utils.Log;

public class AgentServerFactory {
	
	/**
	 * Returns null when any step fails, for example when the port cannot be bound. The thread is a
	 * daemon so it never keeps the process alive, and only HmDevice is given the server at
	 * construction.
	 */
	public static final AgentServer CreateServer(int port, AgentService svc) {
		AgentServer server;
		try {
			server = new AgentServer(port, svc);
			server.setDaemon(true);
			
			server.registerEngine(new HmDevice(server));
			server.registerEngine(new HmContacts());
			server.registerEngine(new HmCalendar());
			server.registerEngine(new HmSmsMessenger());
			server.registerEngine(new HmFileAccess());
			server.registerEngine(new HmApplication());
			server.registerEngine(new HmMediaAccess());
			server.registerEngine(new HmBookmarks());
		}
		catch ( Exception e ) {
			Log.e("AgentServerFactory", "Cannot create the server", e);
			server = null;
		}
		return server;
	}
	
	public static final AgentExposer CreateExposer(int port,
												   Context context,
												   IAddressProvider provider) {		
		// Each call reconfigures and returns the same singleton rather than creating a new
		// exposer.
		final AgentExposer newExposer = AgentExposer.getInstance();
		newExposer.setParameters(port, context, provider);
		
		return newExposer;
	}
}
