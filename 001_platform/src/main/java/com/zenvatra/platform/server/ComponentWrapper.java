/*
 * Wraps a component object and names it by a URI built from ComponentReflector.componentName;
 * start and shutdown pass the wrapped object to ComponentReflector's startup and shutdown
 * invocations.
 */
package com.zenvatra.platform.server;

import com.zenvatra.platform.server.reflection.ComponentInvocationException;
import com.zenvatra.platform.server.reflection.ComponentReflector;

import java.net.URI;

public class ComponentWrapper {
	Object wrapped;
	URI name;
	
	public ComponentWrapper(Object wrapped)
	{
		this.wrapped = wrapped;
		// URI.create throws IllegalArgumentException on an invalid name, so construction fails for
		// such components.
		name = URI.create(ComponentReflector.componentName(wrapped));
	}
	
	public Object getWrapped() {
		return wrapped;
	}
	
	public void start() throws ComponentInvocationException {
		ComponentReflector.invokeStartup(wrapped);
	}
	
	public void shutdown() throws ComponentInvocationException {
		ComponentReflector.invokeShutdown(wrapped);
	}
	
	public URI getName() {
		return name;
	}
}
