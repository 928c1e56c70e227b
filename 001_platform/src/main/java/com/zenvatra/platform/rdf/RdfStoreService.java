/*
 * Forwards each update call unchanged to the system repository component, returning the
 * repository's counts for remove, associate and deassociate. start() fills the only field, so
 * calls made before it would hit null.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.core.CoreServiceNames;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Serves updates of the system repository.
 */
@Service(name = RdfStoreBase.NAME)
public class RdfStoreService implements RdfStoreBase {
	/**
	 * The component registered under CoreServiceNames.SystemRepository; all calls on this service
	 * share it.
	 */
	RdfStoreBase repo;

	@Startup
	public void start() {
		repo = (RdfStoreBase) LocalServer.getComponents().getComponent(java.net.URI.create(CoreServiceNames.SystemRepository));
	}

	@ServiceMethod
	public void commit() throws RdfStoreException {
		// Makes earlier add calls visible; RdfServicesIT commits after two adds before searching.
		repo.commit();
	}

	@ServiceMethod
	public void add(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException {
		repo.add(subj, pred, obj, namedGraph);
	}

	/**
	 * Service methods are found by name and argument count, so only this form of store is one.
	 */
	@ServiceMethod
	public void store(Statement[] statements) throws RdfStoreException {
		// The array is passed through as is; callers with an iterator go through the client, which
		// sends an array.
		repo.store(statements);
	}

	@ServiceMethod
	public int remove(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException {
		// Returns the repository's count of matches; null arguments act as wildcards, so a null
		// graph removes from every graph.
		return repo.remove(subj, pred, obj, namedGraph);
	}

	@ServiceMethod
	public int associate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] target) throws RdfStoreException {
		// Adds the matching statements to each tripleset in target and returns how many matched;
		// deassociate below undoes it.
		return repo.associate(subj, pred, obj, namedGraph, target);
	}

	@ServiceMethod
	public int deassociate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] target) throws RdfStoreException {
		return repo.deassociate(subj, pred, obj, namedGraph, target);
	}
}
