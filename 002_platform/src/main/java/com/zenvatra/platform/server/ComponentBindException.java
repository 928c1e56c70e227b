package com.zenvatra.platform.server;

/**
 * The Class ComponentBindException.
 */
public class ComponentBindException extends Exception {

    /**
     * Kept so serialized instances stay compatible while the class has no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new component bind exception.
     */
    public ComponentBindException() {
        super();
    }

    /**
     * Instantiates a new component bind exception.
     * 
     * @param message the message
     * @param e the cause
     */
    public ComponentBindException(String message, Throwable e) {
        // Keeps the underlying cause, so callers such as Management.bindToJmx pass on the original
        // JMX failure.
        super(message, e);
    }

    /**
     * Instantiates a new component bind exception.
     * 
     * @param e the cause
     */
    public ComponentBindException(Throwable e) {
        super(e);
    }
}
