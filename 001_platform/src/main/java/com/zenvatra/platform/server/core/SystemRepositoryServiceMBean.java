/*
 * Operations of the system repository exposed through JMX: adding a statement from plain strings,
 * commit, data import and a SPARQL query entry point, all implemented by SystemRepositoryService.
 */
package com.zenvatra.platform.server.core;

import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.RdfStoreException;

import java.net.MalformedURLException;

public interface SystemRepositoryServiceMBean {
	public String sparql(String query) throws RdfQueryException;

	public void importData(String dataURL, String baseURI, String format) throws RdfStoreException, MalformedURLException;

	public void add(String subject, String predicate, String object, String namedGraph) throws RdfStoreException;

	public void commit() throws RdfStoreException;
}
