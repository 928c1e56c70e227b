/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Query;

import java.util.List;

public class Selection {
    String name;
    String definedIn;
    Shape definedInType;
    List<Selection> selections;
    boolean requestedByUser;
    boolean collection;
    Arguments arguments;
    Query parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefinedIn(String definedIn) {
        this.definedIn = definedIn;
    }

    public void setDefinedInType(Shape definedInType) {
        this.definedInType = definedInType;
    }

    public void setSelections(List<Selection> selections) {
        this.selections = selections;
    }

    public void setRequestedByUser(boolean requestedByUser) {
        this.requestedByUser = requestedByUser;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public void setParent(Query parent) {
        this.parent = parent;
    }
}
