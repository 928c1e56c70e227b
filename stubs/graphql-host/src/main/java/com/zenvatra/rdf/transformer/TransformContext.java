/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.rdf.transformer;

import com.zenvatra.soaas.common.rdf.RdfTree;

public class TransformContext {
    final RdfTree data;

    public TransformContext(RdfTree data) {
        this.data = data;
    }

    public RdfTree getDataOrFail() {
        if (data == null) {
            throw new IllegalStateException("the query gave no data");
        }
        return data;
    }
}
