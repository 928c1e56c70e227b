/*
 * Client side of JMS messaging over ActiveMQ, keeping one connection, session, queue producer and
 * reply consumer per broker host, each created on first use. Callers subscribe listeners to
 * topics, post to topics, send to the shared client queue, or invoke a remote method. invoke
 * registers an InvocationContext under the message's correlation ID, and onMessage matches replies
 * arriving on the host's temporary queue back by that ID. Messages made by createObjectMessage are
 * stamped with that reply queue and a fresh ID, which is what invoke expects. The requests map is
 * guarded by this object's lock, which invoke and onMessage both take.
 */
package com.zenvatra.platform.client;

import com.zenvatra.platform.server.messaging.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class PlatformClientMessaging implements MessageListener {
  static final Logger log = Logger.getLogger(PlatformClientMessaging.class);
  /**
   * Broker host used by every overload without a host: the jmsHost system property, else
   * localhost.
   */
  public static final String DEFAULT_HOST = System.getProperty("jmsHost", "localhost");
  private static int ackMode = Session.AUTO_ACKNOWLEDGE;
  /**
   * Queue that send and invoke write to on each host.
   */
  private static String clientQueueName = "client.messages";
  /**
   * Counter behind correlation IDs; it is shared by all hosts, so no two messages stamped by this
   * instance share an ID.
   */
  private long mCount = 0;
  // Keyed by topic and listener, so each subscriber of a topic keeps its own consumer.
  Map<List<Object>, MessageConsumer> consumers = new ConcurrentHashMap<>();
  private boolean transacted = false;
  /**
   * Pending invocations by correlation ID, from invoke until their response arrives in onMessage.
   */
  private final Map<String, InvocationContext<?>> requests = new HashMap<>();
  /**
   * One MessagingContext per host name, filled lazily by getContext.
   */
  private final Map<String,MessagingContext> connections = new HashMap<>();

  /**
   * All JMS objects for one host; tempDest is this client's reply queue and responseConsumer reads
   * from it.
   */
  private static class MessagingContext {
    MessageProducer producer;
    Connection connection;
    ActiveMQConnectionFactory connectionFactory;
    Destination tempDest;
    Session session;
    MessageConsumer responseConsumer;
    Queue queue;
  }
  

  protected PlatformClientMessaging() {
  }

  /**
   * Closes each host's reply consumer, producer, session and connection in that order; a failure
   * is logged and the remaining steps still run.
   */
  public void close() {
    for ( MessagingContext ctx: connections.values() ) {
      ctx.tempDest = null;
      try {
        ctx.responseConsumer.close();
      } catch ( JMSException e ) {
        log.error(e);
      }
      ctx.responseConsumer = null;
      try {
        ctx.producer.close();
      } catch ( JMSException e ) {
        log.error(e);
      }
      ctx.producer = null;
      try {
        ctx.session.close();
      } catch ( JMSException e ) {
        log.error(e);
      }
      ctx.session = null;
      try {
        ctx.connection.close();
      } catch ( JMSException e ) {
        log.error(e);
      }
      ctx.connection = null;
      ctx.connectionFactory = null;
    }
  }

  public void unsubscribe( String topic, MessageListener listener ) throws JMSException {
    // List.of rejects null elements, so topic and listener must be non-null; the lookup matches
    // the key element by element.
    MessageConsumer consumer = consumers.get(List.of(topic, listener));
    if ( consumer != null ) {
      consumer.close();
      consumers.remove(List.of(topic, listener));
    } else {
      log.warn(String.format("Request to unsubscribe unknown consumer of topic %s", topic));
    }
  }

  private MessagingContext getContext( String host ) throws JMSException {
    // A failed connect throws before put, so nothing is cached and the next call tries again.
    MessagingContext ctx = connections.get(host);
    if ( ctx == null ) {
      ctx = connect(host);
      connections.put(host, ctx);
    }
    return ctx;
  }

  public void subscribe( String host, String topic, MessageListener listener ) throws JMSException {
    MessagingContext ctx = getContext(host);
    Topic sessionTopic = ctx.session.createTopic(topic);
    MessageConsumer consumer = ctx.session.createConsumer(sessionTopic);
    consumer.setMessageListener(listener);
    // The key holds no host, so unsubscribe finds this consumer by topic and listener alone.
    consumers.put(List.of(topic, listener), consumer);
  }

  public void subscribe( String topic, MessageListener listener ) throws JMSException {
    subscribe(DEFAULT_HOST, topic, listener);
  }

  protected MessagingContext connect( String host ) throws JMSException {
    MessagingContext ctx = new MessagingContext();
    ctx.connectionFactory = new ActiveMQConnectionFactory("tcp://" + host + ":61616?wireFormat.maxInactivityDuration=0");
    ctx.connectionFactory.setCloseTimeout(Integer.MAX_VALUE);
    ctx.connectionFactory.setCopyMessageOnSend(false);

    ctx.connection = ctx.connectionFactory.createConnection();

    // Starting the connection lets its consumers, including the reply consumer below, receive
    // messages.
    ctx.connection.start();

    ctx.session = ctx.connection.createSession(transacted, ackMode);

    ctx.queue = ctx.session.createQueue(clientQueueName);
    ctx.producer = ctx.session.createProducer(ctx.queue);
    // Queue sends are persistent, while post marks topic messages non-persistent.
    ctx.producer.setDeliveryMode(DeliveryMode.PERSISTENT);
    // Temporary queue for replies; stamp puts it in JMSReplyTo, and this object's onMessage
    // handles whatever arrives on it.
    ctx.tempDest =  ctx.session.createTemporaryQueue();
    ctx.responseConsumer = ctx.session.createConsumer(ctx.tempDest);
    ctx.responseConsumer.setMessageListener(this);
    return ctx;
  }

  /**
   * Handles replies only: a message whose $response property is true and which is an ObjectMessage
   * goes to the InvocationContext registered under its correlation ID, and that entry is then
   * removed. Other messages are logged or ignored, and acknowledgement is attempted after
   * handling, even when a JMS error was logged.
   */
  public synchronized void onMessage(Message message) {
    try {
      boolean isResponse = message.getBooleanProperty("$response");
      if ( isResponse ) {
        if ( message instanceof ObjectMessage ) {
          ObjectMessage oMsg = (ObjectMessage) message;
          String requestId = message.getJMSCorrelationID();

          InvocationContext<?> ctx = requests.get(requestId);
          if ( ctx != null ) {
            ctx.setResultMessage(oMsg);
            requests.remove(requestId);
          } else {
            log.warn( String.format("Unexpected response: %s (%d in queue)", requestId, requests.size()) );
          }
        }
      } else {
        log.warn( "recieved unknown (non-response) message.." );
      }
    } catch (JMSException e) {
      log.error(e);
    }
    try {
      message.acknowledge();
    } catch (JMSException e) {
      log.error(e);
    }
  }

  /**
   * Returns "0", "1", "2" and so on; synchronized so concurrent stamps never take the same value.
   */
  private synchronized String createCorrelationId() {
    return String.valueOf( mCount++ );
  }

  public void post(Message message, String topic) throws JMSException {
    post(DEFAULT_HOST, message, topic);
  }

  public void post(String host, Message message, String topic) throws JMSException {
    MessagingContext ctx = getContext(host);
    Topic sessionTopic = ctx.session.createTopic(topic);
    // A new producer for each post, closed right after the send.
    MessageProducer publisher = ctx.session.createProducer(sessionTopic);
    publisher.setDeliveryMode( DeliveryMode.NON_PERSISTENT );
    publisher.send(message);
    publisher.close();
  }

  public void send(Message message) throws JMSException {
    send(DEFAULT_HOST, message);
  }

  public void send(String host, Message message) throws JMSException {
    MessagingContext ctx = getContext(host);
    // Uses the host's producer on the client queue, not a topic.
    ctx.producer.send(message);
  }

  /**
   * Registers ctx before sending while holding the lock that onMessage also needs, so a fast reply
   * cannot be handled before its entry exists. The message must already carry a correlation ID, as
   * messages from createInvocationMessage do.
   */
  public synchronized void invoke( String host, ObjectMessage message, InvocationContext<?> ctx )
      throws JMSException, InvocationTargetException {
    String requestId = message.getJMSCorrelationID();
    // A duplicate ID throws before anything is registered or sent, leaving the earlier request in
    // place.
    if ( requests.containsKey(requestId) ) {
      throw new RuntimeException( String.format("request id duplication (%s)", requestId) );
    }
    requests.put(requestId, ctx);
    send(host, message);
  }

  public void invoke( String host, String target, String method, Object[] args, InvocationContext<?> ctx )
      throws JMSException, InvocationTargetException {
    ObjectMessage msg = createInvocationMessage(host, target, method, args);
    invoke(host, msg, ctx);
  }

  public void invoke( String target, String method, Object[] args, InvocationContext<?> ctx )
      throws JMSException, InvocationTargetException {
    invoke(DEFAULT_HOST, target, method, args, ctx);
  }

  /**
   * Builds a request with the target and method names as string properties, a $invocation flag and
   * the argument array as its body; it is already stamped with the reply queue and a correlation
   * ID.
   */
  public ObjectMessage createInvocationMessage(String host,String target, String method, Object[] invocationArgs) throws JMSException {
    ObjectMessage msg = createObjectMessage(host);
    msg.setStringProperty("$target", target);
    msg.setBooleanProperty("$invocation", true);
    msg.setStringProperty("$method", method);
    msg.setObject(invocationArgs);
    return msg;
  }
  public ObjectMessage createInvocationMessage(String target, String method, Object[] invocationArgs) throws JMSException {
    return createInvocationMessage(DEFAULT_HOST, target, method, invocationArgs);
  }

  public ObjectMessage createObjectMessage(String host) throws JMSException {
    MessagingContext ctx = getContext(host);
    ObjectMessage msg = ctx.session.createObjectMessage();
    stamp(host, msg);
    return msg;
  }

  public ObjectMessage createObjectMessage() throws JMSException {
    return createObjectMessage(DEFAULT_HOST);
  }

  /**
   * Points replies at this host's temporary queue and gives the message the next correlation ID,
   * which invoke and onMessage use to pair request and reply.
   */
  private void stamp(String host, Message message) throws JMSException {
    MessagingContext ctx = getContext(host);
    
    message.setJMSReplyTo(ctx.tempDest);
    String correlationId = createCorrelationId();
    message.setJMSCorrelationID(correlationId);
  }
  
  /**
   * Reports whether a context for the host exists or can be created; a null host means
   * DEFAULT_HOST, and a JMS failure gives false.
   */
  public boolean ping(String host) {
	  if(host == null) host = DEFAULT_HOST; 
	  try {
		  MessagingContext cntx = getContext(host);
		  return (cntx != null);
	  } catch(JMSException e) {
		  return false;
	  }
  }
}
