/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.query.SourceLocation;

import java.util.Arrays;

public class QueryValidationMessage {
    public final SourceLocation location;
    public final String key;
    public final Object[] args;

    QueryValidationMessage(SourceLocation location, String key, Object[] args) {
        this.location = location;
        this.key = key;
        this.args = args;
    }

    public static QueryValidationMessage error(SourceLocation location, String key, Object... args) {
        return new QueryValidationMessage(location, key, args);
    }

    @Override
    public String toString() {
        return "error at " + location + ": " + key + " " + Arrays.toString(args);
    }
}
