package com.zenvatra.platform.server;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation that can be used to adorn methods of service classes through which method
 * invocation is permitted.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceMethod {

}
