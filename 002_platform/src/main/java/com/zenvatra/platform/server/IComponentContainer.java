package com.zenvatra.platform.server;

import java.net.URI;
import java.net.URL;

/**
 * A interface that kind of abstracts the container of platform components and offers the required
 * operations.
 */
public interface IComponentContainer {

    /**
     * Load a new component.
     * 
     * @param jarPath the URL from where to fetch the code and resources.
     * @param className the class name that serves as an entry point.
     * @return the id of the instantiated component or null
     * @throws ComponentBindException the component bind exception
     */
    URI loadComponent(String jarPath, URL[] deps, String className) throws ComponentBindException;

    /**
     * Unbind the component with the given id form the container.
     * 
     * @param id the id
     * @param force should it simply terminate the component or allows it for a graceful shutdown
     * @throws ComponentBindException the component bind exception
     */
    void unloadComponent(URI id, boolean force) throws ComponentBindException;

    /**
     * Gets the component.
     * 
     * @param id the id of the component to be retrieved.
     * @return the component or null if not found.
     */
    Object getComponent(URI id);
}
