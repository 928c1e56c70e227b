/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.soaas.common.sparql;

/**
 * Options of the queries a request builds; the stand-in has none.
 */
public class OperationBuilderOptions {
}
