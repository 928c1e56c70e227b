package com.zenvatra.platform.server.core;

import com.zenvatra.platform.server.ComponentBindException;

/**
 * Management interface of the component container, exposed through JMX.
 */
public interface ComponentContainerMBean {
	/**
	 * Codebase entries are ';'-separated paths; returns the registered component's name as a
	 * string.
	 */
	String load(String className, String codebaseLocations, String args)
			throws ComponentBindException;

	/**
	 * Lists the names of all registered components, in no defined order.
	 */
	String[] getComponents();
}
