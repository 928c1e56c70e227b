package com.zenvatra.platform.server.shell;

/**
 * Each stream is addressed by the name given to create.
 */
public interface IStreamingService
{
	/**
	 * Initializes a new stream context
	 * @param name
	 */
	void create(String name);
		
	/**
	 * Adds a new chunk of data to the stream
	 * @param name
	 * @param val
	 */
	void feed(String name, Object val);
	
	/**
	 * Marks the stream as closed.
	 * @param name
	 */
	void close(String name);
}
