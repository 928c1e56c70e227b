/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models;

public class SomlSchema {
    public Prefixes prefixes = new Prefixes();
    public Shapes objects = new Shapes();

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public Shapes getObjects() {
        return objects;
    }
}
