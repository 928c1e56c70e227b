/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * A mutation of objects of one response type, as a list of changes.
 */
public class Mutation {
    public OperationType operationType;
    public List<Change> changes = new ArrayList<>();
    public Shape responseTypeInstance;

    public OperationType getOperationType() {
        return operationType;
    }

    public List<Change> getChanges() {
        return changes;
    }

    public Shape getResponseTypeInstance() {
        return responseTypeInstance;
    }
}
