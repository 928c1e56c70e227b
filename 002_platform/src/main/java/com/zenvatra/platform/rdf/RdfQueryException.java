/*
 * Checked base of MalformedQueryException and QueryRequestRefusedException. The cause parameter
 * accepts an Exception, not any Throwable.
 */
package com.zenvatra.platform.rdf;

public class RdfQueryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RdfQueryException(String message) {
		super(message);
	}
	
	public RdfQueryException(String message, Exception cause) {
		super(message, cause);
	}
	
	public RdfQueryException(Exception cause) {
		super(cause);
	}
	
	public RdfQueryException() {
		super();
	}

}
