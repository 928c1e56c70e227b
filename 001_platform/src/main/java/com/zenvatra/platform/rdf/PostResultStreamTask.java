package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.platform.messaging.MessageValuePackager;
import com.zenvatra.platform.messaging.StreamingMechanics;
import com.zenvatra.platform.server.messaging.Messaging;
import com.zenvatra.platform.server.shell.IStreamingService;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * Streams every item of one iterator into a named stream and closes the stream once the iterator
 * is exhausted. Listens on the streaming topics so a close signal can end the iteration early.
 */
public class PostResultStreamTask<T> implements Runnable, MessageListener {
	static final Logger log = Logger.getLogger(PostResultStreamTask.class);
	static final long OPEN_TIMEOUT = Long.MAX_VALUE;
	int count = 0;
	CloseableIterator<?> source;
	MessageValuePackager<T> packager;
	Object openSignal = new Object();
	String streamName;
	IStreamingService streaming;

	public PostResultStreamTask(IStreamingService streaming, CloseableIterator<?> source, MessageValuePackager<T> packager, String streamName) {
		if (streaming == null)
			throw new IllegalArgumentException("streaming");

		if (source == null)
			throw new IllegalArgumentException("source");

		if (packager == null)
			throw new IllegalArgumentException("packager");

		if (streamName == null)
			throw new IllegalArgumentException("streamName");

		this.source = source;
		this.packager = packager;
		this.streamName = streamName;
		this.streaming = streaming;
	}

	public String getStreamName() {
		return streamName;
	}

	private void registerAsListener() throws JMSException {
		Messaging.subscribe(StreamingMechanics.CLOSE_TOPIC, this);
		Messaging.subscribe(StreamingMechanics.OPEN_TOPIC, this);
	}

	private void report(String message, Throwable e) {
		log.error(message, e);
	}

	/**
	 * Can run only once: after the loop the source is closed and set to null, so a second call
	 * throws.
	 */
	public void run() {
		if (source == null)
			throw new IllegalStateException("The source iterator has been iterated over and freed.");

		try {
			// Subscribing must come before feeding, or a close signal sent while the first items
			// are being fed would not be seen. If subscribing fails, nothing is fed and the stream
			// is closed empty, so its reader does not wait for ever.
			registerAsListener();
		} catch (JMSException e) {
			report("failed to register the close listener", e);
			streaming.close(streamName);
			return;
		}
		int count = 0;

		while (source.hasNext()) {
			Object obj = source.next();

			// A failure to pack or feed one item is logged and skipped, so count holds only the
			// items fed without error.
			try {
				Serializable data;

				// The constructor rejects a null packager, so only the pack branch runs.
				if (packager != null) {
					data = packager.pack((T) obj);
				} else {
					data = (Serializable) obj;
				}

				streaming.feed(streamName, data);
				++count;
			} catch (Throwable e) {
				report("failed to post result stream chunk", e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("%d iterations", count));
		}
		System.out.println(String.format("%d iterations at PostResultStreamTask", count));
		source.close();
		source = null;
		// The stream is closed only after the source is released, so whatever reads the stream
		// sees every fed item before the end.
		streaming.close(streamName);

		try {
			Messaging.unsubscribe(StreamingMechanics.CLOSE_TOPIC, this);
			Messaging.unsubscribe(StreamingMechanics.OPEN_TOPIC, this);
		} catch (JMSException e) {
			report("failed to unsubscribe from the streaming topics", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("EXIT");
		}
	}

	/**
	 * An open signal only wakes threads waiting on openSignal. Any other message is acknowledged,
	 * and a close signal of this task's stream also stops listening for close and closes the
	 * source, unless run has already released it.
	 */
	public void onMessage(Message msg) {
		try {
			boolean isOpen = StreamingMechanics.isOpenSignal(msg);

			if (!isOpen) {
				boolean isClose = StreamingMechanics.isCloseSignal(msg);

				if (isClose && streamName.equals(String.valueOf(StreamingMechanics.streamId(msg)))) {
					Messaging.unsubscribe(StreamingMechanics.CLOSE_TOPIC, this);
					CloseableIterator<?> current = source;
					if (current != null)
						current.close();
				}
				msg.acknowledge();
				return;
			}

			synchronized (openSignal) {
				openSignal.notifyAll();
			}
		} catch (JMSException e) {
			report("failed to unsubscribe from the close topic", e);
			return;
		}
	}
}
