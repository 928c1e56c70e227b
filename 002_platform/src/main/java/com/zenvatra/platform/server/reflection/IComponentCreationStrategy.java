/*
 * Contract for turning a loaded component class and an argument string into an instance.
 */
package com.zenvatra.platform.server.reflection;

public interface IComponentCreationStrategy {
	// TODO - arguments
	Object createComponent(Class<?> componentClass, String args) throws ComponentReflectionException;
}
