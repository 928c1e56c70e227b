/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.mutation;

public class ReferenceId {
    /**
     * A reference id ("_:name") points at a change of the same request rather than at an object id.
     */
    public static boolean isNotReferenceId(String value) {
        return !value.startsWith("_:");
    }
}
