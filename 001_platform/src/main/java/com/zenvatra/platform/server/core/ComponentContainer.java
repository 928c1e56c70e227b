package com.zenvatra.platform.server.core;

import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ComponentWrapper;
import com.zenvatra.platform.server.IComponentContainer;
import com.zenvatra.platform.server.PlatformServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.server.reflection.ComponentInvocationException;
import com.zenvatra.platform.server.reflection.ComponentReflectionException;
import com.zenvatra.platform.server.reflection.ComponentReflector;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Platform's component management service. Loads, registers and unloads the
 * other components and registers itself on construction.
 */
@Service(name = "components")
public class ComponentContainer implements IComponentContainer,ComponentContainerMBean {
	static final Logger log = Logger.getLogger(ComponentContainer.class.getName());

	PlatformServer server;
	HashMap<URI, ComponentWrapper> components = new HashMap<URI, ComponentWrapper>();

	public ComponentContainer(PlatformServer server) {
		this.server = server;
		try {
			registerComponent(new ComponentWrapper(this));
		} catch (ComponentBindException e) {
			throw new RuntimeException(e); 
		}
	}

	/**
	 * Registers and starts the given component.
	 * 
	 * @param component
	 *            a ComponentWrapper, or any other object, which will be wrapped.
	 * @throws ComponentBindException
	 */
	protected URI registerComponent(Object component) throws ComponentBindException {
		ComponentWrapper wrapper;
		if (component instanceof ComponentWrapper) {
			wrapper = (ComponentWrapper) component;
		} else {
			wrapper = new ComponentWrapper(component);
		}		
		URI name = wrapper.getName();
		// The wrapper is stored before start() runs, so a component that fails to start stays
		// registered and a later registration with the same name replaces the earlier entry.
		components.put(name, wrapper);
		try {
			wrapper.start();
		} catch (ComponentInvocationException e) {
			// A start failure is only logged: the caller still gets the name back and the
			// component remains listed.
			log.severe(String.format("An error occured while binding %s: %s", name, e.toString()));
		}
		log.info(String.format("registered %s", name));
		return name;
	}

	/**
	 * Returns the wrapped object rather than the wrapper, or null when nothing is registered under
	 * the name.
	 */
	public Object getComponent(URI name) {
		ComponentWrapper wrapper = components.get(name);
		if (wrapper != null) {
			return wrapper.getWrapped();
		}
		return null;
	}

	/**
	 * Shuts down and removes a previously registered component in the ComponentContainer.
	 * If errors from the shutdown should not prevent the removal, use force.
	 *
	 * @param name the name
	 * @param force if errors during shutdown should be ignored
	 */
	public void unloadComponent(URI name, boolean force) throws ComponentBindException {
		ComponentWrapper wrapper = components.get(name);
		if (wrapper == null)
			throw new ComponentBindException(String.format("There is no component %s", name), null);
		try {
			wrapper.shutdown();
		} catch (ComponentInvocationException e) {
			// Without force the entry is kept and the error is passed on, so the component stays
			// listed after a failed shutdown.
			if (!force)
				throw new ComponentBindException(e);
		}
		components.remove(name);
	}
		
	/**
	 * Instantiates (creates a component object by means of it's className),
	 * registers and starts it, and stores its wrapper in the components hashmap.
	 */
	public URI loadComponent(String className, URL[] codebaseLocations, String connStr)
			throws ComponentBindException {
		try {
			// Each load uses a fresh reflector; the connection string is handed to it unchanged.
			ComponentReflector reflector = new ComponentReflector();
			Object comp = reflector.instantiate(className, codebaseLocations, connStr);
			return registerComponent(comp);
		} catch (ComponentReflectionException e) {
			throw new ComponentBindException(e);
		}

	}

	public String load(String className, String codebaseLocations, String args)
			throws ComponentBindException {		
		String[] parts = codebaseLocations.split(";");
		URL[] urls = new URL[parts.length];
		for (int c = 0; c < urls.length; c++) {
			try {
				// As an absolute file URI path, a relative path or a drive letter does not become
				// the URL's host.
				String part = new File(parts[c]).toURI().getPath();
				String urlStr;
				if (part.endsWith(".jar")) {
					urlStr = "file://" + part;
				} else if (part.endsWith("/")) {
					urlStr = "file://" + part;
				} else {
					// A path without a trailing slash is treated as a directory and gets one,
					// since a URL ending in '/' is read as a directory by URL class loading.
					urlStr = "file://" + part + "/";
				}				
				URL url = new URL(urlStr);
				urls[c] = url;
			} catch (MalformedURLException e) {
				throw new ComponentBindException(String.format("failed to generate create URL for %s", parts[c]), e);
			}
		}
		// Any entry that fails to form a URL aborts the whole load before anything is
		// instantiated.
		return loadComponent(className, urls, args).toString();
	}
	
	public String[] getComponents() {
		// Sized before iterating, so concurrent registration during the loop could leave the array
		// out of step with the map.
		String[] names = new String[components.size()];
		int c = 0;
		for (Map.Entry<URI, ComponentWrapper> entry : components.entrySet()) {
			names[c] = String.valueOf(entry.getKey());
			c++;
		}
		return names;
	}
	
	@Startup 
	public void bind() throws ComponentBindException {
		Management.bindToJmx(this);	
	}
	
	@Shutdown 
	public void unbind() throws ComponentBindException {
		Management.unbindFromJmx(this);
	}
}
