/*
 * Lets the server and exposer look up a local network address by its connection type; AgentApp
 * provides it to both.
 */
package com.pelvador.AmAgent;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IAddressProvider {
	
	public static class AddressInfo {
		int mType;
		InetAddress mAddress;
		
		public AddressInfo(int type, InetAddress addr) {
			mType = type;
			mAddress = addr;
		}
		
		/**
		 * An empty or unresolvable name leaves mAddress null, which isValid reports as false;
		 * getByName may block while it resolves the name.
		 */
		public AddressInfo(int type, String addrName) {
			InetAddress addr = null;
			try {
				if ( !TextUtils.isEmpty(addrName) ) {
					addr = InetAddress.getByName(addrName);
				}
			} catch (UnknownHostException e) {
			}
			mType = type;
			mAddress = addr;
		}
		
		public int getType() {
			return mType;
		}
		
		public InetAddress getAddress() {
			return mAddress;
		}
		
		public boolean isValid() {
			return (mAddress != null);
		}
	}
	
	AddressInfo getPriorityAddress(InetAddress sample);
	AddressInfo lookupAddress(int type, InetAddress sample);
	boolean isAddressAvailable();
}
