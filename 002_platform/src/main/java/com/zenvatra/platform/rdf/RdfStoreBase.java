package com.zenvatra.platform.rdf;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Remote store contract; NAME "rdfstore" is the default service name.
 */
public interface RdfStoreBase {
	public static final String NAME = RdfServiceNames.Store;
	
	void commit() throws RdfStoreException;
	
	/**
	 * implements add for a new statement
	 * @param subj
	 * @param pred
	 * @param obj
	 * @param namedGraph
	 */
	void add(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException;
	/**
	 * implementation of AddAll
	 * @param statements
	 */
	void store(Statement[] statements) throws RdfStoreException;
	/**
	 * implementation of remove
	 * @param subj
	 * @param pred
	 * @param obj
	 * @param namedGraph
	 */
	int remove(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException;
	/**
	 * associates the matching statements with the given triple sets
	 * @param target
	 */
	int associate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] target) throws RdfStoreException;
	
	/**
	 * removes the association of the matching statements with the given triple sets
	 * @param target
	 */
	int deassociate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] target) throws RdfStoreException;

}
