/*
 * RdfQueryException subtype offering only the implicit no-argument constructor.
 */
package com.zenvatra.platform.rdf;

public class QueryRequestRefusedException extends RdfQueryException {
	private static final long serialVersionUID = 1L;
}
