/*
 * Builds and posts the messages of the streaming protocol through Messaging. Open, close and chunk
 * messages all carry the correlation ID "$treaming." plus the stream ID, with the same ID as a
 * long property. Open and close messages are marked by boolean properties, and a chunk carries its
 * data as the object body. All streams share the three topics, so receivers tell streams apart by
 * correlation ID.
 */
package com.zenvatra.platform.messaging;

import com.zenvatra.platform.server.messaging.Messaging;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class StreamingMechanics {
	
	static final String CORRELATION_ID_HEAD = "$treaming.";
	
	public static final String CHUNKS_TOPIC = "streaming_chunks";
	public static final String CLOSE_TOPIC = "streaming_close";
	public static final String OPEN_TOPIC = "streaming_open";
	
	public static final String STREAM_ID_PROPERTY = "stream_id";
	public static final String IS_CLOSE_PROPERTY = "is_close";
	public static final String IS_OPEN_PROPERTY = "is_open";

  public static void stamp( Message msg, long streamId ) throws JMSException {
  	String corrId = correlationId(streamId);
    msg.setJMSCorrelationID(corrId);
  }

  /**
   * For stream 42 this gives "$treaming.42"; MessageStreamSubscriber compares incoming IDs against
   * this string.
   */
  public static String correlationId( long streamId ) {
  	return CORRELATION_ID_HEAD + String.valueOf(streamId);
  }

  public static long streamId( Message msg ) throws JMSException {
  	return msg.getLongProperty(STREAM_ID_PROPERTY);
  }

  public static boolean isOpenSignal( Message msg ) throws JMSException {
    return msg.getBooleanProperty(IS_OPEN_PROPERTY);
  }

	/**
	 * A missing property reads as false under JMS, so chunk and open messages are not close
	 * signals.
	 */
	public static boolean isCloseSignal( Message msg ) throws JMSException {
		return msg.getBooleanProperty(IS_CLOSE_PROPERTY);
	}

  public static void postClose( long streamId ) throws JMSException {
    Message msg = createCloseMessage(streamId);
    Messaging.post(msg, CLOSE_TOPIC);
  }

  public static Message createOpenMessage(long streamId) throws JMSException {
  	ObjectMessage msg = Messaging.createObjectMessage();
    stamp(msg, streamId);
    msg.setLongProperty(STREAM_ID_PROPERTY, streamId);
    msg.setBooleanProperty(IS_OPEN_PROPERTY, true);
    return msg;
	}

  public static Message createCloseMessage(long streamId)
      throws JMSException {
    ObjectMessage msg = Messaging.createObjectMessage();
    stamp(msg, streamId);
    msg.setLongProperty(STREAM_ID_PROPERTY, streamId);
    msg.setBooleanProperty(IS_CLOSE_PROPERTY, true);
    return msg;
  }

  /**
   * Carries neither flag, which is how readers tell a chunk from an open or close message.
   */
  public static Message createChunkMessage( long streamId, Serializable data )
      throws JMSException {
    ObjectMessage msg = Messaging.createObjectMessage();
    stamp(msg, streamId);
    msg.setLongProperty( STREAM_ID_PROPERTY, streamId );
    msg.setObject( data );
    return msg;
  }

  public static void postChunk(long streamId, Serializable data) throws JMSException {
  	Message msg = createChunkMessage(streamId, data);
  	Messaging.post(msg, CHUNKS_TOPIC);
  }

}
