/*
 * Bounded blocking buffer that also serves as an Iterator over the values pushed into it. A
 * producer thread pushes values, blocking while the queue is full, and close marks the end. A
 * reader's hasNext waits on a lazily created lock object until a value or a close arrives, and
 * keeps one value prefetched in theNext. The buffer counts as closed only once close was called
 * and the queue is empty, so values pushed before close are still read.
 */
package com.zenvatra.platform.messaging;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageStreamBuffer<T> implements Serializable, Iterator<T> {
  private static final long serialVersionUID = 1L;
  public static final int DEFAULT_CAPACITY = 10;

  ArrayBlockingQueue<T> queue;
  volatile boolean closed = false;
  /**
   * Value taken from the queue but not yet returned by next.
   */
  T theNext;

  /**
   * Lock object the reader waits on; the first hasNext that has to wait creates it, so wakeup does
   * nothing before then.
   */
  volatile Object event = null;

  public MessageStreamBuffer() {
    this(DEFAULT_CAPACITY);
  }

  public MessageStreamBuffer( int capacity ) {
    queue = new ArrayBlockingQueue<>(capacity);
  }

  public boolean isClosed() {
    return queue.isEmpty() && closed;
  }

  public void push( T value ) {
    assertNotClosed();
    try {
      // Waits for space as long as needed, so a full buffer blocks the pushing thread until the
      // reader takes values.
      queue.offer(value, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    wakeup();
  }

  public void close() {
    closed = true;
    wakeup();
  }

  public void wakeup() {
    if ( event != null ) {
      synchronized ( event ) {
        event.notifyAll();
      }
    }
  }

  protected void assertNotClosed() {
    if (isClosed()) {
      throw new IllegalStateException("iterator is closed");
    }
  }

  @Override
  public boolean hasNext() {
    // A value already taken from the queue is still to be delivered, closed or not.
    if ( isClosed() && theNext == null ) {
      return false;
    }
    if ( theNext != null ) {
      return true;
    }

    while ( theNext == null ) {
      if (queue.isEmpty()) {
        if (isClosed()) {
          return false;
        }

        if (event == null) {
          event = new Object();
        }

        synchronized (event) {
          try {
            // Checked again under the lock, so a push or close after the check above still wakes us.
            if (queue.isEmpty() && !closed) {
              event.wait();
            }
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }

      }
      theNext = queue.poll();
      if ( isClosed() )
        return theNext != null;
    }
    return true;
  }

  @Override
  public T next() {
    // Relies on hasNext having loaded theNext, and refills it from the queue when a value is
    // waiting.
    T ret = theNext; theNext = null;
    if ( !queue.isEmpty() )
      theNext = queue.poll();
    return ret;
  }

  @Override
  public void remove() {
  }
  
}
