package com.zenvatra.platform.server;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation that indicates a method that needs to be invoked for the startup of the server
 * infrastructure.
 * <p>
 * This means any location in code where a default constructor is not allowed and the class has no
 * means to initiate itself. On the other hand the annotation is mostly used in the Plugin context,
 * since the server is always explicitly started and the user is aware of it, so this annotation can
 * be interpreted as a method marked to be invoked once the plugin has been successfully installed
 * into the container.
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Startup {

}
