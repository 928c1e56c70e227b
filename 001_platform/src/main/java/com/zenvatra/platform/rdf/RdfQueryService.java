/*
 * Serves read queries by passing each one to the system repository component and turning the
 * repository's result iterator into a stream that the caller reads. stream() takes a new id from a
 * counter shared by every instance and creates a stream of that name in the streaming service. It
 * then starts a PostResultStreamTask thread with the source iterator and the packager, and returns
 * a MessageStreamCloseableIterator for the same id. Results that are binding sets use
 * BindingSetPackager, and statement results use TStatementPackager. start() must run before any
 * query method, because it is what sets both component fields.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.messaging.MessageValuePackager;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.core.CoreServiceNames;
import com.zenvatra.platform.server.shell.IStreamingService;

import java.util.concurrent.atomic.AtomicLong;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.TupleExpr;

/**
 * Serves queries on the system repository; each result is streamed to the client through the
 * streaming service.
 */
@Service(name = RdfQuery.NAME)
public class RdfQueryService implements RdfQuery {
	/**
	 * Static, so ids never repeat across instances in one JVM; incrementAndGet makes the first id
	 * 1, and each id names both a stream and its reader.
	 */
	static final AtomicLong streamIds = new AtomicLong();
	/**
	 * Set by start(); the repository cast to this same interface, so each service method forwards
	 * to its namesake.
	 */
	RdfQuery repo;
	IStreamingService streaming;

	/**
	 * Looks up both components by name in the local component container; until this runs both
	 * fields are null.
	 */
	@Startup
	public void start() {
		repo = (RdfQuery) LocalServer.getComponents().getComponent(java.net.URI.create(CoreServiceNames.SystemRepository));
		streaming = (IStreamingService) LocalServer.getComponents().getComponent(java.net.URI.create(CoreServiceNames.Streaming));
	}

	/**
	 * Creates a fresh stream, fills it from the source on a thread of its own and hands back an
	 * iterator that reads it.
	 */
	<T> CloseableIterator<T> stream(CloseableIterator<?> source, MessageValuePackager<T> packager) {
		// The same number identifies the stream on both sides: id 7 creates stream "7", starts
		// thread "result stream 7" and returns iterator 7.
		long id = streamIds.incrementAndGet();
		String name = String.valueOf(id);
		// The stream is created before the posting thread starts, so the task's first post goes to
		// a stream that already exists.
		streaming.create(name);
		new Thread(new PostResultStreamTask<T>(streaming, source, packager, name), "result stream " + name).start();
		// The reader knows only the id; it does not hold the repository iterator, which the task
		// thread consumes.
		MessageStreamCloseableIterator<T> ret = new MessageStreamCloseableIterator<T>(id);
		// The reader gets the same packager instance that the task writes with.
		ret.setPackager(packager);
		return ret;
	}

	@ServiceMethod
	public CloseableIterator<? extends BindingSet> evaluate(String query, String language, boolean includeInferred, URI tripleset) throws RdfQueryException {
		// The repository query runs on this thread, so its RdfQueryException reaches the caller
		// before any stream or thread is created.
		return stream(repo.evaluate(query, language, includeInferred, tripleset), new BindingSetPackager());
	}

	@ServiceMethod
	public CloseableIterator<? extends BindingSet> evaluate(TupleExpr algebra, BindingSet bindings, Dataset dataset, boolean includeInferred, URI tripleset) throws RdfQueryException {
		return stream(repo.evaluate(algebra, bindings, dataset, includeInferred, tripleset), new BindingSetPackager());
	}

	@ServiceMethod
	public CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj, URI namedgraph, URI ts, boolean includeInferred) throws RdfQueryException {
		return stream(repo.search(subj, pred, obj, namedgraph, ts, includeInferred), new TStatementPackager());
	}

	@ServiceMethod
	public CloseableIterator<? extends TStatement> construct(String query, String language, String baseURI, boolean includeInferred, URI tripleset) throws RdfQueryException {
		return stream(repo.construct(query, language, baseURI, includeInferred, tripleset), new TStatementPackager());
	}
}
