/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

import com.zenvatra.soaas.common.StringManipulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * An object shape of a schema: its id, the type value that marks its objects in the store and
 * the property (typePropIri) that holds it.
 */
public class Shape {
    public String id;
    public Object type;
    public String typePropIri;
    /** Keyed by property name. */
    public Map<String, PropertyShape> properties = new LinkedHashMap<>();
    public Collection<Shape> concreteSubTypes = new ArrayList<>();
    public Shapes containedIn;

    public String getId() {
        return id;
    }

    public Object getType() {
        return type;
    }

    public String getTypePropIri() {
        return typePropIri;
    }

    public Map<String, PropertyShape> getAllProperties() {
        return properties;
    }

    public Optional<PropertyShape> getProperty(String name) {
        return Optional.ofNullable(properties.get(name));
    }

    public Collection<Shape> getConcreteSubTypes() {
        return concreteSubTypes;
    }

    public Shapes getContainedIn() {
        return containedIn;
    }

    public String asGraphQl() {
        return StringManipulation.toGraphQlModelName(id);
    }
}
