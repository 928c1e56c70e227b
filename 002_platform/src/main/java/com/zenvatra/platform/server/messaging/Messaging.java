/*
 * Wraps the JMS ConnectionFactory taken from the local server in a lazily built per-VM instance;
 * static methods create it on first use and delegate to instance methods sharing one connection
 * and one session opened on demand. Posting uses a short-lived non-persistent producer per
 * message, and subscribing keeps one consumer per topic and listener pair so it can be closed
 * later. Shutdown force-closes consumers still registered, closes the session and clears the
 * instance, so the next static call builds a new one.
 */
package com.zenvatra.platform.server.messaging;

import com.zenvatra.platform.server.LocalServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.log4j.Logger;

/**
 * This class represents a "singleton" JMS connection used for messaging in the VM.
 */
public class Messaging implements ConnectionFactory {

    public static final Logger log = Logger.getLogger(Messaging.class);

    static Messaging inst;

    ConnectionFactory cf;
    Connection conn;
    Session session;

    public static void shutdown() throws JMSException {
        if (inst != null)
            inst.doShutdown();
        // If doShutdown throws, the exception propagates before inst is reset.
        inst = null;
    }

    /**
     * Synchronized on the class so concurrent first calls build one instance; LocalServer must
     * hold a server before the first messaging call.
     */
    public static synchronized void ensureMQ() {
        if (inst == null) {
            ConnectionFactory cf = (ConnectionFactory) LocalServer.getSubsystem(ConnectionFactory.class);
            inst = new Messaging(cf);
        }
    }

    public static void post(Message msg, String topic) throws JMSException {
        ensureMQ();
        inst.doPost(msg, topic);
    }

    public static void subscribe(String topic, MessageListener listener) throws JMSException {
        ensureMQ();
        inst.doSubscribe(topic, listener);
    }

    public static void unsubscribe(String topic, MessageListener listener) throws JMSException {
        ensureMQ();
        inst.doUnsubscribe(topic, listener);
    }

    public static ObjectMessage createObjectMessage() throws JMSException {
        ensureMQ();
        return inst.doCreateObjectMessage();
    }

    /**
     * Keyed by topic and listener, so each subscriber of a topic keeps its own consumer.
     */
    Map<List<Object>, MessageConsumer> consumers = new ConcurrentHashMap<List<Object>, MessageConsumer>();

    protected Messaging(ConnectionFactory cf) {
        this.cf = cf;
    }

    protected void doShutdown() throws JMSException {
        if (consumers.size() > 0) {
            log.warn(String.format("There are %d message consumers which are still connected...", consumers.size()));
            for (List<Object> key : consumers.keySet()) {
                // Keys are List.of(topic, listener), so element 0 is the topic.
                Object topic = key.get(0);
                log.warn(String.format("force closing the consumer for topic %s ...", topic));
                MessageConsumer consumer = consumers.get(key);
                try {
                    consumer.close();
                } catch (JMSException e) {
                    log.error(String.format("Error while force-closing consumer for topic %s : %s", topic, e.toString()));
                }
            }
        }
        log.info("closing the JMS session...");
        // no session exists if a connection was never established
        if (session != null)
            session.close();
    }

    protected void doPost(Message msg, String topic) throws JMSException {
        ensureConnection();

        Topic sessionTopic = session.createTopic(topic);
        MessageProducer publisher = session.createProducer(sessionTopic);
        // NON_PERSISTENT lets the provider skip storing the message, so it may be lost if the
        // provider fails.
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        publisher.send(msg);
        publisher.close();
    }

    protected void doSend(Message msg, String topic) throws JMSException {
        ensureConnection();

        Topic sessionTopic = session.createTopic(topic);
        MessageProducer publisher = session.createProducer(sessionTopic);
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        publisher.send(msg);
        publisher.close();
    }

    protected ObjectMessage doCreateObjectMessage() throws JMSException {
        ensureConnection();
        return session.createObjectMessage();
    }

    protected void doSubscribe(String topic, MessageListener listener) throws JMSException {
        ensureConnection();
        Topic sessionTopic = session.createTopic(topic);
        MessageConsumer consumer = session.createConsumer(sessionTopic);
        consumer.setMessageListener(listener);
        // Subscribing again with the same topic and listener overwrites the entry, so only the
        // newest consumer is tracked for unsubscribe and shutdown.
        consumers.put(List.of(topic, listener), consumer);

    }

    protected void doUnsubscribe(String topic, MessageListener listener) throws JMSException {
        // A freshly built List.of key equals the stored one by value; no connection is needed
        // here, and an unknown pair is ignored.
        MessageConsumer consumer = consumers.get(List.of(topic, listener));
        if (consumer != null) {
            consumer.close();
            consumers.remove(List.of(topic, listener));
        }
    }

    /**
     * Synchronized so the connection and session are created once; the connection is started first
     * so consumers get deliveries, and the session is non-transacted with automatic
     * acknowledgement.
     */
    private synchronized void ensureConnection() throws JMSException {
        ensureMQ();

        if (conn == null) {
            conn = cf.createConnection();
            conn.start();
        }

        if (session == null)
            session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @Override
    public Connection createConnection() throws JMSException {
        return cf.createConnection();
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        return cf.createConnection(userName, password);
    }

    /**
     * Logs instead of throwing, and unlike shutdown() leaves the static instance set.
     */
    public void close() {
        try {
            doShutdown();
        } catch (JMSException e) {
            log.error(String.format("Error while closing the messaging: %s", e.toString()));
        }
    }

}
