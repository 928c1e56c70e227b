package com.zenvatra.platform.server;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation indicating a method that wants to be called when the consuming platform is about to
 * terminate and though tasks that scale beyond the lifetime of the Platform instance (e.g. closing
 * a files or sockets) must be finished.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Shutdown {

}
