/*
 * Answers device-status commands from a connected client: device identity, battery level, signal
 * strength and a PIN check. process() routes each command to a handler that fills the server's
 * shared reply buffer and writes one packet. Battery and signal values are cached by a broadcast
 * receiver and a phone-state listener, which are attached in onRegistered() and detached in
 * onUnregistered(). Device identity is built once, by reflection, as a DeviceInfo subclass picked
 * by SDK level. That object is cached for the process and can encode itself in a fixed or a tagged
 * layout.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvador.AmAgent.AgentCrypto;
import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.PrefSettings;
import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HmDevice extends FunctionEngine {
	private static final String DBTAG = "HmDevice";
	
    /**
     * CMD_BEGIN has the same value as CMD_GET_DEVINFO, so the command range starts at the
     * device-info request.
     */
    public static final int CMD_BEGIN = 0x0000;
    
    public static final int CMD_GET_DEVINFO = 0x0000;
    public static final int CMD_GET_BATTERY = 0x0001;
    public static final int CMD_GET_SIGNAL = 0x0002;
    public static final int CMD_AUTH_PHASE = 0x0006;
    public static final int CMD_GET_DEVINFO_EX = 0x0007;
    
    /**
     * Tag values identify each item in the tagged layout written by DeviceInfo.encodeEx().
     */
    public static final short TAG_DEVICE_BRAND = 0x0100;
    public static final short TAG_DEVICE_MANFR = 0x0101;
    public static final short TAG_DEVICE_MODEL = 0x0102;
    public static final short TAG_DEVICE_IDESIGN = 0x0103;
    public static final short TAG_DEVICE_DID = 0x0104;
    public static final short TAG_DEVICE_BUILDNUM = 0x0105;
    public static final short TAG_DEVICE_OS_VERNAME = 0x0106;
    public static final short TAG_DEVICE_OS_VERCODE = 0x0107;
    public static final short TAG_DEVICE_RADIO_VERNAME = 0x0108;
    public static final short TAG_DEVICE_KERNEL_VERNAME = 0x0109;
    
    public static final short TAG_AGENT_CID = 0x0110;
    public static final short TAG_AGENT_VERNAME = 0x0111;
    public static final short TAG_AGENT_VERCODE = 0x0112;
    
    /**
     * Shared by every instance and filled lazily under the class lock by getDeviceInfo().
     */
    private static DeviceInfo sDevInfo;
	
	/**
	 * Both listeners hold the latest readings, and the handlers read them without blocking on the
	 * platform.
	 */
	BatteryInfoReceiver mBatteryInfo = new BatteryInfoReceiver();
    PhoneStateReceiver mPhoneStates = new PhoneStateReceiver();
    
    OnAuthObserver mObserver;
    public static interface OnAuthObserver {
    	boolean isAuthRequired();
    	void onAuthResult(boolean isAuthOk);
    }
    
    public HmDevice(OnAuthObserver observer) {
    	mObserver = observer;
    }
	/**
	 * The client can send only these command codes to this engine, and process() has a case for
	 * each of them.
	 */
	@Override
	public int[] getProcessableCommands() {
		return new int[] { CMD_GET_DEVINFO, CMD_GET_DEVINFO_EX, CMD_GET_BATTERY, CMD_GET_SIGNAL, CMD_AUTH_PHASE };
	}
    
    /**
     * Must run before any battery or signal request, since only the registrations here make the
     * cached readings change.
     */
    @Override
    public void onRegistered() throws Exception {
    	Log.v(DBTAG, "Device Model = " + Build.MODEL + " [" + Build.BRAND + "]");
    	Log.v(DBTAG, "System Version = " + Build.VERSION.RELEASE + " [" + Build.DISPLAY + "]");
    	
    	Context s = mServer.getService();
    	PackageManager pm = s.getPackageManager();
    	PackageInfo pkgInfo = pm.getPackageInfo(s.getPackageName(), 0);
    	Log.v(DBTAG, "AmAgent Version= " + pkgInfo.versionName + " [" + pkgInfo.versionCode + "]");

    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
    	// current battery state at once.
    	s.registerReceiver(mBatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	TelephonyManager tm = (TelephonyManager) s.getSystemService(android.content.Context.TELEPHONY_SERVICE);
    	tm.listen(mPhoneStates, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }
    
    /**
     * Undoes both registrations from onRegistered(), so it must follow a successful
     * onRegistered().
     */
    @Override
    public void onUnregistered() {
    	Context s = mServer.getService();
    	s.unregisterReceiver(mBatteryInfo);
    	TelephonyManager tm = (TelephonyManager) s.getSystemService(android.content.Context.TELEPHONY_SERVICE);
    	tm.listen(mPhoneStates, PhoneStateListener.LISTEN_NONE);
    }
    
	/**
	 * Handlers write a complete reply themselves; an AgentException instead yields a header
	 * carrying its error code and no payload.
	 */
	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		// Clearing resets position to 0, so each handler's reply runs from index 0 to position(),
		// and that position becomes the payload length.
		mServer.mReplyBuffer.clear();
        try {
            switch (pkt.mCommand) {
            case CMD_GET_DEVINFO_EX:
                onGetDeviceInfoEx(os, is, pkt);
                break;
            case CMD_GET_DEVINFO:
                onGetDeviceInfo(os, is, pkt);
                break;
            case CMD_GET_BATTERY:
                onGetBatteryStatus(os, is, pkt);
                break;
            case CMD_GET_SIGNAL:
            	onGetSignalStrength(os, is, pkt);
            	break;
            case CMD_AUTH_PHASE:
            	onAuthClient(os, is, pkt);
            	break;
            }
        } catch (AgentException e) {
            pkt.writeHeader(os, e.mError, 0);
        }
	}
	
	/**
	 * The subclass is chosen by SDK level. For example, level 8 or above gives DeviceInfoL8, and
	 * levels 4 to 7 give DeviceInfoL4. So Build.RADIO and Build.MANUFACTURER are read only on the
	 * levels that select those classes. If construction throws, null is returned and the next call
	 * tries again.
	 */
	public static synchronized DeviceInfo getDeviceInfo(Context s) {
		if(sDevInfo == null) {
			String sClassName = null;
			int nSdkVersion = Utils.getOsVersionCode();
			if(nSdkVersion >= Build.VERSION_CODES.FROYO) {		// 2.2
				sClassName = "DeviceInfoL8";
			}
			else if(nSdkVersion >= Build.VERSION_CODES.DONUT) {  // 1.6
				sClassName = "DeviceInfoL4";
			}
			else sClassName = "DeviceInfo";

			try {
				// The binary name uses '$' because the candidates are static nested classes of
				// HmDevice.
				Class<? extends DeviceInfo> claDev = Class.forName("com.pelvador.AmAgent.funcEngine.HmDevice$" + sClassName).asSubclass(DeviceInfo.class);
				Constructor<? extends DeviceInfo> ctor = claDev.getConstructor(Context.class);
				sDevInfo = ctor.newInstance(s);
			} catch (Exception e) {
			}
		}
		
		return sDevInfo;
	}
	
	/**
	 * Compares an MD5 digest of the stored PIN, as ASCII bytes, with the raw payload bytes. When
	 * auth is not required, the payload is not read and the result is a match.
	 */
	private void onAuthClient(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		boolean bPinMatch = false;
		if(mObserver.isAuthRequired()) {
			// Simply checking PIN match
			PrefSettings ps = getApplication().mSettings;
			String ourPin = ps.getWifiSyncPinCode();
			// Only payloads of 1 to 100 bytes are read, and an empty stored PIN never matches.
			// MessageDigest.isEqual() returns false for unequal lengths, so a payload that is not
			// 16 bytes cannot match.
			if(pkt.mDataLen > 0 && pkt.mDataLen <= 100 && !TextUtils.isEmpty(ourPin)) {
				byte[] remotePinHash = new byte[pkt.mDataLen];
				is.readFully(remotePinHash);
				byte[] ourPinHash = AgentCrypto.calcDigest(ourPin.getBytes("ASCII"), "MD5");
				if(ourPinHash != null)
					bPinMatch = MessageDigest.isEqual(ourPinHash, remotePinHash);
			}
		}
		else {
			bPinMatch = true;
		}
		
		// The observer learns the outcome before the reply is sent: status 0 on match, 13
		// otherwise, both with no payload.
		mObserver.onAuthResult(bPinMatch);
		pkt.writeHeader(os, bPinMatch ? 0 : 13, 0);
	}
	
	private void onGetDeviceInfo(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException {
		DeviceInfo devInfo = getDeviceInfo(getService());
		ByteBuffer encBuf = mServer.mReplyBuffer;

		// true appends the agent version code and name after the fixed fields.
		devInfo.encode(encBuf, true);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	private void onGetDeviceInfoEx(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException {
		DeviceInfo devInfo = getDeviceInfo(getService());
		ByteBuffer encBuf = mServer.mReplyBuffer;

		devInfo.encodeEx(encBuf);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}
	
	private void onGetBatteryStatus(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException {
        // The reply is three bytes: level percent, charging flag, and the raw plug type. Before
        // the first broadcast these are 0, 0 and 0.
        ByteBuffer encBuf = mServer.mReplyBuffer;

        // BatteryLevel
        encBuf.put((byte) mBatteryInfo.getBatteryLevel());
        // Charging
        encBuf.put((byte) (mBatteryInfo.isCharging() ? 1 : 0));
        // Plug Type (0-, 1-AC, 2-USB)
        encBuf.put((byte) mBatteryInfo.getPlugType());
        
        // Send packet
        pkt.write(os, 0, encBuf.array(), encBuf.position());
	}

	private void onGetSignalStrength(DataOutputStream os, DataInputStreamX is,
			NetPacket pkt) throws IOException {
        ByteBuffer encBuf = mServer.mReplyBuffer;
        // The dBm value is cast to one signed byte, so -83 travels as 0xAD and the unknown value
        // -1 as 0xFF.
        encBuf.put((byte) mPhoneStates.getSignalStrengthDbm());
        pkt.write(os, 0, encBuf.array(), encBuf.position());
	}
	
    /**
     * Callbacks arrive on the main thread while request handlers read the values, so each field is
     * written and read under the receiver's monitor.
     */
    private class BatteryInfoReceiver extends BroadcastReceiver {
        private int mLevel;
        private boolean mIsCharging;
        private int mPlugType;

    	@Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Defaults apply when an extra is absent: level 0, scale 100, plug 0, status
                // unknown.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                
                // Perform calculation
                level = level * 100 / scale;
                
                // The level is scaled to a percentage before the lock. For example, level 45 at
                // scale 50 gives 45*100/50 = 90.
                synchronized(this) {
                	mLevel = level;
                	mIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
                	mPlugType = plug;
                }
            }
    	}
    	
    	public synchronized int getBatteryLevel() { return mLevel; }
    	public synchronized boolean isCharging() { return mIsCharging; }
    	public synchronized int getPlugType() { return mPlugType;}
    }

    /**
     * Holds the last reported ASU, with -1 meaning no report has arrived yet.
     */
    private class PhoneStateReceiver extends PhoneStateListener {
        private int mSignalAsu = -1;
    	
        @Override
        public void onSignalStrengthChanged(int asu) {
        	synchronized(this) {
        		mSignalAsu = asu;
        	}
        }
        
        public synchronized int getSignalStrengthAsu() { return mSignalAsu; }
        
        public synchronized int getSignalStrengthDbm() {
        	// Converts ASU to dBm as 2*asu - 113. For example, asu 15 gives 30 - 113 = -83.
        	if(mSignalAsu != -1) return mSignalAsu * 2 - 113;
        	else return -1;
        }
    };

	/**
	 * The final fields are captured once at construction. The kernel string is filled lazily by
	 * getKernelVersion() and then reused.
	 */
	public static class DeviceInfo {
		public final String mBrandName;
		public final String mManfrName;
		public final String mModelName;
		public final String mSysVerName;
		public final String mDeviceId;
		public final int mSysVerCode;
		public final int mAgentCustomId;
		public final String mAgentVerName;
		public final int mAgentVerCode;
		public String mKernelVerName;

		public static class AGENT_CUSTOM_CODES {
			private static final int MAT = 0x000;
			private static final int SHARP = 0x001;
			private static final int TCL = 0x002;
			private static final int PEGATRON = 0x003;
		}
		
		public DeviceInfo(Context s) {
			mBrandName = android.os.Build.BRAND;
			// This virtual call runs during the base constructor, so a subclass override must not
			// depend on its own fields, which are not yet set.
			mManfrName = getManufacturer();
			mModelName = android.os.Build.MODEL;
			mSysVerName = android.os.Build.VERSION.RELEASE;
			// Build.VERSION.SDK is the SDK level as a string, parsed to an int.
			mSysVerCode = Integer.parseInt(android.os.Build.VERSION.SDK);
			mAgentCustomId = AGENT_CUSTOM_CODES.MAT;

			TelephonyManager t = (TelephonyManager) s.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			String sDeviceId = null;
			try {
				sDeviceId = t.getDeviceId();
			} catch (SecurityException e) {
				// no phone-state permission: the device info goes without its id
			}
			mDeviceId = sDeviceId;
			
	    	PackageManager pm = s.getPackageManager();
	    	PackageInfo pkgInfo;
	    	// If the package lookup fails, the agent version stays as an empty name and code 0.
	    	String strAgentVerName = "";
	    	int nAgentVerCode = 0;
	    	try {
				pkgInfo = pm.getPackageInfo(s.getPackageName(), 0);
				strAgentVerName = pkgInfo.versionName;
				nAgentVerCode = pkgInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			mAgentVerName = strAgentVerName;
			mAgentVerCode = nAgentVerCode;
		}
		
		/**
		 * The layout is five length-prefixed UTF-8 strings, then the SDK level and custom id as
		 * 16-bit values. When bIncAgentInfo is set, a 32-bit version code and the version name
		 * follow. Readers depend on this exact order.
		 */
		public void encode(ByteBuffer encBuf, boolean bIncAgentInfo) {
			Utils.putStringLenUtf8(encBuf, mBrandName);
			Utils.putStringLenUtf8(encBuf, mManfrName);
			Utils.putStringLenUtf8(encBuf, mModelName);
			Utils.putStringLenUtf8(encBuf, mSysVerName);
			Utils.putStringLenUtf8(encBuf, mDeviceId);
			encBuf.putShort((short) mSysVerCode);
			encBuf.putShort((short) mAgentCustomId);
			if(bIncAgentInfo) {
				encBuf.putInt(mAgentVerCode);
				Utils.putStringLenUtf8(encBuf, mAgentVerName);
			}
		}
		
		public void encodeEx(ByteBuffer encBuf) {
			// The count must equal the number of addDetailItem() calls below, which is currently
			// 13. Adding or removing an item without changing it would misalign the reader.
			encBuf.putShort((short) 13);	// nItemCount
			Utils.addDetailItem(encBuf, TAG_DEVICE_BRAND, mBrandName);
			Utils.addDetailItem(encBuf, TAG_DEVICE_MANFR, mManfrName);
			Utils.addDetailItem(encBuf, TAG_DEVICE_MODEL, mModelName);
			Utils.addDetailItem(encBuf, TAG_DEVICE_IDESIGN, android.os.Build.DEVICE);
			Utils.addDetailItem(encBuf, TAG_DEVICE_DID, mDeviceId);
			Utils.addDetailItem(encBuf, TAG_DEVICE_BUILDNUM, android.os.Build.DISPLAY);
			Utils.addDetailItem(encBuf, TAG_DEVICE_OS_VERNAME, mSysVerName);
			Utils.addDetailItem(encBuf, TAG_DEVICE_OS_VERCODE, mSysVerCode);
			Utils.addDetailItem(encBuf, TAG_DEVICE_RADIO_VERNAME, getRadioVersion());
			Utils.addDetailItem(encBuf, TAG_DEVICE_KERNEL_VERNAME, getKernelVersion());
			Utils.addDetailItem(encBuf, TAG_AGENT_CID, mAgentCustomId);
			Utils.addDetailItem(encBuf, TAG_AGENT_VERNAME, mAgentVerName);
			Utils.addDetailItem(encBuf, TAG_AGENT_VERCODE, mAgentVerCode);
		}
		
		public String getManufacturer(){ return ""; }
		public String getRadioVersion() { return ""; }
		/**
		 * The result is cached after the first call, including the "Unavailable" fallback, so
		 * /proc/version is read at most once per instance.
		 */
		public String getKernelVersion() {
			if(mKernelVerName == null) {
				String procVersionStr;
				try {
					BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
					try {
						procVersionStr = br.readLine();
					}
					finally {
						br.close();
					}

					final String PROC_VERSION_REGEX = "\\w+\\s+"	+ /* ignore: Linux */
		            "\\w+\\s+"	+  /* ignore: version */
		            "([^\\s]+)\\s+" + /* group 1: 2.6.22.5-g8c46c845-00242-g24ae902 */ 
		            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" +	 /* group 2: (xxxxxx@xxxxx.constant) */
		            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
		            "([^\\s]+)\\s+" + /* group 3: #26 */
		            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
		            "(.+)"; /* group 4: date */
		
					Pattern p = Pattern.compile(PROC_VERSION_REGEX);
					Matcher m = p.matcher(procVersionStr);
					mKernelVerName = "Unavailable";
					if(!m.matches() || m.groupCount() < 4) {
						mKernelVerName = "Unavailable";
					} else {
						// Joins the parts as three lines: release, then builder and build number,
						// then the trailing text.
						StringBuilder sb = new StringBuilder(m.group(1));
						sb.append("\n").append(m.group(2)).append(" ").append(m.group(3));
						sb.append("\n").append(m.group(4));
						mKernelVerName = sb.toString();
					}
				} catch(IOException e) {
					mKernelVerName = "Unavailable";
				}
			}
			return mKernelVerName;
		}
	}
	
	/**
	 * Used for SDK levels 4 to 7. It adds the real manufacturer, while the radio version stays
	 * empty.
	 */
	public static class DeviceInfoL4 extends DeviceInfo {
		public DeviceInfoL4(Context s) {
			super(s);
		}
		@Override
		public String getManufacturer() { return Build.MANUFACTURER; }
	}
	
	/**
	 * Used for SDK level 8 and up. It keeps the manufacturer from DeviceInfoL4 and adds the radio
	 * version.
	 */
	public static class DeviceInfoL8 extends DeviceInfoL4 {
		public DeviceInfoL8(Context s) {
			super(s);
		}
		@Override
		public String getRadioVersion() { return Build.RADIO; }
	}
}
