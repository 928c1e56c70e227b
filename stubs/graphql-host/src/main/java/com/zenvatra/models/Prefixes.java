/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Namespace prefixes of a schema; property names are short IRIs such as "so:type".
 */
public class Prefixes {
    /** Prefix to namespace. */
    public Map<String, String> namespaces = new LinkedHashMap<>();

    public String toShortIri(String iri) {
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            if (iri.startsWith(ns.getValue())) {
                return ns.getKey() + ":" + iri.substring(ns.getValue().length());
            }
        }
        return iri;
    }

    public String toModelShortIri(String iri) {
        return toShortIri(iri);
    }

    public String nameToShortIri(String name) {
        return name;
    }
}
