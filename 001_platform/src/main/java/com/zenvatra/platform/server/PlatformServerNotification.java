/*
 * JMX notification sent when the server's status changes, carrying the old and new status codes as
 * bytes. The three-argument constructor fills in the type, the next sequence number, the current
 * time and a message naming both statuses through PlatformServerStatus.toString. The six-argument
 * constructor takes the sequence number, timestamp and message from its caller instead.
 */
package com.zenvatra.platform.server;

import javax.management.Notification;

public class PlatformServerNotification extends Notification {

	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = -3138389006772313411L;
	
	/**
	 * Pre-incremented in the constructor, so the first notification gets sequence number 1 and the
	 * second gets 2.
	 */
	private static long nextSequenceId = 0;
	
	/**
	 * Used by both constructors, and listed by PlatformServer.getNotificationInfo as the only
	 * notification type.
	 */
	public static final String TYPE_STATUS_CHANGE = "kim.server.status.change";
	
	byte newStatus;
	byte oldStatus;
	
	public static String getDescription() {
		return "Notification about changes in the status of the server...";
	}
	
	public static String getName() {
		return PlatformServerNotification.class.getName();
	}
	
	public PlatformServerNotification(Object source, byte oldStatus, byte newStatus) {
		super(TYPE_STATUS_CHANGE, source,
				++nextSequenceId,
				System.currentTimeMillis(),
				String.format("The status of the server changed from [%s] to [%s] ...",PlatformServerStatus.toString(oldStatus),PlatformServerStatus.toString(newStatus)));
		
		this.newStatus = newStatus;
		this.oldStatus = oldStatus;
	}
	
	/**
	 * @see javax.management.Notification#Notification(java.lang.String, java.lang.Object, long, long, java.lang.String)
	 */
	public PlatformServerNotification(Object source, long sequenceNumber, long timestamp, String msg, byte oldStatus, byte newStatus) {
		super(TYPE_STATUS_CHANGE, source, sequenceNumber, timestamp, msg);
		
		this.newStatus = newStatus;
		this.oldStatus = oldStatus;
	}

	public byte getNewStatus() {
		return newStatus;
	}

	public byte getOldStatus() {
		return oldStatus;
	}

	
	
}
