/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The triples a query gave.
 */
public class RdfTree {
    final List<Triple> triples;

    public RdfTree(List<Triple> triples) {
        this.triples = triples;
    }

    public List<Triple> getAllTriples() {
        return triples;
    }

    /**
     * @return the triples that match the given parts; null matches any
     */
    public List<Triple> findAtAnyDepth(String subject, String predicate, Object object) {
        return triples.stream().filter(t -> (subject == null || subject.equals(t.getSubject()))
                && (predicate == null || predicate.equals(t.getPredicate()))
                && (object == null || Objects.equals(object, t.getObject()))).collect(Collectors.toList());
    }

    public ValueReader getValueReader() {
        return new ValueReader();
    }
}
