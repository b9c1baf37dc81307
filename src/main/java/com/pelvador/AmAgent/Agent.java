/*
 * Static rules that tell which connection type codes this build accepts and which family, USB or
 * Wi-Fi, a code belongs to, all worked out from the int code alone.
 */
package com.pelvador.AmAgent;

/**
 * Edition and connection type rules of the agent.
 * A connection type is a family in the high 16 bits (0x1 USB, 0x2 Wi-Fi) and a kind in the low 16 bits.
 */
public final class Agent {
	
	private Agent() {
	}
	
	/** This build is the full edition: USB and Wi-Fi. */
	public static final boolean isSupportWiFiOnly() {
		return false;
	}
	
	/**
	 * Only the six listed codes pass. For example, 65539 is 0x10003 (USB family, kind 3), but
	 * 0x10002 is refused even though its family is USB.
	 */
	public static final boolean supportConnectionType(int connType) {
		switch ( connType ) {
		case 65536:		// USB
		case 131072:	// Wi-Fi
		case 65537:		// USB via adb forward (loopback)
		case 65539:		// USB tethering
		case 131076:	// Wi-Fi LAN
		case 131077:	// Wi-Fi hotspot
			return true;
		}
		return false;
	}
	
	public static final boolean isWiFiConnectionType(int connType) {
		// The unsigned shift keeps only the family bits, so 131077 (0x20005) gives 2. This accepts
		// any kind, including one that supportConnectionType refuses.
		return (connType >>> 16) == 0x2;
	}
	
	public static final boolean isUsbConnectionType(int connType) {
		return (connType >>> 16) == 0x1;
	}
}
