/*
 * Checked exception for failures while running a component's startup or shutdown methods, keeping
 * the underlying reflection error as its cause.
 */
package com.zenvatra.platform.server.reflection;

public class ComponentInvocationException extends ComponentReflectionException {
	private static final long serialVersionUID = 1L;

    public ComponentInvocationException(String message, Throwable e) {
		super(message, e);
	}

    public ComponentInvocationException(Throwable e) {
		super(e);
	}

    public ComponentInvocationException() {
	}
}
