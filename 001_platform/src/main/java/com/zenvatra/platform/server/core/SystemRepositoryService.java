/*
 * Provides the "sysrepo" RDF store and query service on top of an ORDI triple source. start binds
 * the service to JMX, logging a failure instead of aborting, and then initRepo empties the storage
 * folder and opens one source and one connection; stop closes both and unbinds. The methods that
 * reach the connection first check that it is open and then call the matching connection method.
 * ORDI failures from adding, removing, evaluating and searching come back as RdfStoreException or
 * RdfQueryException. String queries are parsed here into a tuple expression and then evaluated the
 * same way as prebuilt expressions.
 */
package com.zenvatra.platform.server.core;

import com.zenvatra.ordi.Factory;
import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TSource;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.PlatformConstants;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.impl.EmptyBindingSet;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.QueryParser;
import org.openrdf.query.parser.QueryParserFactory;
import org.openrdf.query.parser.QueryParserRegistry;

/**
 * System repository service, backed by an ORDI triple source whose storage
 * folder is cleared on every start.
 */
@Service(name = "sysrepo")
public class SystemRepositoryService implements RdfStoreBase, RdfQuery,SystemRepositoryServiceMBean {	
	
	static final Logger log = Logger.getLogger(SystemRepositoryService.class);
	public static final String PROTON_NS_ROOT = "http://proton.semanticweb.org/2006/05/";
	/**
	 * Used below as the base URI when query strings are parsed, so relative names in a query
	 * resolve against it.
	 */
	public static final String PROTONS_NS	  = PROTON_NS_ROOT + "protons#";
		
	/**
	 * Created together in initRepo and cleared together in closeRepo; a null conn means the
	 * service is not started.
	 */
	TSource ordi;
	TConnection conn;
	int count = 0;

	@Startup
	public void start() {
		try {
			Management.bindToJmx(this);
		} catch (ComponentBindException e) {
			log.error("could not bind to JMX", e);
		}
		initRepo();
	}

	@Shutdown
	public void stop() {
		closeRepo();
		Management.unbindFromJmx(this);
	}

	protected void initRepo() {
		log.info("initializing in-mem repository...");
		String path = PlatformConstants.SERVER_CONTEXT_PATH + File.separator + "sysrepo";
		File repoDir = new File(path);
		// Only the folder's direct entries are deleted. An entry that cannot be deleted, such as a
		// non-empty subfolder, is only logged, and startup continues.
		if (repoDir.exists()) {
			File files[] = repoDir.listFiles();
			log.info(String.format("clearing the repo folder (%d files inside)", files.length));
			for (File file : files) {
				if (! file.delete()) {
					log.warn(String.format("could not delete %s", file.getName()));
				}
			}
		}
		// These options are handed unchanged to Factory.createTSource, and the source is pointed
		// at the folder that was just emptied.
		HashMap<Object, Object> params = new HashMap<Object, Object>();
		params.put("storage-folder", path);
		params.put("keep-persisted-data", "false");
		params.put("ftsIndexPolicy", "never");
		ordi = Factory.createTSource(params);
		// This single connection serves every call on this service until closeRepo.
		conn = ordi.getConnection();
	}

	protected void closeRepo() {
		log.info("disposing in-mem repository...");
		count = 0;
		try {
			conn.close();
		} catch (ORDIException e) {
			log.warn("Error while disposing repo",e);
		}
		try {
			// Runs even if close() failed; both fields are cleared either way.
			ordi.shutdown();
		} catch (ORDIException e) {
			log.warn("Error while disposing repo",e);
		} finally {
			conn = null;
			ordi = null;
		}		
	}

	/**
	 * Guards every method that uses conn. It throws an unchecked exception both before start and
	 * after stop, because conn is null in both states.
	 */
	private void assertStarted() {
		if (conn == null) {
			throw new RuntimeException("Connection to ORDI is not initialized.");
		}
	}

	public void add(Resource subject, URI predicate, Value object, URI namedGraph)
			throws RdfStoreException {
		assertStarted();
		try {
			conn.addStatement(subject, predicate, object, namedGraph);
		} catch (ORDIException e) {
			throw new RdfStoreException(e);
		}
	}

	/**
	 * Adds the statements one at a time. If one fails, the statements added before it stay in the
	 * store and commit is not reached. A statement with a null context goes to a null named graph,
	 * and a URI context is used as the graph itself.
	 */
	public void store(Statement[] statements) throws RdfStoreException {
		assertStarted();
		for (Statement st : statements) {
			try {
				URI ng = null;
				Resource context = st.getContext();
				if (context != null) {
					if (context instanceof URI) {
						ng = (URI)st.getContext();
					} else {
						// Non-URI contexts such as blank nodes are turned into URIs in their
						// N-Triples form, as a bare blank node id is not an absolute URI.
						ng = new URIImpl("_:" + st.getContext().stringValue());
					}
				}
				conn.addStatement(st.getSubject(), st.getPredicate(), st.getObject(), ng);
			} catch (ORDIException e) {
				throw new RdfStoreException(e);
			}
		}
		// commit only writes a debug log, so statements are never batched and are added directly.
		commit();
	}

	public int associate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] ts) throws RdfStoreException {
		assertStarted();
		return conn.associateTripleset(subj, pred, obj, namedGraph, ts);
	}

	public int deassociate(Resource subj, URI pred, Value obj, URI namedGraph, URI[] ts) throws RdfStoreException {
		assertStarted();
		return conn.deassociateTripleset(subj, pred, obj, namedGraph, ts);
	}

	public int remove(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException {
		assertStarted();
		try {
			return conn.removeStatement(subj, pred, obj, namedGraph);
		} catch (ORDIException e) {
			throw new RdfStoreException(e);
		}
	}

	/**
	 * The object always becomes a plain literal, even if it looks like a URI. For example,
	 * add("urn:a", "urn:p", "42", null) stores the literal "42" with no named graph.
	 */
	public void add(String subject, String predicate, String object, String namedGraph) throws RdfStoreException {
		URI rSubj = new URIImpl(subject);
		URI rPred = new URIImpl(predicate);
		Value rObj = new LiteralImpl(object);
		URI ng = namedGraph !=  null ? new URIImpl(namedGraph) : null;
		add(rSubj, rPred, rObj, ng);
	}
	public void commit() throws RdfStoreException {
		log.debug("commit ignored.");
	}
	
	public void importData(String dataURL, String baseURI, String format) throws RdfStoreException, MalformedURLException {
		throw new RdfStoreException("Not implemented.");
	}

	/**
	 * The language name is compared without regard to case, so "SPARQL" and "serql" are both
	 * accepted.
	 */
	public CloseableIterator<? extends BindingSet> evaluate(String query, String language, boolean includeInferred,
			URI tripleset) throws RdfQueryException {
		assertStarted();
		log.info(query);		
		QueryParser parser = null;
		if ("serql".equalsIgnoreCase(language)) {
			parser = QueryParserRegistry.getInstance().get(QueryLanguage.SERQL).getParser();
		}
		if (parser == null && "sparql".equalsIgnoreCase(language)) {
			parser = QueryParserRegistry.getInstance().get(QueryLanguage.SPARQL).getParser();
		}
		// Any other language name, including null, is rejected before the query text is parsed.
		if (parser == null) {
			throw new RdfQueryException("Unsupported language: " + language);
		}
		ParsedQuery parsed;
		try {
			parsed = parser.parseQuery(query, PROTONS_NS);
		} catch (MalformedQueryException e) {
			throw new RdfQueryException(e);
		}
		// Only the parsed tuple expression is passed on, with empty bindings and a null dataset.
		BindingSet bindingSet = new EmptyBindingSet();
		TupleExpr tupleExpr = parsed.getTupleExpr();
		return evaluate(tupleExpr, bindingSet, null, includeInferred, tripleset);
	}
	
	public CloseableIterator<? extends BindingSet> evaluate(TupleExpr tupleExpr, BindingSet bindings, Dataset dataset,
			boolean includeInferred, URI tripleset) throws RdfQueryException {
		assertStarted();
		try {
			return conn.evaluate(tupleExpr, bindings, dataset, includeInferred, tripleset);
		} catch (ORDIException e) {
			throw new RdfQueryException(e);
		}
	}

	/**
	 * The subject, predicate, object, named graph and tripleset filters are passed to the
	 * connection's search.
	 */
	public CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj, URI namedgraph, URI ts,
			boolean includeInferred) throws RdfQueryException {
		assertStarted();
		try {
			return conn.search(subj, pred, obj, namedgraph, ts);
		} catch (ORDIException e) {
			throw new RdfQueryException(e);
		}
	}

	public CloseableIterator<? extends TStatement> construct(String query, String language, String baseURI,
			boolean includeInferred, URI tripleset) throws RdfQueryException {
		throw new RdfQueryException("Not implemented.");
	}

	public String sparql(String query) throws RdfQueryException {
		throw new RdfQueryException("Not implemented.");
	}
}
