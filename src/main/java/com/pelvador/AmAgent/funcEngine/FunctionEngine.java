/*
 * Base for command handlers. The server gives itself through setServer, routes the codes from
 * getProcessableCommands here, and brackets their use with onRegistered and onUnregistered.
 * Subclasses read mServer in onRegistered, so setServer must run first.
 */
package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.AgentServer;
import com.pelvador.AmAgent.AgentService;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A group of commands that the AgentServer hands on to one engine.
 */
public abstract class FunctionEngine {
	
	protected AgentServer mServer;
	
	public FunctionEngine() {
	}
	
	public void setServer(AgentServer server) {
		mServer = server;
	}
	
	public abstract int[] getProcessableCommands();
	
	public void onRegistered() throws Exception {
	}
	
	public void onUnregistered() {
	}
	
	public abstract void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException;
	
	/**
	 * Both helpers go through mServer, so they throw NullPointerException if setServer has not
	 * run.
	 */
	public AgentService getService() {
		return mServer.getService();
	}
	
	public AgentApp getApplication() {
		return (AgentApp) mServer.getService().getApplication();
	}
}
