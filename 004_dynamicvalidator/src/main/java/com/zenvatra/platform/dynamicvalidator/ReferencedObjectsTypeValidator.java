/*
 * Checks that every object referenced by a property change has a type matching that property's
 * declared range shape or one of its concrete subtypes. createAsyncValidator builds one
 * ValidationInfo per property change whose range is an object shape. References to objects created
 * in the same operation are checked at once against those changes' shapes and removed from the
 * set. The remaining ids are looked up in the store by invokeAsync. completeValidation merges the
 * shape ids of tracked objects into that lookup, checks each remaining reference, and reports one
 * error per property change with bad references. Unlike the other validators here, it always
 * returns a callback.
 */
package com.zenvatra.platform.dynamicvalidator;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidator;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.rdf.Triple;
import com.zenvatra.soaas.common.rdf.ValueReader;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Order(20)
public class ReferencedObjectsTypeValidator implements AsyncMutationActiveValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public MutationActiveValidator.Phase getPhase() {
        return MutationActiveValidator.Phase.PRE_TX;
    }

    @Override
    public AsyncMutationActiveValidatorCallback createAsyncValidator(final UpdateExecution request,
                                                                     final ActiveValidationContext context) {
        List<ValidationInfo> validationInfo = toValidationInfo(request.getOperation().getChanges(), request.getSchema());
        Set<String> ids = new HashSet<>();
        // Union of references still unresolved after same-operation changes were filtered out; an
        // id shared by several properties is queried once.
        validationInfo.forEach(info -> ids.addAll(info.getReferences()));

        return new AsyncMutationActiveValidatorCallback() {
            private Map<String, List<String>> storeResult;

            @Override
            public void invokeAsync() {
                // When ids is empty storeResult stays null. Every ValidationInfo then has an empty
                // reference set, so validateInfo never reads the null map.
                if (!ids.isEmpty()) {
                    if (!request.isSilent()) {
                        LOGGER.info("Checking {} entities for reference type correctness: {}", ids.size(), ids);
                    }
                    storeResult = validateAgainstStoreData(context, ids, request.getOperationOptions());
                }
            }

            @Override
            public OperationResponse completeValidation() {
                if (storeResult != null) {
                    // Tracked objects such as ids registered by the id-existence validator count
                    // as existing. Their shape id is appended to any types the store returned for
                    // the same id.
                    context.getTrackedObjects()
                            .forEach((id, data) -> storeResult.computeIfAbsent(id, key -> new ArrayList<>()).add(data.getShapeId()));
                }

                SomlSchema schema = context.getSoml();
                for (ValidationInfo info : validationInfo) {
                    validateInfo(info, storeResult, schema);
                }

                OperationResponse response = new OperationResponse();
                // Invalid references can come from two places: same-operation shape mismatches
                // recorded while building the info, and store mismatches added by validateInfo
                // above.
                validationInfo.stream().filter(info -> !info.getInvalidReferences().isEmpty())
                        .forEach(reportErrors(response));

                return response;
            }

            @Override
            public MutationActiveValidator getValidator() {
                return ReferencedObjectsTypeValidator.this;
            }
        };
    }

    /**
     * Transform the queried changes to a usable format.
     *
     * @param changes the list of queried changes
     * @param schema the current schema
     * @return information about each change
     */
    private List<ValidationInfo> toValidationInfo(List<Change> changes, SomlSchema schema) {
        // Null infos mark property changes that are not object references and are dropped here.
        // The full change list is passed so each reference can be matched against objects created
        // in the same operation.
        return changes.stream()
                .flatMap(change -> change.getChanges().stream().map(buildValidationInfo(schema, change, changes)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Function<PropertyChange, ValidationInfo> buildValidationInfo(SomlSchema schema, Change change, List<Change> currentChanges) {
        return propChange -> {
            // Empty when the change's shape has no such property, or when the property's range
            // isn't among the schema's object shapes; such properties are not reference-checked.
            Optional<Shape> range = getPropertyRangeShape(schema, change.getShape(), propChange);
            if (!range.isPresent()) {
                return null;
            }
            Set<String> invalidReferences = new HashSet<>();
            // This set is mutable and is narrowed by the next call, so afterwards it holds only
            // ids that must be verified against the store.
            Set<String> references = getReferencedIds(propChange);

            filterAndValidatePresent(currentChanges, references, range.get(), invalidReferences);

            return new ValidationInfo(change, propChange.getName(), range.get(), references, invalidReferences);
        };
    }

    private Optional<Shape> getPropertyRangeShape(SomlSchema schema, Shape shape, PropertyChange propChange) {
        // The property name is turned into a short IRI through the schema prefixes before the
        // property is looked up on the shape.
        return shape.getProperty(schema.getPrefixes().nameToShortIri(propChange.getName()))
                .map(PropertyShape::getRange)
                .map(schema.getObjects()::get);
    }

    /**
     * @param propChange the property change containing the references
     * @return the ids of the objects referenced in it
     */
    private Set<String> getReferencedIds(PropertyChange propChange) {
        // Values that ReferenceId flags as reference ids are excluded. Other values are
        // stringified, so non-string ids still become set entries.
        return propChange.getValueAsCollection().stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .filter(ReferenceId::isNotReferenceId)
                .collect(Collectors.toSet());
    }

    private void filterAndValidatePresent(List<Change> currentChanges, Set<String> referencedIds, Shape rangeShape,
            Set<String> invalidReferences) {
        List<Change> currentChangesCopy = new LinkedList<>(currentChanges);

        // Remove all changes not containing a reference
        currentChangesCopy.removeIf(change -> !change.getEntityId().filter(referencedIds::contains).isPresent());
        // Remove all the found references from the list so we know what to check further
        Set<String> idsToCheck = currentChangesCopy.stream().map(change -> change.getEntityId().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // For example, with references {a, b} and a change in this operation with entity id a,
        // referencedIds becomes {b} and only a's change is type-checked here.
        referencedIds.removeAll(idsToCheck);

        // A same-operation object fails when its change's shape is neither the range shape nor one
        // of its concrete subtypes.
        currentChangesCopy.stream().filter(doesNotMatchType(rangeShape))
                .forEach(change -> change.getEntityId().ifPresent(invalidReferences::add));
    }

    private Predicate<Change> doesNotMatchType(Shape rangeShape) {
        // Computed once per range shape and reused for every change the predicate tests.
        Collection<Shape> rangeSubTypes = rangeShape.getConcreteSubTypes();
        return change -> !rangeShape.equals(change.getShape()) && !rangeSubTypes.contains(change.getShape());
    }

    private Map<String, List<String>> validateAgainstStoreData(ActiveValidationContext context, Set<String> ids, OperationBuilderOptions options) {
        SomlSchema schema = context.getSoml();
        RdfTree rdfTree = context.getStoreInvoker().executeObjectQuery(schema, ids, true, options);
        // Triples whose subject is the query result's root IRI are skipped, so only object
        // subjects become map keys.
        return rdfTree.getAllTriples().stream()
                .filter(triple -> !"http://www.zenvatra.com/semantic-object/result/".equals(triple.getSubject()))
                .collect(collectTypes(rdfTree.getValueReader(), schema));
    }

    private Collector<Triple, ?, Map<String, List<String>>> collectTypes(ValueReader valueReader, SomlSchema schema) {
        // Every triple of a subject is mapped, whatever its predicate, so each subject's list
        // holds all of its object values translated by readModelId.
        return Collectors.groupingBy(Triple::getSubject, Collectors.mapping(triple -> readModelId(schema, valueReader.read(triple.getObject())), Collectors.toList()));
    }

    private String readModelId(SomlSchema schema, Object typeValue) {
        String type = Objects.toString(typeValue);
        // A type known to the schema becomes its shape id, comparable with range ids. Anything
        // else falls back to a model short IRI, which compliance checks won't match against the
        // range.
        Shape shape = schema.getObjects().getByType(type);
        if (shape != null) {
            return shape.getId();
        }
        return schema.getPrefixes().toModelShortIri(type);
    }

    private void validateInfo(ValidationInfo info, Map<String, List<String>> storeResult, SomlSchema schema) {
        String rangeId = info.getPropertyRange().getId();
        Collection<Shape> rangeSubTypes = schema.getObjects().getIfPresent(rangeId).map(Shape::getConcreteSubTypes).orElse(List.of());
        info.getReferences().forEach(reference -> {
            // A reference absent from the map, meaning it was neither found in the store nor
            // tracked, is invalid just like one with a wrong type.
            if (!storeResult.containsKey(reference) || !isRangeCompliant(storeResult.get(reference), rangeId, rangeSubTypes, schema)) {
                info.getInvalidReferences().add(reference);
            }
        });
    }

    private boolean isRangeCompliant(List<String> typesToCheck, String rangeType, Collection<Shape> rangeSubTypes, SomlSchema schema) {
        if (typesToCheck == null || typesToCheck.isEmpty()) {
            return false;
        }
        // For example, with range Agent whose concrete subtypes include Person, a list [Person]
        // fails the direct contains but passes through the subtype check.
        return typesToCheck.contains(rangeType)
                || isMatchingAnyRangeSubtypes(typesToCheck, rangeSubTypes, schema);
    }

    private boolean isMatchingAnyRangeSubtypes(List<String> typesToCheck, Collection<Shape> rangeSubTypes, SomlSchema schema) {
        // Entries that don't resolve to a schema object, such as short-IRI fallbacks, are filtered
        // out before the subtype match.
        return typesToCheck.stream().map(schema.getObjects()::get).filter(Objects::nonNull).anyMatch(rangeSubTypes::contains);
    }

    private Consumer<ValidationInfo> reportErrors(OperationResponse response) {
        return info -> {
            Change change = info.getChange();
            // The message arguments are the invalid id set, the range shape id and the property
            // given as "shapeId.propertyName".
            response.add(QueryValidationMessage.error(change.getSourceLocation(), "mutation.invalid.property.reference",
                    info.getInvalidReferences(),
                    info.getPropertyRange().getId(),
                    change.getShape().getId() + "." + info.getPropertyName()));
        };
    }

    /**
     * Per property change, holds its range and the reference ids still to be checked.
     * invalidReferences is mutable and is filled first at build time and then again during
     * completion.
     */
    private static class ValidationInfo {
        private Change change;
        private String propertyName;
        private Shape propertyRange;
        private Collection<String> references;
        private Collection<String> invalidReferences;

        private ValidationInfo(Change change, String propertyName, Shape propertyRange, Collection<String> references, Collection<String> invalidReferences) {
            this.change = change;
            this.propertyName = propertyName;
            this.propertyRange = propertyRange;
            this.references = references;
            this.invalidReferences = invalidReferences;
        }

        Change getChange() {
            return change;
        }

        String getPropertyName() {
            return propertyName;
        }

        Shape getPropertyRange() {
            return propertyRange;
        }

        Collection<String> getReferences() {
            return references;
        }

        Collection<String> getInvalidReferences() {
            return invalidReferences;
        }
    }
}
