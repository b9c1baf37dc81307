/*
 * Runs a single-session TCP command server on its own thread. run() repeatedly accepts one
 * connection, classifies it by its local address and rejects unsupported or disabled types.
 * Accepted connections are handed to receiveProcessLoop, which reads packets until the session
 * ends. Each packet's command is dispatched through mEngineMap to the FunctionEngine registered
 * for it, and unknown commands get an error reply. State changes go to AgentService as
 * EVT_SERVER_STATE_CHANGED messages, and Wi-Fi sessions must first pass an auth command whose
 * outcome arrives through onAuthResult. The factory registers engines before startServer, and
 * stopServer interrupts and joins the thread before unregistering them.
 */
package com.pelvador.AmAgent;

import android.database.SQLException;
import android.util.SparseArray;

import com.pelvador.AmAgent.funcEngine.FunctionEngine;
import com.pelvador.AmAgent.funcEngine.HmDevice;
import com.pelvador.AmAgent.utils.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AgentServer extends Thread implements HmDevice.OnAuthObserver {
	private static final String DBTAG = "AgentServer";
	
	public static final int SERVER_INIT = 0;
	public static final int SERVER_LISTENING = 1;
	public static final int SERVER_CONNECTED = 2;
	public static final int SERVER_DISCONNECT = 3;
	public static final int SERVER_SHUTDOWN = 4;
			
	private static final int DefXferBufferSize = 32*1024;
	
    private ServerSocket mServer;
	private Socket mConnection;
	private AgentService mSvc;
	/**
	 * Starts at SERVER_SHUTDOWN so that the first setServerState(SERVER_INIT) in run() counts as a
	 * change and is reported.
	 */
	private int mState = SERVER_SHUTDOWN;
	private int mConnectedType;
	private boolean mIsWiFiConnType;
	private boolean mIsAuthNeed;
	private boolean mIsAuthPass;
	
	/** 
	 * mEngineMap <Key=Command, Value=FunctionEngine>
	 */
	private SparseArray<FunctionEngine> mEngineMap = new SparseArray<FunctionEngine>(70);
	private ArrayList<FunctionEngine> mRegEngines = new ArrayList<FunctionEngine>(5);
	
	public ByteBuffer mReplyBuffer = ByteBuffer.allocate( 655360 );
	
	AgentServer(int nDataPort, AgentService svc) throws IOException {
    	super("AgentServer");

		mServer = new ServerSocket(nDataPort);
		// The 1 s accept timeout makes accept() throw SocketTimeoutException regularly, so run()
		// gets back to its isInterrupted() check even when no client connects.
		mServer.setSoTimeout(1000);
		mSvc = svc;
		setUncaughtExceptionHandler(svc);
    }

	public AgentService getService() {
		return mSvc;
	}
	
	/**
	 * An engine already registered is ignored. Otherwise each of its commands is mapped to it, and
	 * a later engine listing the same command replaces the earlier mapping. If the map updates or
	 * onRegistered throw, the engine is dropped from the list and its command entries are removed
	 * again.
	 */
	public void registerEngine(FunctionEngine engine) {
		if ( !mRegEngines.contains(engine) ) {
			engine.setServer(this);
			mRegEngines.add(engine);
			
			int[] commands = engine.getProcessableCommands();
			try {
				if ( commands != null ) {
					for ( int cmd : commands ) {
						mEngineMap.put(cmd, engine);
					}
				}
				engine.onRegistered();
			}
			catch ( Exception e ) {
				// unregister the engine if error!
				Log.e(DBTAG, "Cannot register func engine", e);
				mRegEngines.remove(engine);
				
				if ( commands != null ) {
					for ( int cmd : commands) {
						mEngineMap.remove(cmd);
					}
				}
			}
		}
	}
	
	/**
	 * Calls onUnregistered on each engine and detaches it from this server, then empties both the
	 * list and the command map, so any later packet would get the unknown-command reply.
	 */
	public void unregisterEngines() {
		for ( FunctionEngine engine : mRegEngines ) {
			engine.onUnregistered();
			engine.setServer(null);
		}
		mEngineMap.clear();
		mRegEngines.clear();
	}
	
	public void startServer() {
		start();
	}
	
	/**
	 * While listening, interrupt() is noticed by run() within one accept timeout; in a session it
	 * is noticed after the current command returns. join() then waits for run() to close the
	 * listening socket before the engines are unregistered.
	 */
	public void stopServer() {
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
		}
		
		unregisterEngines();
	}
	
	/**
	 * Called from the service's worker thread while this thread may be blocked reading; shutting
	 * down both directions makes that pending read see end of stream without closing the socket
	 * from another thread.
	 */
	public void breakConnection() {
		if ( mConnection != null
				&& mConnection.isConnected() ) {
			try
			{
				Log.v(DBTAG, "breakConnection()");
				mConnection.shutdownInput();
				mConnection.shutdownOutput();
			}
			catch (IOException e) {
			}
		}
	}
	
	public final int getServerState() {
		return mState;
	}
	
	public final int getConnectedType() {
		return mConnectedType;
	}
	
	/**
	 * connType is always stored, but the Wi-Fi flag is true only in SERVER_CONNECTED, and the
	 * service is messaged only on a real change. Every caller but receiveProcessLoop passes 0, so
	 * getConnectedType() is 0 whenever no session is active.
	 */
	private void setServerState(int state, int connType) {
		mConnectedType = connType;
		mIsWiFiConnType = (state == SERVER_CONNECTED ? Agent.isWiFiConnectionType(connType)
						  : false);

		if ( mState != state ) {
			Log.v(DBTAG, "Server state=" + state
							+ ", Connected type=" + connType);
			mState = state;
			mSvc.sendSvcMessage(AgentService.EVT_SERVER_STATE_CHANGED, state, connType, null);
		}
	}
	
	@Override
	public boolean isAuthRequired() {
		return mIsAuthNeed;
	}
	
	@Override
	public void onAuthResult(boolean pass) {
		mIsAuthPass = pass;
	}
	
	private final boolean isWifiSyncEnabled() {
		AgentApp app = (AgentApp)(mSvc.getApplication());
		return app.isWiFiSyncActivated();
	}
	
	@Override
	public void run() {
		NetPacket packet = new NetPacket();
		
    	try {
    		setServerState(SERVER_INIT, 0);
    		// One connection is handled at a time; a second client waits in the backlog until the
    		// current session ends.
    		while ( !isInterrupted() ) {
    			try {
	    			// When no client arrives within 1 s this throws SocketTimeoutException, which
	    			// is caught silently so the loop rechecks for interruption.
	    			int nConnType = waitForConnection();
	    			if ( isConnectionAcceptable(nConnType) ) {
	    				if ( Agent.isWiFiConnectionType(nConnType) ) {
		    				mSvc.sendSvcMessage(AgentService.EVT_RESET_DISCLOSER_TIMER);
		    			}
	    				receiveProcessLoop(packet, nConnType);
	    			}
	    			else {
	    				mConnection.close();
	    			}
    			}
   			    catch (SocketTimeoutException e) {
				}
   			    catch (IOException e) {
   			    	Log.e(DBTAG, "I/O something wrong", e);
   			    	if ( mConnection != null ) {
   			    		mConnection.close();
   			    		setServerState(SERVER_DISCONNECT, 0);
   			    	}
    			}
   			    catch (SQLException e) {
   			    	Log.e(DBTAG, "DB error!", e);
   			    	if ( mConnection != null ) {
   			    		mConnection.close();
   			    		setServerState(SERVER_DISCONNECT, 0);
   			    	}
				}
    			catch (Exception e) {
    				// Any other exception ends the server loop itself, not just the session.
    				Log.e(DBTAG, "Server stop! caused by exception", e);
    				if ( mConnection != null ) {
    					mConnection.close();
    					setServerState(SERVER_DISCONNECT, 0);
    				}
    				break;
				}
    		}
    		
			// Reached when interrupted or after an unexpected exception; the listening socket is
			// closed before SHUTDOWN is reported.
			mServer.close();
    		setServerState(SERVER_SHUTDOWN, 0);
    	}
    	catch (IOException e) {
    		Log.e(DBTAG, "I/O something wrong!", e);
    	}
    	
    	Log.v(DBTAG, "Server stopped");
    }
    
    /**
     * After accept(), the socket gets no Nagle delay, a 2 s linger on close, buffers of at least
     * 32 KiB and keep-alive. It also gets a 40 s read timeout that ends an idle session through
     * SocketTimeoutException.
     */
    private int waitForConnection() throws IOException, SocketTimeoutException {
   		setServerState(SERVER_LISTENING, 0);
		int nConnType = 0;
		
		mConnection = mServer.accept();
		mConnection.setTcpNoDelay(true);
		mConnection.setSoLinger(true, 2);
		if ( mConnection.getSendBufferSize() < DefXferBufferSize ) {
			mConnection.setSendBufferSize(DefXferBufferSize);
		}
		if ( mConnection.getReceiveBufferSize() < DefXferBufferSize ) {
			mConnection.setReceiveBufferSize(DefXferBufferSize);
		}
		mConnection.setKeepAlive(true);
		mConnection.setSoTimeout(40*1000);
		
		InetAddress localAddr = mConnection.getLocalAddress();
		InetAddress connAddr = mConnection.getInetAddress();
		// Loopback connections get type 65537. Any other local address is looked up through
		// AgentApp, and no match leaves 0, which isConnectionAcceptable rejects.
		if ( localAddr.isLoopbackAddress() ) {
			nConnType = 65537;
		}
		else {
			AgentApp app = (AgentApp)mSvc.getApplication();			
			IAddressProvider.AddressInfo addrInfo = app.lookupAddress(-1, localAddr);
		    if ( addrInfo != null ) nConnType = addrInfo.getType();
		}
		return nConnType;
	}
	
	/**
	 * Example: a Wi-Fi type is accepted only while Wi-Fi sync is activated, while type 0 or a type
	 * Agent does not support is closed unanswered in run().
	 */
	private boolean isConnectionAcceptable(int connType) {
		return connType != 0
				&& Agent.supportConnectionType(connType)
				&& ( !Agent.isWiFiConnectionType(connType) || isWifiSyncEnabled() );
	}
	
	private void receiveProcessLoop(NetPacket recvPkt, int connType) throws IOException {
		DataInputStreamX dis = new DataInputStreamX(mConnection.getInputStream());
		DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());

		setServerState(SERVER_CONNECTED, connType);
		// The auth flags are reset for each session: Wi-Fi sessions start out requiring auth,
		// other sessions never do.
		mIsAuthNeed = mIsWiFiConnType;
		mIsAuthPass = false;
		
		while ( !isInterrupted() ) {
			try {
				receiveProcessCommand(recvPkt, dis, dos);					
			}
			catch (SocketException e) {
				int size = dis.available();
				Log.e(DBTAG, "Socket exception! skip bytes="+size, e);
				if ( size > 0 ) dis.skip(size);
				// The connection is broken (reset by the peer, say), so the session ends.
				break;
			}
			catch (SocketTimeoutException e) {
				// Nothing arrived within the 40 s read timeout, so the idle session is closed.
				break;
			}
			catch (AgentException e) {
				// Only errors 13 and 14 end the session; any other AgentException is dropped and
				// the next packet is read.
				if ( e.mError == 13 
					|| e.mError == 14 ) {
					break;
				}
			}
			catch (RuntimeException e) {
				// A RuntimeException from an engine ends only this session, not the server thread.
				Log.e(DBTAG, "Engine failed, connection closed", e);
				break;
			}
		}
		// Whichever catch ended the loop, both streams and the socket are closed and DISCONNECT is
		// reported, which lets run() accept the next client.
		dis.close();
		dos.close();
		mConnection.close();
		setServerState(SERVER_DISCONNECT, 0);
	}
	
	
	private void receiveProcessCommand(NetPacket recvPkt, DataInputStreamX dis, DataOutputStream dos)
			throws SocketTimeoutException, IOException, AgentException {
		
		// Wi-Fi sync can be deactivated mid-session. Checking both before and after the blocking
		// read lets error 14 end the session promptly either way.
		if ( mIsWiFiConnType && !isWifiSyncEnabled() ) {
			throw new AgentException(14);
		}
		
		// NetPacket.read fills recvPkt's header fields (command and mDataLen); when it returns
		// false nothing is processed.
		if ( NetPacket.read(recvPkt, dis) ) {
			boolean bResetWifiTimerLater = false;
			
			if ( mIsWiFiConnType ) {
				if ( !isWifiSyncEnabled() ) {
					throw new AgentException(14);
				}
				
				// In Wi-Fi sessions, commands other than battery and signal queries stop the
				// service's idle timer while they run and reset it once the reply is written.
				if ( recvPkt.mCommand != HmDevice.CMD_GET_BATTERY
						&& recvPkt.mCommand != HmDevice.CMD_GET_SIGNAL ) {
					mSvc.sendSvcMessage(AgentService.EVT_STOP_DISCLOSER_TIMER);
					bResetWifiTimerLater = true;
				}
			}
			
			// Until auth passes, any command but CMD_AUTH_PHASE gets error 13, which ends the
			// session.
			if ( mIsAuthNeed
				&& recvPkt.mCommand != HmDevice.CMD_AUTH_PHASE ) {
				throw new AgentException(13);
			}

			FunctionEngine engine = mEngineMap.get(recvPkt.mCommand);
			// The reply reuses recvPkt, so the request's end is taken before it is processed.
			final long nRequestEnd = dis.getReadCount() + recvPkt.mDataLen;
			// Example: if the header read leaves the count at 100 with mDataLen 20, nRequestEnd is
			// 120. An engine that reads 8 bytes leaves 12 to skip, and an unknown command skips
			// all 20.
			if ( engine != null ) {
				engine.process(recvPkt, dis, dos);
			}
			else {								
				// Unknown commands are answered through recvPkt.write with code 3 and no payload.
				recvPkt.write(dos, 3, null, 0);
			}
			// What the engine left unread of the request (after an error reply, say), or all of an
			// unknown one, is discarded, so the next request is read from its header.
			dis.skipBytes((int) (nRequestEnd - dis.getReadCount()));
			
			if ( bResetWifiTimerLater ) {
				mSvc.sendSvcMessage(AgentService.EVT_RESET_DISCLOSER_TIMER);
			}
			
			// After the auth command is processed, onAuthResult must have reported a pass;
			// otherwise error 13 closes the session, so a client gets one attempt per connection.
			if ( mIsAuthNeed ) {
				if ( mIsAuthPass ) {
					mIsAuthNeed = false;
				}
				else {
					throw new AgentException(13);
				}
			}
		}
	}
}
