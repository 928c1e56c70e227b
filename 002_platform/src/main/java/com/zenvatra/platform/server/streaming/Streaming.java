/*
 * Operations on data streams keyed by a stream id: create, feed, check for data, read and close.
 */
package com.zenvatra.platform.server.streaming;

public interface Streaming {
	boolean hasData(String sid);
	void create(String sid);
	void feed(String sid, Object object);
	Object[] read(String sid);
	void close(String sid);
}
