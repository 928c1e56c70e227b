/*
 * RdfQueryException subtype with only the implicit no-argument constructor, so it has no message.
 */
package com.zenvatra.platform.rdf;

public class MalformedQueryException extends RdfQueryException {
	private static final long serialVersionUID = 1L;
}
