/*
 * Tracks one request/response exchange: a caller blocks in getResult on a private monitor until
 * setResultMessage stores the reply and wakes it, then the optional callback runs. Ids come from
 * the method name plus thread id and clock; request and response ids add fixed suffixes.
 */
package com.zenvatra.platform.server.messaging;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * An object of this class identifies a request/response pair that has been sent to the system, and
 * the statuses and object linking are managed via this context.
 * 
 * @param <T> Type of the object returned in {@link #getResult(long)} method
 */
public class InvocationContext<T> {

    String id;
    MessageListener listener;
    InvocationCallback<T> callback;
    ObjectMessage resultMessage = null;
    /**
     * Monitor used only by the wait in getResult and the notifyAll in completed.
     */
    Object event = new Object();
    ObjectMessage requestMessage;
    boolean interrupted = false;

    public InvocationContext(ObjectMessage requestMessage) throws JMSException {
        this.id = requestMessage.getJMSCorrelationID();
        this.requestMessage = requestMessage;
    }

    public void setResultMessage(ObjectMessage resultMessage) {
        this.resultMessage = resultMessage;
        completed();
    }

    protected void completed() {
        synchronized (event) {
            event.notifyAll();
        }
        if (callback != null)
            callback.completed(this);
    }

    static String makeId(String methodName) {
        // For method "search" on thread 12 at millis 1000 this gives "search_12-1000".
        return methodName + String.format("_%d-%d", Thread.currentThread().getId(), System.currentTimeMillis());
    }

    public InvocationContext(String methodName) {
        this.id = makeId(methodName);
        this.callback = null;
    }

    public InvocationContext(String methodName, InvocationCallback<T> callback) {
        this.id = makeId(methodName);
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public String getRequestId() {
        return getId() + "_request";
    }

    public String getResponseId() {
        return getId() + InvocationMechanics.RESPONSE_SUFFIX;
    }

    public InvocationCallback<T> getCallback() {
        return callback;
    }

    public T getResult() {
        // Integer.MAX_VALUE milliseconds is roughly 24.8 days.
        return getResult(Integer.MAX_VALUE);
    }

    @SuppressWarnings("unchecked")
    public T getResult(long timeout) {
        synchronized (event) {
            // A reply stored before this call is returned without waiting; after one wait, whether
            // woken or timed out, the null check below decides.
            if (resultMessage == null)
                try {
                    event.wait(timeout);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to callers by restoring the thread's status,
                    // then returns null.
                    interrupted = true;
                    Thread.currentThread().interrupt();
                    return null;
                }
            if (resultMessage != null)
                try {
                    // A reply flagged as an error carries a Throwable, rethrown wrapped; if that
                    // object is null the method goes on and returns null.
                    boolean isError = resultMessage.getBooleanProperty(InvocationMechanics.ERROR_PROPERTY);
                    if (isError) {
                        Throwable t = (Throwable) resultMessage.getObject();
                        if (t != null)
                            throw new RuntimeException(t);
                    }

                    Object val = resultMessage.getObject();
                    return (T) val;
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            else
                return null;
        }
    }
}
