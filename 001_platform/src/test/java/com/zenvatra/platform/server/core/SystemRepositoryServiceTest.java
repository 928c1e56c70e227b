/*
 * Tests SystemRepositoryService end to end: adding and storing statements, pattern search, SPARQL
 * and SeRQL queries, removal, and tripleset membership. JUnit makes a fresh instance for each test
 * method, so every test gets a new, empty service. The service is started through
 * ComponentReflector before each test and shut down after it. The helpers count and column drain
 * the result iterators so the tests can compare plain numbers and string sets.
 */
package com.zenvatra.platform.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.server.reflection.ComponentReflector;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;

public class SystemRepositoryServiceTest {
	static final String NS = "http://example.org/";
	static final URI KNOWS = new URIImpl(NS + "knows");
	static final URI NAME = new URIImpl(NS + "name");
	static final URI GRAPH = new URIImpl(NS + "graph");
	static final URI TS = new URIImpl(NS + "ts");
	/**
	 * Built once per test instance, and so once per test method. It must be started before any add
	 * or search call.
	 */
	SystemRepositoryService repo = new SystemRepositoryService();

	@Before
	public void start() throws Exception {
		ComponentReflector.invokeStartup(repo);
	}

	@After
	public void stop() throws Exception {
		ComponentReflector.invokeShutdown(repo);
	}

	static URI u(String name) {
		return new URIImpl(NS + name);
	}

	/**
	 * Advances with next() without reading the elements and closes the iterator afterwards, so the
	 * iterator cannot be used again.
	 */
	public static int count(CloseableIterator<?> it) {
		int n = 0;
		for (; it.hasNext(); it.next()) {
			n++;
		}
		it.close();
		return n;
	}

	/**
	 * Collects the string form of one binding from each row into a set, so two rows with the same
	 * value count once. Unlike count, it leaves the iterator open.
	 */
	public static Set<String> column(CloseableIterator<? extends BindingSet> rows, String name) {
		Set<String> ret = new HashSet<String>();
		while (rows.hasNext()) {
			ret.add(rows.next().getValue(name).stringValue());
		}
		return ret;
	}

	@Test
	public void storesSearchesQueriesAndRemoves() throws Exception {
		repo.add(u("a"), KNOWS, u("b"), GRAPH);
		repo.store(new Statement[] { new ContextStatementImpl(u("b"), KNOWS, u("c"), GRAPH),
				new ContextStatementImpl(u("a"), NAME, new LiteralImpl("Ann"), null) });

		// Three statements in total: a knows b and b knows c in GRAPH, plus a's name with a null
		// context.
		assertEquals(3, count(repo.search(null, null, null, null, null, true)));
		assertEquals(2, count(repo.search(null, KNOWS, null, null, null, true)));
		// Only two statements match, because the name statement was stored without a context.
		assertEquals(2, count(repo.search(null, null, null, GRAPH, null, true)));
		assertEquals(1, count(repo.search(u("a"), KNOWS, u("b"), GRAPH, null, true)));

		// The objects of the two knows statements are b and c.
		assertEquals(Set.of(NS + "b", NS + "c"),
				column(repo.evaluate("SELECT ?o WHERE { ?s <" + KNOWS + "> ?o }", "sparql", true, null), "o"));
		assertEquals(Set.of(NS + "a", NS + "b"),
				column(repo.evaluate("SELECT s FROM {s} <" + KNOWS + "> {o}", "SeRQL", true, null), "s"));

		// remove returns how many statements it deleted: the two knows statements, leaving only
		// the name.
		assertEquals(2, repo.remove(null, KNOWS, null, null));
		assertEquals(1, count(repo.search(null, null, null, null, null, true)));
	}

	@Test
	public void triplesetsRestrictSearchAndEvaluate() throws Exception {
		repo.add(u("a"), KNOWS, u("b"), null);
		repo.add(u("b"), KNOWS, u("c"), null);
		// The subject a with null wildcards matches only the statement a knows b, so exactly one
		// statement joins TS.
		assertEquals(1, repo.associate(u("a"), null, null, null, new URI[] { TS }));

		// Restricted to TS, the search yields only the associated statement, which reports TS as
		// its single tripleset.
		CloseableIterator<? extends TStatement> found = repo.search(null, null, null, null, TS, true);
		TStatement st = found.next();
		assertEquals(u("a"), st.getSubject());
		assertTrue(st.isMemberOf(TS));
		assertEquals(TS, st.getTriplesetIterator().next());
		assertTrue(!found.hasNext());
		// The tripleset argument restricts the query too, so only a appears as a subject.
		assertEquals(Set.of(NS + "a"), column(repo.evaluate("SELECT ?s WHERE { ?s ?p ?o }", "sparql", true, TS), "s"));

		assertEquals(1, repo.deassociate(u("a"), null, null, null, new URI[] { TS }));
		assertEquals(0, count(repo.search(null, null, null, null, TS, true)));
	}

	/**
	 * Any language other than the two used above, here "xquery", must raise RdfQueryException.
	 */
	@Test(expected = RdfQueryException.class)
	public void unsupportedLanguageIsRefused() throws Exception {
		repo.evaluate("SELECT * WHERE { ?s ?p ?o }", "xquery", true, null);
	}
}
