/*
 * Converts stream values to and from a Serializable message body.
 */
package com.zenvatra.platform.messaging;

import java.io.Serializable;

public interface MessageValuePackager<T> extends Serializable {
  Serializable pack( T value );
  T unpack( Object data );
}
