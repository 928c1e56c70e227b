/*
 * Rejects a create or id-changing update whose target id already exists, either in the store or
 * among objects tracked from earlier updates. createAsyncValidator collects the ids up front and
 * returns no callback for deletes or when no ids are found. The callback's invokeAsync runs one
 * store query for all ids, and completeValidation then checks each id against the result.
 * completeValidation also records every collected id, with its shape, in the context's shared
 * tracked-objects map, so later validation sees these objects as existing.
 */
package com.zenvatra.platform.dynamicvalidator;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidator;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Order(10)
public class IdExistenceValidator implements AsyncMutationActiveValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String ID = "id";

    @Override
    public MutationActiveValidator.Phase getPhase() {
        return MutationActiveValidator.Phase.PRE_TX;
    }

    @Override
    public AsyncMutationActiveValidatorCallback createAsyncValidator(final UpdateExecution update,
            final ActiveValidationContext context) {
        final OperationType operation = update.getOperation().getOperationType();
        if (OperationType.DELETE.equals(operation)) {
            return null;
        }

        // Keyed by id in insertion order, so errors come out in change order. If two changes carry
        // the same id, the later change's source location and shape overwrite the earlier ones, so
        // only one error is reported for that id.
        final Map<String, Pair<SourceLocation, Shape>> createIds = new LinkedHashMap<>();
        for (final Change change : update.getOperation().getChanges()) {
            if (OperationType.CREATE.equals(change.getType())) {
                createIds.put(change.getId(), Pair.of(change.getSourceLocation(), change.getShape()));
            } else if (OperationType.UPDATE.equals(change.getType())) {
                // An update is only checked when it sets the "id" property; its raw value is cast
                // to String, which assumes ids arrive as strings.
                getIdPropertyChange(change).ifPresent(propChange -> {
                    String idValue = (String)propChange.getRawValue();
                    createIds.put(idValue, Pair.of(change.getSourceLocation(), change.getShape()));
                });
            }
        }

        if (createIds.isEmpty()) {
            return null;
        }

        return new AsyncMutationActiveValidatorCallback() {
            private RdfTree storeResult;

            @Override
            public void invokeAsync() {
                storeResult = performStoreSearch(context, createIds, update.isSilent(), update.getOperationOptions());
            }

            @Override
            public OperationResponse completeValidation() {
                // A null result means invokeAsync never stored a query result, so the whole
                // validation fails instead of passing silently.
                if (storeResult == null) {
                    return OperationResponse.createFailed();
                }

                Map<String, ActiveValidationContext.ObjectData> trackedObjects = context.getTrackedObjects();
                OperationResponse response = new OperationResponse();
                createIds.forEach((id, info) -> {
                    if (alreadyPresent(storeResult, id, trackedObjects.keySet())) {
                        SourceLocation location = info.getLeft();
                        reportError(response, id, location);
                    }
                    Shape shape = info.getRight();
                    // Runs even when a duplicate was reported, so the id becomes tracked either
                    // way. Its shape id is overwritten with this change's shape.
                    trackedObjects.computeIfAbsent(id, ActiveValidationContext.ObjectData::create).setShapeId(shape.getId());
                });
                return response;
            }

            @Override
            public MutationActiveValidator getValidator() {
                return IdExistenceValidator.this;
            }
        };
    }

    private Optional<PropertyChange> getIdPropertyChange(Change createChange) {
        // Takes only the first property change named "id" if several are present.
        return createChange.getChanges().stream().filter(propChange -> ID.equals(propChange.getName())).findFirst();
    }

    private RdfTree performStoreSearch(ActiveValidationContext context,
            Map<String, Pair<SourceLocation, Shape>> createIds, boolean silent,
            OperationBuilderOptions operationOptions) {
        if (!silent) {
            LOGGER.info("Checking {} entities for existence: {}", createIds.size(), createIds.keySet());
        }
        return context.getStoreInvoker().executeObjectQuery(
                context.getSoml(),
                createIds.keySet(), true,
                operationOptions
        );
    }

    private boolean alreadyPresent(RdfTree storeSearchResult, String id, Set<String> createdInPreviousUpdate) {
        // The tracked set is checked first, so an id created by an earlier update is a duplicate
        // even though no triple for it is found at any depth in the store result.
        return createdInPreviousUpdate.contains(id)
                || !storeSearchResult.findAtAnyDepth(id, null, null).isEmpty();
    }

    private void reportError(OperationResponse response, final String duplicate, SourceLocation location) {
        response.add(QueryValidationMessage.error(location, "mutation.id.create.duplicate", duplicate));
    }
}
