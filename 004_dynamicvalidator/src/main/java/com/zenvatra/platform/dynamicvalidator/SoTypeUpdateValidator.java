/*
 * Checks, before an update mutation is committed, that entities whose type descriptors the update
 * touches still end up with valid types. Affected entity ids are gathered per shape from each
 * change's entity id and precondition id selection. The returned callback then runs one query per
 * shape for the type properties of its containing shapes. It groups the returned triples by
 * subject and short predicate IRI, and passes each change with its entity's stored values to
 * SoTypeValidator. Every reported issue goes into one OperationResponse, which completeValidation
 * returns only after invokeAsync has filled it.
 */
package com.zenvatra.platform.dynamicvalidator;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.functions.SimpleQueryInvoker;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidator;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.StringManipulation;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.rdf.Triple;
import com.zenvatra.validator.mutation.SoTypeValidator;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Order(30)
public class SoTypeUpdateValidator implements AsyncMutationActiveValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared by all instances; the builder keeps no per-call state, only a static value factory.
     */
    private static SoTypeCollectQueryBuilder qBuilder = new SoTypeCollectQueryBuilder();

    private SoTypeValidator soTypeValidator = new SoTypeValidator();

    @Override
    public Phase getPhase() {
        return Phase.PRE_TX;
    }

    @Override
    public AsyncMutationActiveValidatorCallback createAsyncValidator(UpdateExecution request, ActiveValidationContext context) {
        // Returning null instead of a callback means no check runs for non-update operations or
        // updates without changes.
        if (!(request.getOperation() instanceof UpdateMutation) || request.getOperation().getChanges().isEmpty())
            return null;

        final SomlSchema schema = request.getSchema();
        final Map<Shape, Set<String>> idsToCheck = collectIdsToCheck(request, schema);
        if (idsToCheck.isEmpty())
            return null;

        if (!request.isSilent()) {
            // Ids are counted per shape set, so an id listed under two shapes counts twice:
            // {A:{x,y}, B:{x}} gives 3.
            long idCount = idsToCheck.values().stream().mapToInt(Set::size).sum();
            final String ids = idsToCheck.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.joining(", ", "[", "]"));
            LOGGER.info("Checking {} entities for valid types after update: {}", idCount, ids);
        }

        // Shapes left with no ids are dropped so that no query is built for them.
        idsToCheck.values().removeIf(Set::isEmpty);
        if (idsToCheck.isEmpty())
            return null;

        return new AsyncMutationActiveValidatorCallback() {
            // One response per callback, shared by every shape validated in invokeAsync.
            private OperationResponse response = new OperationResponse();

            @Override
            public void invokeAsync() {
                // A single invoker is reused for every shape; the endpoint is read through a
                // method reference when queried.
                SimpleQueryInvoker simpleQuery = new SimpleQueryInvoker(context::getEndpoint, context.getSparqlInvoker());
                for (Map.Entry<Shape, Set<String>> entry : idsToCheck.entrySet()) {
                    validateSingleType(entry.getKey(), entry.getValue(), request, simpleQuery, response);
                }
            }

            @Override
            public OperationResponse completeValidation() {
                return response;
            }

            @Override
            public MutationActiveValidator getValidator() {
                return SoTypeUpdateValidator.this;
            }
        };
    }

    /**
     * Queries the current type-property values of one shape's ids and validates every change of
     * the operation against them, adding issues to resp.
     */
    private void validateSingleType(Shape shape, Set<String> idsToCheck, UpdateExecution request, SimpleQueryInvoker simpleQuery, OperationResponse resp) {
        Map<String, String> iriTypeMap = new HashMap<>();
        // Builds a map from RDF property IRI to property id, which the query builder uses to find
        // which property holds each containing shape's type.
        shape.getAllProperties().forEach(collectIriType(shape, iriTypeMap));
        Query q = qBuilder.getQuery(shape, iriTypeMap, idsToCheck);
        // When the invoker returns no result, data stays null and this shape is skipped without
        // adding any issue.
        RdfTree data = simpleQuery.query(q, true, request.getOperationOptions())
                .map(TransformContext::getDataOrFail)
                .orElse(null);
        if (data == null)
            return;

        // map shape.ids -> propName -> value
        Map<String /*shape.id*/, Map<String /*gql.prop.name*/, Set<String /*gql.prop.value*/>>> descrMap = new HashMap<>();
        SomlSchema schema = request.getSchema();
        // Only triples about the checked ids are kept, keyed by subject, then by the schema's
        // short form of the predicate, with objects stored as strings so repeated values collapse.
        for (Triple t : data.getAllTriples()) {
            if (idsToCheck.contains(t.getSubject())) {
                descrMap.computeIfAbsent(t.getSubject(), k -> new HashMap<>())
                        .computeIfAbsent(schema.getPrefixes().toShortIri(t.getPredicate()), k -> new HashSet<>())
                        .add(String.valueOf(t.getObject()));
            }
        }

        // now validate by id changes
        for (Change change : request.getOperation().getChanges()) {
            Optional<String> entityId = change.getEntityId();
            // A change whose own entity id is in the set is validated directly; any other change
            // falls back to the ids in its preconditions.
            if (entityId.filter(idsToCheck::contains).isPresent()) {
                callSoTypeValidator(entityId.get(), change, resp, descrMap);
            } else {
                // otherwise resolve the ids from the preconditions
                validateExpressionIds(descrMap, resp, change, idsToCheck);
            }
        } // end changes
    }

    /**
     * For each (property id, property shape) pair, the property is looked up again by name on the
     * shape, and its RDF IRI is mapped to the id with putIfAbsent, so the first property seen wins
     * when two share an IRI.
     */
    private static BiConsumer<String, PropertyShape> collectIriType(Shape shape, Map<String, String> iriTypeMap) {
        return (propId, propShape) -> {
            Optional<PropertyShape> property = shape.getProperty(propShape.getName());
            property.ifPresent(prop -> {
                iriTypeMap.putIfAbsent(prop.getRdfProperty(), propId);
            });
        };
    }

    /**
     * Only changes that SoTypeValidator says affect descriptors are kept; their entity id and
     * precondition ids are all filed under the change's shape, and the sets drop duplicates.
     */
    private Map<Shape, Set<String>> collectIdsToCheck(UpdateExecution request, SomlSchema schema) {
        // collect all entity ids of shapes that need validation
        Map<Shape, Set<String>> idsToCheck = new HashMap<>();
        for (Change change : request.getOperation().getChanges()) {
            // first, decide if we want to consider a change for type validation
            if (soTypeValidator.changeAffectsDescriptors(schema, change)) {
                Shape shape = change.getShape();
                change.getEntityId().ifPresent(id -> idsToCheck.computeIfAbsent(shape, (k) -> new HashSet<>()).add(id));
                if (change.hasPreconditions()) {
                    for (String id : change.getPreconditions().getIdSelection()) {
                        idsToCheck.computeIfAbsent(shape, k -> new HashSet<>()).add(id);
                    }
                }
            }
        }
        return idsToCheck;
    }

    private void validateExpressionIds(Map<String, Map<String, Set<String>>> descrMap, OperationResponse resp, Change change, Set<String> idsToCheck) {
        // Without preconditions or with an empty id selection there is nothing to resolve, so no
        // issue is added.
        if (!change.hasPreconditions() || change.getPreconditions().getIdSelection().isEmpty())
            return;

        for (String id : change.getPreconditions().getIdSelection()) {
            // Precondition ids not gathered for this shape are ignored here.
            if (idsToCheck.contains(id)) {
                callSoTypeValidator(id, change, resp, descrMap);
            }
        }
    }

    private void callSoTypeValidator(String id, Change change, OperationResponse resp, Map<String, Map<String, Set<String>>> descrMap) {
        // An id with no returned triples is given an empty value map, so the validator sees it as
        // having no stored descriptor values.
        final Map<String, Set<String>> changeDescMap = descrMap.computeIfAbsent(id, k -> new HashMap<>());
        // Each issue the validator reports is passed straight into the shared response.
        this.soTypeValidator.validateCreateChange(
                change,
                changeDescMap,
                resp::add);
    }

    /**
     * Builds a query for one shape restricted to given ids that selects only the type properties
     * of the shapes it is contained in.
     */
    public static class SoTypeCollectQueryBuilder {
        private static final ValueFactory vf = SimpleValueFactory.getInstance();

        protected Query getQuery(Shape shape, Map<String, String> iriTypeMap, Collection<String> ids) {
            Query q = new Query();
            final String typeName = shape.asGraphQl();
            // The query is named after the GraphQL type with a lower-case first letter, e.g.
            // "Person" becomes "person".
            q.setName(StringUtils.uncapitalize(typeName));
            q.setReturnType(typeName);
            q.setReturnTypeInstance(shape);
            Arguments args = new Arguments();
            // The where clause is an IN term over the ids converted to IRIs.
            args.setWhere(ExpressionsFactory.term("IN", ids.stream()
                    .map(vf::createIRI)
                    .collect(Collectors.toList())));
            q.setArguments(args);
            q.setSelections(new LinkedList<>());

            // A containing shape adds a selection only when it has a type and its type-property
            // IRI was mapped from one of this shape's properties.
            shape.getContainedIn().forEach((shId, sh) -> {
                if (sh.getType() == null)
                    return;

                if (!iriTypeMap.containsKey(sh.getTypePropIri()))
                    return;

                final String prop = iriTypeMap.get(sh.getTypePropIri());
                // Selections carry the converted GraphQL name, so that is what is compared and set.
                final String selectionName = StringManipulation.toGraphQlModelName(prop);
                if (q.getSelections().stream().anyMatch(sel -> sel.getName().equals(selectionName)))
                    // skip duplicate property.
                    return;

                final Selection sel = new Selection();
                sel.setName(selectionName);
                sel.setDefinedIn(typeName);
                sel.setDefinedInType(shape);
                sel.setSelections(new LinkedList<>());
                // Marked as not requested by the user and as a collection, since an entity may
                // hold several type values.
                sel.setRequestedByUser(false);
                sel.setCollection(true);
                sel.setArguments(new Arguments());
                sel.setParent(q);
                q.getSelections().add(sel);
            });

            return q;
        }
    }
}
