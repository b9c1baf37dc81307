/*
 * Answers UDP discovery requests with the agent's address. The singleton is configured by
 * setParameters; startServer binds the port and runs a receiver thread. For each datagram,
 * discoverAcceptable decides whether to reply and leaves the chosen address in mUsedAddrInfo.
 * encodeResponseData then reads it to rewrite the buffer as an encrypted reply, so the two must
 * run in that order. stopServer interrupts and joins the thread, which closes the socket.
 */
package com.pelvador.AmAgent;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.AmAgent.funcEngine.HmDevice;
import com.pelvador.AmAgent.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class AgentExposer {
	
    private static final String DBTAG = "AgentExposer";
    private static final int DISC_DENIED_NOADDR = 0;// No Agent IP for reply
    private static final int DISC_DENIED_NOPIN = -1;// No pin-code is set
    private static final int DISC_DENIED_BADPIN = -2;// Bad pin
	private static final int DISC_DENIED_BADPKT = -3;// Bad packet
    private static final int DISC_ACCEPTED = 1;// Accepted
    
    private Context mContext;
    private IAddressProvider mAddrProvider;
    /**
     * Either the 65539 entry matched for the current sender or null, in which case
     * encodeResponseData falls back to the priority address.
     */
    private IAddressProvider.AddressInfo mUsedAddrInfo;
    private int mDscvPort;
    private Thread mDscvReactor;
    private DatagramSocket mSocket;
    private AgentCrypto mCrypto;
    
    private final Runnable mDiscvNetReceiver = new Runnable() {
	    public void run() {
	        
	    	Log.v(DBTAG, "Agent discovery receiver is running");
	    	// One 512-byte buffer holds the request and then the reply written over it; longer
	    	// datagrams are truncated.
	    	ByteBuffer netBuffer = ByteBuffer.allocate(512);
	    	
			try {
				if (mCrypto == null) {
					mCrypto = new AgentCrypto();
					mCrypto.init(null, null);
				}
		        
	            // The 2-second socket timeout makes receive return regularly, so an interrupt is
	            // noticed even with no traffic.
	            while (!Thread.currentThread().isInterrupted()) {
	            	
		            try {
		            	netBuffer.clear();
		                DatagramPacket pktRecvd = new DatagramPacket(netBuffer.array(), netBuffer.capacity());
		                mSocket.receive(pktRecvd);// blocking
		                netBuffer.limit(pktRecvd.getLength()).position(0);
		                
		                InetAddress remoteAddr = pktRecvd.getAddress();
		                int remotePort = pktRecvd.getPort();
		                
	                	// Discover request is acceptable or not???
	                	if ((discoverAcceptable(netBuffer, remoteAddr) == DISC_ACCEPTED)
	                			&& encodeResponseData(netBuffer, remoteAddr)) {
	                		pktRecvd.setLength(netBuffer.position());// array() is alternative
	                		// pktRecvd still carries the sender's address and port, so the reply
	                		// returns to the requester.
	                		mSocket.send(pktRecvd);
	                	}
		            }
		            catch (SocketTimeoutException ex) {
		            }
		            catch (IOException ex) {
		            }
	            }         
	        }
			catch (Exception ex) {
	        }
			finally {
				mSocket.close();
			}
			
	    	Log.v(DBTAG, "Agent discovery receiver was stopped");
	    }
    };
    
    private AgentExposer() {
    	
    }
    
    private static class SingletonHolder {
        private static final AgentExposer INSTANCE = new AgentExposer();
    }

    public static AgentExposer getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public void setParameters(int discPort, Context context,
            IAddressProvider addrProvider) {
        mContext = context;
        mDscvPort = discPort;
        mAddrProvider = addrProvider;
    }
    
    public final boolean isStarted() {
    	return (mDscvReactor != null)? true : false;
    }
    
	/**
	 * Must follow setParameters; a bind failure returns false and leaves the exposer stopped.
	 */
	public boolean startServer() {
		
		if (isStarted())
			return true;
		
		try {
			mSocket = new DatagramSocket(mDscvPort);
            mSocket.setSoTimeout(2000);
		}
		catch (SocketException ex) {
			Log.e(DBTAG, "Create UDP socket failed!", ex);
			return false;
		}
		
		Log.v(DBTAG, "Agent exposer start");
		
		mDscvReactor = new Thread(mDiscvNetReceiver, DBTAG);
		mDscvReactor.start();
		return true;
	}
	
	public void stopServer() {
		
		if (isStarted()) {
			
			// Interrupting does not unblock receive; the thread exits after the next timeout, and
			// join waits for it and the socket close.
			mDscvReactor.interrupt();
			try {
				// Waiting for receiver finished.
				mDscvReactor.join();
			}
			catch (InterruptedException ex) {
			}
			
			Log.v(DBTAG, "Agent exposer stop");
			mDscvReactor = null;
		}
	}
	
	/**
	 * No address denies; a 65539 entry on the sender's /24 accepts without a PIN. Otherwise a PIN
	 * must be set, the packet must decode as CMD_DISC_AGENT, and its data must equal the MD5 of
	 * the wrapped PIN. A null local digest counts as a mismatch.
	 */
	private int discoverAcceptable(ByteBuffer data, InetAddress remoteAddr)
			throws IOException {
		
		if (!mAddrProvider.isAddressAvailable())
			return DISC_DENIED_NOADDR;
		
		// For USB tethering, always reply the discover request directly.
		mUsedAddrInfo = mAddrProvider.lookupAddress(
				65539, remoteAddr);
		if (mUsedAddrInfo != null)
			return DISC_ACCEPTED;
		
		PrefSettings settings = ((AgentApp)mContext.getApplicationContext()).mSettings;
		
		// Reject any discover request when pin-code is not set.
		String ourPinCode = settings.getWifiSyncPinCode();
		if (TextUtils.isEmpty(ourPinCode))
			return DISC_DENIED_NOPIN;
		
		NetDiscPacket request = NetDiscPacket.decodeFrom(data);
		if ((request == null)
				|| (request.mCommand != NetDiscPacket.CMD_DISC_AGENT)) {
			return DISC_DENIED_BADPKT;
		}
		
		byte [] remotePinHash = new byte[request.mData.remaining()];
		request.mData.get(remotePinHash);
		
		String pinPad = "[MOBILE ACTION]-";
		pinPad += ourPinCode;
		pinPad += "-[ANDROID MANAGER]";
		
		byte [] ourPinHash = AgentCrypto.calcDigest(pinPad.getBytes("ASCII"), "MD5");// Long time
		boolean isPinMatches = (ourPinHash != null) ? // dumb checking for safe
				MessageDigest.isEqual(ourPinHash, remotePinHash) : false;
		
		return isPinMatches ? DISC_ACCEPTED : DISC_DENIED_BADPIN;
	}
	
	/**
	 * The body is the raw agent address bytes plus device info, encrypted and rewritten into the
	 * cleared body. The packet is then encoded into encData, whose position sets the reply length.
	 * Without an address it returns false and nothing is sent.
	 */
	private boolean encodeResponseData(ByteBuffer encData, InetAddress remoteAddr) {
		
		IAddressProvider.AddressInfo info = (mUsedAddrInfo != null) ? mUsedAddrInfo :
			mAddrProvider.getPriorityAddress(remoteAddr);
		InetAddress agentAddr = (info != null) ? info.mAddress : null;
		
		if (agentAddr != null) {
			
			Log.v(DBTAG, "Ack local IP:" + agentAddr.getHostAddress() + ", to:" + remoteAddr.getHostAddress());
			
			NetDiscPacket pkt = new NetDiscPacket(NetDiscPacket.CMD_DISC_AGENT, 400);
			ByteBuffer bodyBuf = pkt.mData;
			
			HmDevice.DeviceInfo devInfo = HmDevice.getDeviceInfo(mContext);
			pkt.setAck(0, 0);
			bodyBuf.put(agentAddr.getAddress());
			devInfo.encode(bodyBuf, false);
			
			byte [] encBody = mCrypto.encrypt(bodyBuf.array(), 0, bodyBuf.position());
			bodyBuf.clear();
			bodyBuf.put(encBody);
			
			encData.clear();
			pkt.encode(encData);
			return true;
		}
		return false;
	}

}
