/*
 * Adapts one named stream to an iterator by forwarding each call to a streaming proxy for
 * localhost.
 */
package com.zenvatra.platform.server.streaming;

import com.zenvatra.ordi.iterator.CloseableIterator;

public class StreamingCloseableIterator<T> implements CloseableIterator<T> {

	String name;
	StreamingServiceProxy streaming;
	
	public StreamingCloseableIterator(String name) {
		this.name = name;
		streaming = new StreamingServiceProxy();
	}
	
	@Override
	public void close() {
		streaming.close(name);
	}

	@Override
	public boolean hasNext() {
		return streaming.hasData(name);
	}

	@Override
	public T next() {
		// Each call returns the whole array from one remote read, cast to T, rather than a single
		// element.
		return (T) streaming.read(name);
	}

	@Override
	public void remove() {
	}

}
