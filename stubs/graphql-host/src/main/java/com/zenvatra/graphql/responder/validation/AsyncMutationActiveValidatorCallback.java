/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder.validation;

import com.zenvatra.models.extensions.OperationResponse;

/**
 * The host calls invokeAsync, then completeValidation.
 */
public interface AsyncMutationActiveValidatorCallback {
    void invokeAsync();

    OperationResponse completeValidation();

    MutationActiveValidator getValidator();
}
