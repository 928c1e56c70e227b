/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationType;

public class DeleteMutation extends Mutation {
    public DeleteMutation() {
        operationType = OperationType.DELETE;
    }
}
