package com.zenvatra.platform.server;

/**
 * The Class ServerCreationException signals problem during the construction of a local server.
 */
public class ServerCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used for the interface check; the Throwable form wraps reflection errors.
     */
    public ServerCreationException(String message) {
        super(message);
    }

    public ServerCreationException(Throwable t) {
        super(t);
    }

}
