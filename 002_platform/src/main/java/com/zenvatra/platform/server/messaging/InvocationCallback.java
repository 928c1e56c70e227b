package com.zenvatra.platform.server.messaging;

/**
 * An interface to a callback handler fired when the invocation context has completed the request
 * transaction and has received the response message.
 * <p>
 * The most important play here is more to let client streaming components know about the
 * finalization of the transaction without handing off the response message itself.
 */
public interface InvocationCallback<T> {

    /**
     * This will be called when the request/response pair has been finished, after the waiting
     * sender has been notified ({@link InvocationContext#getResult(long)} method).
     * 
     * @param context the invocation context that has just got the response.
     */
    void completed(InvocationContext<T> context);
}
