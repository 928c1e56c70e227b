/*
 * Sends values of one stream as chunk messages; write casts each chunk to Serializable, so any
 * other value throws ClassCastException.
 */
package com.zenvatra.platform.messaging;

import java.io.Serializable;

import javax.jms.JMSException;

public class MessageStreamPublisher<T> {
  long streamId;

  public MessageStreamPublisher(long streamId) {
    this.streamId = streamId;
  }

  public void write(T chunk) throws JMSException {
    StreamingMechanics.postChunk(streamId, (Serializable) chunk);
  }

  public long getStreamId() {
    return streamId;
  }
}
