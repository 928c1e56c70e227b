/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

/**
 * One mutation request against a schema.
 */
public class UpdateExecution {
    public Mutation operation;
    public SomlSchema schema;
    public boolean silent;
    public OperationBuilderOptions operationOptions = new OperationBuilderOptions();

    public UpdateExecution(Mutation operation, SomlSchema schema) {
        this.operation = operation;
        this.schema = schema;
    }

    public Mutation getOperation() {
        return operation;
    }

    public SomlSchema getSchema() {
        return schema;
    }

    public boolean isSilent() {
        return silent;
    }

    public OperationBuilderOptions getOperationOptions() {
        return operationOptions;
    }
}
