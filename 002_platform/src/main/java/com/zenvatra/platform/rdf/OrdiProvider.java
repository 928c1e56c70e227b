/*
 * Repository-ID-keyed contract: connect returns a TConnection, getSource returns a TSource, and
 * flush, commit and close act on that repository, each able to throw ORDIException.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TSource;

public interface OrdiProvider {
	public static final String NAME = "ordi";
	TConnection connect(String repositoryID);
	TSource getSource(String repositoryID);
	void flush(String repositoryID) throws ORDIException;
	void commit(String repositoryID) throws ORDIException;
	void close(String repositoryID) throws ORDIException;
}
