/*
 * URL class loader whose codebase can grow at run time: add appends a URL unless it is null or
 * already listed, and the one-argument loadClass always asks for the class to be resolved.
 */
package com.zenvatra.platform.server.reflection;

import java.net.URL;
import java.net.URLClassLoader;

public class ComponentReflectorClassLoader extends URLClassLoader {

	protected ComponentReflectorClassLoader() {
		super(new URL[0], ClassLoader.getSystemClassLoader());
	}
	
	public ComponentReflectorClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
	
	public void add(URL url) {
		if ( url == null ) {
			return;
		}
		URL[] urls = getURLs();
		for ( URL c : urls) {
			if ( c.equals(url)) {
				return;
			}
		}
		super.addURL(url);
	}

	/**
	 * Synchronized on this loader, so concurrent loads through it go one at a time.
	 */
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}
	
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return super.loadClass(name, true);
	}

}
