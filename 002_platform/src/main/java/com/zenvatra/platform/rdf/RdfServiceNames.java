package com.zenvatra.platform.rdf;

/**
 * Names of the standard RDF services
 */
public abstract class RdfServiceNames {
	/**
	 * Service names used as defaults by the client proxies.
	 */
	public static final String Ordi = "ordi";
	public static final String Query = "rdfquery";
	public static final String Store = "rdfstore";
}
