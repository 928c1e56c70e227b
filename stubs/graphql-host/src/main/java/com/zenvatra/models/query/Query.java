/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;

import java.util.List;

public class Query {
    String name;
    String returnType;
    Shape returnTypeInstance;
    Arguments arguments;
    List<Selection> selections;

    public void setName(String name) {
        this.name = name;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setReturnTypeInstance(Shape returnTypeInstance) {
        this.returnTypeInstance = returnTypeInstance;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public List<Selection> getSelections() {
        return selections;
    }

    public void setSelections(List<Selection> selections) {
        this.selections = selections;
    }
}
