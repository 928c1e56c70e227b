package com.zenvatra.platform.server.messaging;

import java.io.Serializable;

/**
 * The Class NullValue denotes a remote method returned null as a result.
 */
public class NullValue implements Serializable {

    /**
     * A marker with no state; any instance stands for a null result.
     */
    private static final long serialVersionUID = 1L;

}
