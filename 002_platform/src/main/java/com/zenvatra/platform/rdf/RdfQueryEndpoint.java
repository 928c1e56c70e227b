package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * Minimal query contract taking query text; RdfQuery extends it with search, algebra evaluation
 * and construct.
 */
public interface RdfQueryEndpoint {
	
	/**
	 * Basic SPARQL query evaluation interface. This method supports only SELECT queries.
	 * It returns an iterable result set as a CloseableIterator<BindingSet>
	 */
	CloseableIterator<? extends BindingSet> evaluate(String query, String language, boolean includeInferred, URI tripleset) throws RdfQueryException;
	
}
