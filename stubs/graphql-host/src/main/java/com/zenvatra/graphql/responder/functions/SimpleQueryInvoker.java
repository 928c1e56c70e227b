/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder.functions;

import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Value;

/**
 * Runs a query whose filter selects objects by id.
 */
public class SimpleQueryInvoker {
    final StoreInvoker store;

    public SimpleQueryInvoker(Supplier<String> endpoint, StoreInvoker store) {
        this.store = store;
    }

    /**
     * @return the triples of the ids in the query's IN filter, or nothing without such a filter
     */
    public Optional<TransformContext> query(Query query, boolean types, OperationBuilderOptions options) {
        ExpressionsFactory.Term where = query.getArguments() == null ? null : query.getArguments().getWhere();
        if (where == null || !"IN".equals(where.operator)) {
            return Optional.empty();
        }
        return Optional.of(new TransformContext(store.describe(
                where.operands.stream().map(id -> ((Value) id).stringValue()).collect(Collectors.toSet()))));
    }
}
