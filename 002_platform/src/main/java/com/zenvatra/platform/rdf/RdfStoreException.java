/*
 * Checked exception for store calls. It takes a message, any Throwable as the cause, or neither,
 * but never both.
 */
package com.zenvatra.platform.rdf;

public class RdfStoreException extends Exception {
	
	public RdfStoreException() {
		super();
	}
	
	public RdfStoreException(String message) {
		super(message);
	}
	
	public RdfStoreException(Throwable e) {
		super(e);
	}
	
	private static final long serialVersionUID = 1L;

}
