/*
 * Exercises the store and query services through their messaging clients against the shared
 * embedded server. The first test checks that store changes show up in queries: a bulk store,
 * single adds with commit, associating with and removing from a tripleset, and removes by
 * statement and by pattern. The second test queries by SPARQL text, by locally parsed algebra and
 * by pattern search, including a search restricted to a tripleset. Both tests remove the
 * statements they added at their end, and count and column come from SystemRepositoryServiceTest.
 */
package com.zenvatra.platform.jobs;

import static com.zenvatra.platform.server.core.SystemRepositoryServiceTest.column;
import static com.zenvatra.platform.server.core.SystemRepositoryServiceTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryClient;
import com.zenvatra.platform.rdf.RdfStore;
import com.zenvatra.platform.rdf.RdfStoreClient;
import com.zenvatra.platform.rdf.SerializableBindingSetCopy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.parser.sparql.SPARQLParser;

public class RdfServicesIT {
	/**
	 * Every test resource is under this namespace; u builds one from a local name.
	 */
	static final String NS = "http://example.org/rdf/";
	static final URI P = new URIImpl(NS + "p");
	static final URI BULK = new URIImpl(NS + "bulk");
	static final URI GRAPH = new URIImpl(NS + "graph");
	static final URI TS = new URIImpl(NS + "ts");

	@BeforeClass
	public static void start() {
		TestServer.ensureStarted();
	}

	static URI u(String name) {
		return new URIImpl(NS + name);
	}

	@Test
	public void storeChangesAreWhatQueriesSee() throws Exception {
		RdfStore store = RdfStoreClient.connect();
		RdfQuery query = RdfQueryClient.connect();
		List<Statement> bulk = new ArrayList<Statement>();
		// The same 10005 statements must later come back as the count reported by the bulk remove.
		for (int i = 0; i < 10005; i++) {
			bulk.add(new ContextStatementImpl(u("s" + i), P, new LiteralImpl(String.valueOf(i)), BULK));
		}
		// The client takes an iterator, while the service method takes an array.
		store.store(bulk.iterator());
		assertEquals(10005, count(query.search(null, P, null, BULK, null, true)));

		store.add(u("x"), P, u("y"), GRAPH);
		store.add(u("y"), P, u("z"), GRAPH);
		store.commit();
		// Only the named graph is fixed, so both GRAPH statements match.
		assertEquals(2, count(query.search(null, null, null, GRAPH, null, true)));
		// Only the statement with subject x matches, so the count is 1, and a search by TS then
		// finds just that statement.
		assertEquals(1, store.associate(u("x"), null, null, GRAPH, new URI[] { TS }));
		assertEquals(1, count(query.search(null, null, null, null, TS, true)));
		assertEquals(1, store.deassociate(u("x"), null, null, GRAPH, new URI[] { TS }));
		assertEquals(0, count(query.search(null, null, null, null, TS, true)));
		// a statement removed by itself goes from its own named graph only
		store.add(u("x"), P, u("y"), BULK);
		// The same triple also exists in GRAPH, which still holds 2 afterwards, so the remove
		// touched BULK only.
		store.remove(List.<Statement>of(new ContextStatementImpl(u("x"), P, u("y"), BULK)).iterator());
		assertEquals(2, count(query.search(null, null, null, GRAPH, null, true)));
		// a blank node context is stored too
		store.store(List.<Statement>of(new ContextStatementImpl(u("z"), P, u("y"), new BNodeImpl("g"))).iterator());
		// A null graph matches any context, including the blank node one; GRAPH has no statement
		// with subject z and predicate p, so exactly 1 is removed.
		assertEquals(1, store.remove(u("z"), P, null, null));

		assertEquals(10005, store.remove(null, P, null, BULK));
		assertEquals(2, store.remove(null, null, null, GRAPH));
		// After all the removes, no statement with predicate p is left in any graph.
		assertEquals(0, count(query.search(null, P, null, null, null, true)));
	}

	@Test
	public void queriesAnswerByTextAlgebraAndSearch() throws Exception {
		RdfStore store = RdfStoreClient.connect();
		RdfQuery query = RdfQueryClient.connect();
		URI q = u("q");
		URI ts = u("ts2");
		// A null graph adds to the default graph.
		store.add(u("a"), q, u("b"), null);
		store.add(u("b"), q, u("c"), null);
		// Only the b-q-c statement matches, so it is the only one associated with ts2.
		store.associate(u("b"), q, null, null, new URI[] { ts });

		String sparql = "SELECT ?s WHERE { ?s <" + q + "> ?o }";
		assertEquals(Set.of(NS + "a", NS + "b"), column(query.evaluate(sparql, "sparql", true, null), "s"));
		// A tripleset argument restricts the query to the statements associated with it, leaving
		// only b.
		assertEquals(Set.of(NS + "b"), column(query.evaluate(sparql, "sparql", true, ts), "s"));
		TupleExpr algebra = new SPARQLParser().parseQuery(sparql, null).getTupleExpr();
		// The algebra is parsed on the client; the empty binding set copy means no variables are
		// preset.
		assertEquals(Set.of(NS + "a", NS + "b"), column(query.evaluate(algebra, new SerializableBindingSetCopy(), null, true, null), "s"));

		// Only one statement is in ts2, so the first result is the b statement and its tripleset
		// iterator yields ts2.
		CloseableIterator<? extends TStatement> found = query.search(null, q, null, null, ts, true);
		TStatement st = found.next();
		assertEquals(u("b"), st.getSubject());
		assertEquals(ts, st.getTriplesetIterator().next());
		// Closed before it is fully read, to release the stream before the next query.
		found.close();
		assertEquals(2, count(query.search(null, q, null, null, null, true)));

		// The repository does not support construct, and its message comes through remoteError
		// unchanged.
		assertEquals("Not implemented.", TestServer.remoteError(() -> query.construct("CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }", "sparql", null, true, null)));
		String error = TestServer.remoteError(() -> query.evaluate("SELECT nothing", "sparql", true, null));
		assertTrue(error, error.contains("MalformedQueryException"));
		// Cleans up the q statements so the search counts hold on the next run.
		store.remove(null, q, null, null);
	}
}
