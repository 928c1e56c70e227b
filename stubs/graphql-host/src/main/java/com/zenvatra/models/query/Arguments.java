/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.query;

public class Arguments {
    ExpressionsFactory.Term where;

    public ExpressionsFactory.Term getWhere() {
        return where;
    }

    public void setWhere(ExpressionsFactory.Term where) {
        this.where = where;
    }
}
