/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.models.query;

import java.util.List;

public class ExpressionsFactory {
    /**
     * An operator applied to its operands, such as IN over a list of IRIs.
     */
    public static class Term {
        public final String operator;
        public final List<?> operands;

        Term(String operator, List<?> operands) {
            this.operator = operator;
            this.operands = operands;
        }
    }

    public static Term term(String operator, List<?> operands) {
        return new Term(operator, operands);
    }
}
