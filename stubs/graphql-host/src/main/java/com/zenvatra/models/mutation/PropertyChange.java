/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.mutation;

import java.util.Collection;
import java.util.Collections;

/**
 * A new value, or a collection of values, of one property.
 */
public class PropertyChange {
    public final String name;
    public final Object value;

    public PropertyChange(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getRawValue() {
        return value;
    }

    public Collection<?> getValueAsCollection() {
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }
}
