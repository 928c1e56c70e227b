package com.zenvatra.platform.server.shell;

/**
 * JMX view of StreamingService. Apart from getOpenStreams and getLastCollected, every getter
 * rereads its setting from configuration, so changes show without a restart.
 */
public interface StreamingServiceMBean
{
	/**
	 * Returns the number of streams currently open
	 * @return
	 */	
	public int getOpenStreams();
	
	/**
	 * Returns the number of milliseconds between two polls of the collector thread for stale contexts
	 * @return
	 */
	public int getCollectorInterval();

	/**
	 * Returns the number of streaming contexts allowed to be open before the collector thread is invoked
	 * @return
	 */
	public int getCollectionThreshold();
	
	/**
	 * Returns the maximum number of milliseconds a streaming context is considered active
	 * after the last feed, read or initiation operations
	 * @return
	 */
	public int getContextLifetime();

	/**
	 * Invokes the collector to pass through the streaming contexts and free a stale one
	 */
	public void collectContexts();

	/**
	 * Shows how many contexts were collected by the last pass of the collector
	 * @return
	 */
	public int getLastCollected();
	
	/**
	 * Returns the number of milliseconds to wait between the read/write loop if there is no activity registered for the context. Default = 1000.
	 * The method can set the new bounce interval
	 * @return
	 */
	public int getBounceInterval();
	/**
	 * Takes milliseconds. Values under 10 are refused, and only streams created later use the new
	 * value.
	 */
	public void setBounceInterval(int val);
}
