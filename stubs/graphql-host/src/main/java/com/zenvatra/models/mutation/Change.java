/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The change of one object: the id it creates or targets, and its property changes. An update or
 * delete may instead select its objects by id in its preconditions.
 */
public class Change {
    public OperationType type;
    public String id;
    public SourceLocation sourceLocation;
    public Shape shape;
    public List<PropertyChange> changes = new ArrayList<>();
    public Preconditions preconditions;

    public static class Preconditions {
        public List<String> idSelection = new ArrayList<>();

        public List<String> getIdSelection() {
            return idSelection;
        }
    }

    public OperationType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Optional<String> getEntityId() {
        return Optional.ofNullable(id);
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    public Shape getShape() {
        return shape;
    }

    public List<PropertyChange> getChanges() {
        return changes;
    }

    public boolean hasPreconditions() {
        return preconditions != null;
    }

    public Preconditions getPreconditions() {
        return preconditions;
    }
}
