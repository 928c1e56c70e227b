/*
 * JMX management interface for PlatformServer's lifecycle controls and status.
 */
package com.zenvatra.platform.server;

public interface PlatformServerMBean {

	void start();
	
	void stop();
	
	byte getStatus();
	
	void ctl_C();
}
