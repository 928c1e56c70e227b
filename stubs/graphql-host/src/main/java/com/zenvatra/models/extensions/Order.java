/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.extensions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Validators run in ascending order of this value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    int value();
}
