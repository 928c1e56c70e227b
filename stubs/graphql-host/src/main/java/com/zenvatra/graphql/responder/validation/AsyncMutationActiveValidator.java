/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder.validation;

import com.zenvatra.graphql.responder.UpdateExecution;

public interface AsyncMutationActiveValidator extends MutationActiveValidator {
    /**
     * @return the callback that validates the request, or null when there is nothing to check
     */
    AsyncMutationActiveValidatorCallback createAsyncValidator(UpdateExecution update, ActiveValidationContext context);
}
