package com.zenvatra.platform.rdf;

import java.util.Iterator;

import org.openrdf.model.Statement;

/**
 * Adds iterator-based bulk operations on top of RdfStoreBase.
 */
public interface RdfStore extends RdfStoreBase {
	/**
	 * this version of store makes use of the streaming mechanism and would be better handled at a higher level interface
	 * @param sts
	 */
	void store(Iterator<? extends Statement> sts) throws RdfStoreException;
	
	/**
	 * streaming implementation for bulk remove of statements
	 * @param sts
	 */
	void remove(Iterator<? extends Statement> sts) throws RdfStoreException;

}
