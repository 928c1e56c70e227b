/*
 * Base checked exception for loading and creating components by reflection, carrying a message, a
 * cause, or both.
 */
package com.zenvatra.platform.server.reflection;

public class ComponentReflectionException extends Exception {
	private static final long serialVersionUID = 1L;

    public ComponentReflectionException() {
	}

    public ComponentReflectionException(String message, Throwable e) {
		super(message, e);
	}

    public ComponentReflectionException(Throwable e) {
		super(e);
	}

    public ComponentReflectionException(String message) {
        super(message);
    }
}
