package com.zenvatra.platform.server.shell;

/**
 * Exposed over JMX. The counters start at zero on each restart and are read without locking.
 */
public interface MessagingServiceMBean
{
	/**
	 * Provides approximate info about the buffer currently occupied by messages with pending dispatch tasks
	 * @return
	 */
	int getMessagesInBuffer();
	
	/**
	 * Calculates the total number of messages handled by this service since last restart
	 * @return
	 */
	long getTotalHandled();
	
	/**
	 * Makes a calculation of number of times the dispatcher has blocked because the buffer was full
	 * @return
	 */
	long getBlockConditions();
}
