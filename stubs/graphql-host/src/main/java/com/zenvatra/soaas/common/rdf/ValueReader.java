/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.soaas.common.rdf;

import org.eclipse.rdf4j.model.Value;

public class ValueReader {
    /**
     * @return the string form of an RDF value; any other object as it is
     */
    public Object read(Object value) {
        return value instanceof Value ? ((Value) value).stringValue() : value;
    }
}
