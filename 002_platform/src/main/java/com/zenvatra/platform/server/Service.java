package com.zenvatra.platform.server;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation used to mark a subsystem object that is to be exported for Client use.
 * <p>
 * The name attribute is used to identify the 'client API' name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Service {
    /**
     * Logical service name to be used as a key to the service in the Subsystems registry in the
     * container.
     * 
     * @return the string
     */
    String name();

}
