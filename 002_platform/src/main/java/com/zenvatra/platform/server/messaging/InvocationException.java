package com.zenvatra.platform.server.messaging;

/**
 * An exception that may occur in remote method invocation scenarios.
 */
public class InvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvocationException(String message, Throwable e) {
        super(message, e);
    }

    public InvocationException(Throwable e) {
        super(e);
    }

    public InvocationException(String message) {
        super(message);
    }

    /**
     * Has neither message nor cause, so getMessage returns null.
     */
    public InvocationException() {

    }
}
