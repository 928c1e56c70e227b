/*
 * Checked exception for a service method that cannot be found or called, kept outside the
 * component reflection exception hierarchy.
 */
package com.zenvatra.platform.server.reflection;

public class ServiceMethodInvocationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ServiceMethodInvocationException() {
		super();
	}
	
	public ServiceMethodInvocationException(String msg) {
		super(msg);
	}

	public ServiceMethodInvocationException(Throwable t) {
		super(t);
	}
}
