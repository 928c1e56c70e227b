/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.soaas.common;

public class StringManipulation {
    /**
     * GraphQL names can't hold ':', so a short IRI such as "ex:name" becomes "ex_name".
     */
    public static String toGraphQlModelName(String id) {
        return id.replace(':', '_');
    }
}
