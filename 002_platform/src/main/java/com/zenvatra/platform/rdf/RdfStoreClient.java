package com.zenvatra.platform.rdf;

/**
 * this module provides static factory methods to connect to any 
 * Sesame (or other) Graph Store that is providing its service over 
 * the platform. Clients connecting to the service can but don't have
 * to know the messaging mechanism used by the service or the clients
 * communicating with it.
 * 
 */
public class RdfStoreClient {
	/**
	 * Uses PlatformClientMessaging.DEFAULT_HOST and the service name "rdfstore".
	 */
	public static RdfStore connect() {
		return new RdfStoreProxy();
	}
	
	public static RdfStore connect(String host) {
		return new RdfStoreProxy(host);
	}
}
