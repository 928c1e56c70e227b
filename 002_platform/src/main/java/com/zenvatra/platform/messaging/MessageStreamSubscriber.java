/*
 * Receives one stream: start subscribes this listener to the shared chunk and close topics, then
 * posts an open message for its stream ID. Because every stream shares those topics, onMessage
 * keeps only messages whose correlation ID matches this stream, unpacks chunk bodies through the
 * optional packager and pushes them into the buffer that the iterator reads. A close message marks
 * the remote side stopped and calls stop, which unsubscribes and closes the buffer.
 */
package com.zenvatra.platform.messaging;

import com.zenvatra.platform.client.PlatformClient;

import java.io.Serializable;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class MessageStreamSubscriber<T> implements Serializable, MessageListener, Iterable<T> {
  private static final long serialVersionUID = 1L;

  protected MessageStreamBuffer<T> buffer = new MessageStreamBuffer<>();

  protected MessageValuePackager<T> packager;

  boolean started = false;
  boolean isRemoteStopped = false;

  protected long streamId = -1;

  /**
   * No-op hook for JMS errors; they are dropped unless a subclass overrides it.
   */
  protected void report(Throwable t) {
  }

  public boolean isStarted() {
    return started;
  }

  public MessageValuePackager<T> getPackager() {
    return packager;
  }

  public void setPackager( MessageValuePackager<T> packager ) {
    this.packager = packager;
  }

  public void start(long streamId) {
    this.streamId = streamId;
    if (!started) {
      try {
        // Set before subscribing, so any later start only updates streamId.
        started = true;
        PlatformClient.getMessaging().subscribe(StreamingMechanics.CHUNKS_TOPIC, this);
        PlatformClient.getMessaging().subscribe(StreamingMechanics.CLOSE_TOPIC, this);
        Message openMessage = StreamingMechanics.createOpenMessage(streamId);
        PlatformClient.getMessaging().post(openMessage, StreamingMechanics.OPEN_TOPIC);
      } catch (JMSException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void stop() {
    if (started) {
      try {
        PlatformClient.getMessaging().unsubscribe(StreamingMechanics.CHUNKS_TOPIC, this);
        PlatformClient.getMessaging().unsubscribe(StreamingMechanics.CLOSE_TOPIC, this);
        buffer.close();
        started = false;
      } catch (JMSException e) {
        report(e);
      }
    }
  }

  public MessageStreamBuffer<T> getBuffer() {
    return buffer;
  }

  @Override
  public void onMessage(Message message) {
    try {
      if (!StreamingMechanics.correlationId(streamId).equals(message.getJMSCorrelationID()))
        return;
      message.acknowledge();
    } catch (JMSException e) {
      report(e);
      return;
    }
    if (message instanceof ObjectMessage) {
      ObjectMessage msg = (ObjectMessage) message;

      boolean isStop = false;
      try {
        // If the flag cannot be read, isStop stays false and the message is handled as a chunk.
        isStop = StreamingMechanics.isCloseSignal(msg);
      } catch (JMSException e) {
        report(e);
      }

      if (isStop) {
        isRemoteStopped = true;
        stop();
        return;
      }

      Object data;
      try {
        data = msg.getObject();
      } catch (JMSException e) {
        throw new RuntimeException(e);
      }
      // isClosed needs both a close and an empty buffer, so after stop, chunks are still pushed
      // until the buffer drains.
      if (!buffer.isClosed()) {
        if (packager != null) {
          data = packager.unpack(data);
        }
        // Blocks the calling thread while the buffer is full (capacity 10 by default).
        buffer.push((T) data);
      }
    }
  }

  @Override
  public Iterator<T> iterator() {
    return buffer;
  }
}
