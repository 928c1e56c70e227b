package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.TupleExpr;

/* query interface adding functionality following SPARQL, suitable for direct usage by a client program.
 */
public interface RdfQuery extends RdfQueryEndpoint {
	/**
	 * Same value as RdfServiceNames.Query, the default service name used by RdfQueryProxy.
	 */
	public static final String NAME = RdfServiceNames.Query;
	
	/**
	 * RDF statement search method. null values for subj, pred, obj and ts are treated as 
	 * wildcards meaning any value is accepted for that argument. If ts (tripleset) is a non-null
	 * URI value, the search is restricted only to statements associated with that triple set.
	 */
	CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj, URI namedgraph, URI ts, boolean includeInferred) throws RdfQueryException;
	
	/**
	 * SPARQL query evaluation interface. This method only supports SELECT queries.
	 * Bindings parameter is used to provide any pre-bound variables for the algebra. The
	 * method is restricted to return a CloseableIterator for BindingSet items representing
	 * the row set of the result. 
	 */
	CloseableIterator<? extends BindingSet> evaluate(TupleExpr algebra, BindingSet bindings, Dataset dataset, boolean includeInferred, URI tripleset) throws RdfQueryException;

	/**
	 * SPARQL query evaluation interface. This method supports only CONSTRUCT queries and
	 * returns an iterator over the resulting list of statements. 
	 */
	CloseableIterator<? extends TStatement> construct(String query, String language, String baseURI, boolean includeInferred, URI tripleset) throws RdfQueryException;
	
}
