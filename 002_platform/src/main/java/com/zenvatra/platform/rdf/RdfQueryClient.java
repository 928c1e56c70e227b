package com.zenvatra.platform.rdf;

/**
 * this class provides static factory methods for 'connecting' to 
 * the platform service provided by RdfQuery. It hides the choice of
 * underlying messaging infrastructure between proxy classes and the
 * platform server services. 
 */
public class RdfQueryClient {
	/**
	 * Uses PlatformClientMessaging.DEFAULT_HOST and the service name "rdfquery".
	 */
	public static RdfQuery connect() {
		return new RdfQueryProxy();
	}
	
	public static RdfQuery connect(String host) {
		return new RdfQueryProxy(host);
	}
	
	/**
	 * serviceName lets a client reach a query service registered under another name.
	 */
	public static RdfQuery connect(String host, String serviceName) {
		return new RdfQueryProxy(host, serviceName);
	}
}
