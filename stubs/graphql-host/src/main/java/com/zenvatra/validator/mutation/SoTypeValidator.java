/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.validator.mutation;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.SourceLocation;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Checks that an object keeps the type value of its shape in the property that holds it.
 */
public class SoTypeValidator {

    static Optional<PropertyShape> typeProperty(Shape shape) {
        return shape.getAllProperties().values().stream()
                .filter(p -> p.getRdfProperty() != null && p.getRdfProperty().equals(shape.getTypePropIri())).findFirst();
    }

    static Optional<PropertyChange> typeChange(Change change) {
        return typeProperty(change.getShape())
                .flatMap(p -> change.getChanges().stream().filter(c -> c.getName().equals(p.getName())).findFirst());
    }

    public boolean changeAffectsDescriptors(SomlSchema schema, Change change) {
        return typeChange(change).isPresent();
    }

    /**
     * @param descriptors the entity's stored values, by property name
     */
    public void validateCreateChange(Change change, Map<String, Set<String>> descriptors, Consumer<QueryValidationMessage> errors) {
        Optional<PropertyShape> property = typeProperty(change.getShape());
        if (!property.isPresent()) {
            return;
        }
        Set<String> values = typeChange(change)
                .map(c -> c.getValueAsCollection().stream().map(String::valueOf).collect(Collectors.toSet()))
                .orElse(descriptors.getOrDefault(property.get().getName(), Set.of()));
        String type = String.valueOf(change.getShape().getType());
        if (!values.contains(type)) {
            errors.accept(QueryValidationMessage.error(change.getSourceLocation(), "mutation.type.descriptor.missing",
                    change.getEntityId().orElse(null), type));
        }
    }

    public void addErrorMessage(SourceLocation location, OperationResponse response, String key, Object... args) {
        response.add(QueryValidationMessage.error(location, key, args));
    }
}
