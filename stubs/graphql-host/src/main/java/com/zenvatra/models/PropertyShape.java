/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

public class PropertyShape {
    public String name;
    /** The id of the object shape the values refer to, if any. */
    public String range;
    public String rdfProperty;

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public String getRdfProperty() {
        return rdfProperty;
    }
}
