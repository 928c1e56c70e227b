/*
 * Byte codes for the server's lifecycle states, from inactive through activating and active to
 * deactivating, with a lookup for their log names.
 */
package com.zenvatra.platform.server;

public abstract class PlatformServerStatus {

	public static final byte INACTIVE = 0;
	
	public static final byte ACTIVATING = 1;

	public static final byte ACTIVE = 2;
	
	public static final byte DEACTIVATING = 3;
	
	
	/**
	 * Codes outside 0 to 3 give text containing the number; for example, 7 yields "unknown status
	 * code: 7".
	 */
	public static String toString(byte status) {
		switch (status) {
		case INACTIVE:
			return "inactive";
		case ACTIVATING:
			return "activating";
		case ACTIVE:
			return "active";
		case DEACTIVATING:
			return "deactivating";
		default:
			return String.format("unknown status code: %d", status);
		}
	}
}
