/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Function;

/**
 * The object shapes of a schema, keyed by shape id.
 */
public class Shapes extends LinkedHashMap<String, Shape> {
    private static final long serialVersionUID = 1L;

    /**
     * @return the shape whose objects carry the given type value, or null
     */
    public Shape getByType(String type) {
        return values().stream().filter(shape -> type.equals(String.valueOf(shape.getType()))).findFirst().orElse(null);
    }

    public Optional<Shape> getIfPresent(String id) {
        return Optional.ofNullable(get(id));
    }

    /**
     * @return the name the function gives the shape of the type value, or the type value itself
     */
    public String resolveByType(String type, Function<Shape, String> name) {
        Shape shape = getByType(type);
        return shape == null ? type : name.apply(shape);
    }
}
