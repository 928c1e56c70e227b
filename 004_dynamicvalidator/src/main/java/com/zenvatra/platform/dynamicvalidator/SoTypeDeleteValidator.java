/*
 * For delete mutations, verifies that each targeted id exists in the store and has the type the
 * mutation's shape expects. Ids of tracked objects are skipped both when the callback is built and
 * again at completion. invokeAsync queries the store for the remaining ids. completeValidation
 * walks every type triple in the result: it reports a mismatch for a wrongly typed id and removes
 * each checked id from the pending map. Ids left with no type triple are reported as invalid for
 * the mutation's response type.
 */
package com.zenvatra.platform.dynamicvalidator;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidator;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.Shape;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.rdf.Triple;
import com.zenvatra.soaas.common.rdf.ValueReader;
import com.zenvatra.validator.mutation.SoTypeValidator;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Order(30)
public class SoTypeDeleteValidator implements AsyncMutationActiveValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private SoTypeValidator soTypeValidator = new SoTypeValidator();

    @Override
    public MutationActiveValidator.Phase getPhase() {
        return MutationActiveValidator.Phase.PRE_TX;
    }

    @Override
    public AsyncMutationActiveValidatorCallback createAsyncValidator(final UpdateExecution request, final ActiveValidationContext context) {
        if (!(request.getOperation() instanceof DeleteMutation)) {
            return null;
        }
        Map<String, Change> idTypes = new HashMap<>();
        List<Change> changes = request.getOperation().getChanges();
        for (final Change change : changes) {
            // Ids are keyed in a HashMap, so a later change for the same id replaces the earlier
            // one, and changes without an entity id are ignored.
            change.getEntityId().ifPresent(id -> idTypes.put(id, change));
        }
        // Tracked ids are taken out before any store query, and no callback is returned if none
        // remain.
        idTypes.keySet().removeIf(context.getTrackedObjects()::containsKey);

        if (idTypes.isEmpty()) {
            return null;
        }

        if (!request.isSilent()) {
            LOGGER.info("Checking {} entities if exists and have correct type on delete: {}", idTypes.size(), idTypes.keySet());
        }

        return new AsyncMutationActiveValidatorCallback() {
            private RdfTree rdfTree;

            @Override
            public void invokeAsync() {
                rdfTree = context.getStoreInvoker().executeObjectQuery(request.getSchema(), idTypes.keySet(), true, request.getOperationOptions());
            }

            @Override
            public OperationResponse completeValidation() {
                if (rdfTree == null) {
                    return OperationResponse.createFailed();
                }
                // Repeats the filter against the tracked map as it stands at completion, since
                // that map is shared and can gain entries after the callback was built.
                idTypes.keySet().removeIf(context.getTrackedObjects()::containsKey);
                ValueReader reader = rdfTree.getValueReader();
                OperationResponse resp = new OperationResponse();
                // Because each checked id is removed from the map, only the first type triple
                // found for an id is ever compared.
                for (Triple triple : rdfTree.findAtAnyDepth(null, "http://www.zenvatra.com/semantic-object/type", null)) {
                    if (context.getTrackedObjects().containsKey(triple.getSubject())) {
                        idTypes.remove(triple.getSubject());
                        continue;
                    }

                    checkIdValidity(idTypes, resp, triple, reader);
                }
                // Whatever is still in the map had no type triple in the result, so its object is
                // treated as missing and reported against the response type.
                for (Map.Entry<String, Change> change : idTypes.entrySet()) {
                    soTypeValidator.addErrorMessage(change.getValue().getSourceLocation(), resp, "mutation.filter.type.invalid",
                            change.getKey(), request.getOperation().getResponseTypeInstance().getType().toString());
                }

                return resp;
            }

            @Override
            public MutationActiveValidator getValidator() {
                return SoTypeDeleteValidator.this;
            }
        };
    }

    private void checkIdValidity(Map<String, Change> idTypes, OperationResponse resp, Triple triple, ValueReader reader) {
        String dbId = triple.getSubject();
        if (!idTypes.containsKey(dbId)) {
            return;
        }
        // A type value that doesn't read as a String gets no mismatch error but is still removed
        // below, so it is not reported as invalid either.
        Object dbType = reader.read(triple.getObject());
        Change change = idTypes.get(dbId);
        Object expectedType = change.getShape().getType();

        if (dbType instanceof String && !isTypeMatching(dbType, change)) {
            soTypeValidator.addErrorMessage(change.getSourceLocation(), resp, "mutation.filter.type.mismatch",
                    dbId, expectedType.toString(),
                    change.getShape().getContainedIn().resolveByType((String) dbType, Shape::asGraphQl));
        }
        // Removal happens for matching and mismatching ids alike, so a type mismatch is never also
        // reported as an invalid id.
        idTypes.remove(dbId);
    }

    private boolean isTypeMatching(Object dbType, Change change) {
        //Here we compare either with asGraphQl = ChangeType for non abstract
        String graphQlName = change.getShape().asGraphQl();
        if (graphQlName.equals(dbType)) {
            return true;
        }
        //Here we compare with 'dbType' with asType = ChangeType for abstract
        Shape shape = change.getShape().getContainedIn().getByType((String) dbType);
        if (shape == null) {
            return false;
        }
        return shape.getId().equals(
                //this gets the concrete subType if we have concrete type input or we remain with abstract type
                change.getShape().getId());
    }
}
