/*
 * Serializable iterator over one message stream, backed by a MessageStreamSubscriber. When built
 * with a stream ID it subscribes lazily: the first hasNext, next or remove starts the subscriber,
 * and each call then goes to the subscriber's buffer.
 */
package com.zenvatra.platform.messaging;

import java.io.Serializable;
import java.util.Iterator;

public class MessageStreamIterator<T> implements Iterator<T>, Serializable {
  private static final long serialVersionUID = 1L;

  protected long streamId;
  protected MessageStreamSubscriber<T> subscriber = null;

  /**
   * streamId still holds its default 0 here, so this constructor starts the subscriber on stream 0
   * at once.
   */
  public MessageStreamIterator() {
    subscriber = new MessageStreamSubscriber<T>();
    subscriber.start(streamId);
  }

  public MessageStreamIterator( long streamId ) {
    this.streamId = streamId;
    subscriber = new MessageStreamSubscriber<T>();
  }

  private void ensureReadable() {
    // Once the remote side has closed the stream, the subscriber stays stopped.
    if (! subscriber.isStarted() && ! subscriber.isRemoteStopped )
      subscriber.start(streamId);
  }

  public long getStreamId() {
    return streamId;
  }

  public void setPackager( MessageValuePackager<T> value ) {
    subscriber.setPackager(value);
  }

  public MessageValuePackager<T> getPackager() {
    return subscriber.getPackager();
  }

  @Override
  public boolean hasNext() {
    ensureReadable();
    return subscriber.iterator().hasNext();
  }

  @Override
  public T next() {
    ensureReadable();
    return subscriber.iterator().next();
  }

  @Override
  public void remove() {
    ensureReadable();
    subscriber.iterator().remove();
  }
}
