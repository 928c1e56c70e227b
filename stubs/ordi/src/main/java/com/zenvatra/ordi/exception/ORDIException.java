/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls.
 */
package com.zenvatra.ordi.exception;

public class ORDIException extends Exception {
	private static final long serialVersionUID = 1L;

	public ORDIException(Throwable cause) {
		super(cause);
	}
}
