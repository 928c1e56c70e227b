/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder.functions;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.rdf.Triple;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Answers queries from a list of triples.
 */
public class StoreInvoker {
    public static final String TYPE = "http://www.zenvatra.com/semantic-object/type";

    final List<Triple> triples;

    public StoreInvoker(List<Triple> triples) {
        this.triples = triples;
    }

    /**
     * @return the type triples of those of the ids the store holds
     */
    public RdfTree executeObjectQuery(SomlSchema schema, Collection<String> ids, boolean types, OperationBuilderOptions options) {
        return new RdfTree(triples.stream().filter(t -> ids.contains(t.getSubject()) && TYPE.equals(t.getPredicate()))
                .collect(Collectors.toList()));
    }

    /**
     * @return all triples of the given subjects
     */
    public RdfTree describe(Collection<String> ids) {
        return new RdfTree(triples.stream().filter(t -> ids.contains(t.getSubject())).collect(Collectors.toList()));
    }
}
