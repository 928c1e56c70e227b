package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.platform.messaging.MessageValuePackager;
import com.zenvatra.platform.server.streaming.StreamingServiceProxy;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * An implementation of CloseableIterator that uses an
 * StreamingService connected to a StreamingServiceProxy 
 * on the server side
 * @param <T>
 */
public class MessageStreamCloseableIterator<T> implements CloseableIterator<T>, Serializable {
	private static final long serialVersionUID = 1L;
	StreamingServiceProxy streaming;
	String name;
	protected MessageValuePackager<T> packager;
	ArrayBlockingQueue<T> buffer = null;
	
	/**
	 * default no-arg constructor, should only be used by the
	 * serialization framework
	 */
	public MessageStreamCloseableIterator() {
	}
	
	/**
	 * constructor that takes a stream id for a pre-existing server side streaming session. 
	 * @param streamID
	 */
	public MessageStreamCloseableIterator(long streamID) {
		name = String.valueOf(streamID);
	}
	
	/**
	 * Created lazily because a deserialized or no-arg instance arrives without a proxy.
	 */
	private void ensureStreaming() {
		if (streaming == null) { 
			streaming = new StreamingServiceProxy();
		}
		
	}
	
	public void setPackager(MessageValuePackager<T> packager) {
		this.packager = packager;
	}
	
	@Override
	public void close() {
		ensureStreaming();
		streaming.close(name);
	}
	@Override
	public boolean hasNext() {
		ensureBuffer();
		// Buffered rows count as data without asking the server.
		if (buffer.isEmpty()) {
			ensureStreaming();
			return streaming.hasData(name);		
		}
		return true;
	}
	@Override
	public T next() {
		ensureBuffer();
		if (buffer.isEmpty()) { 
			ensureStreaming();
			// Refills only when the buffer is empty, so at most one chunk is held at a time;
			// packager must be set before this call or unpack fails.
			Object[] chunk = streaming.read(name);
			for(Object bit : chunk) {
				buffer.add(packager.unpack(bit));
			}
		}
		try {
			// The buffer is not empty here unless read returned an empty chunk, in which case take
			// blocks.
			return buffer.take();
		} catch (InterruptedException e) {
			throw new RuntimeException("TAKE operation failed", e);
		}
	}
	@Override
	public void remove() {
		// read-only
	}
	
	private void ensureBuffer(){
		if(buffer==null){
			ensureStreaming();
			// Holds one whole chunk from read plus one; a chunk larger than this would make add
			// throw IllegalStateException.
			int size=1001;
			buffer=new ArrayBlockingQueue<T>(size);
		}
	}

}
