/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages a validator gives a mutation; a failed response means the validation could not
 * be done.
 */
public class OperationResponse {
    public final List<QueryValidationMessage> messages = new ArrayList<>();
    public boolean failed;

    public static OperationResponse createFailed() {
        OperationResponse response = new OperationResponse();
        response.failed = true;
        return response;
    }

    public void add(QueryValidationMessage message) {
        messages.add(message);
    }
}
