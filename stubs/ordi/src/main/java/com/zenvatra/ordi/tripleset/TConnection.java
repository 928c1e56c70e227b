/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls. Statements live in Sesame's memory store; the
 * triplesets each statement belongs to are kept beside it.
 */
package com.zenvatra.ordi.tripleset;

import com.zenvatra.ordi.exception.ORDIException;
import com.zenvatra.ordi.iterator.CloseableIterator;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.ExceptionConvertingIteration;
import info.aduna.iteration.FilterIteration;
import info.aduna.iteration.Iterations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.evaluation.TripleSource;
import org.openrdf.query.algebra.evaluation.impl.EvaluationStrategyImpl;
import org.openrdf.sail.SailConnection;
import org.openrdf.sail.SailException;
import org.openrdf.sail.memory.MemoryStore;

public class TConnection {
	final MemoryStore store;
	final SailConnection conn;
	final Map<List<Value>, Set<URI>> triplesets = new HashMap<List<Value>, Set<URI>>();

	TConnection(MemoryStore store) throws SailException {
		this.store = store;
		this.conn = store.getConnection();
	}

	public static TSource open() {
		MemoryStore store = new MemoryStore();
		try {
			store.initialize();
			return new TSource(new TConnection(store));
		} catch (SailException e) {
			throw new RuntimeException(e);
		}
	}

	static List<Value> key(Statement st) {
		return Arrays.asList(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
	}

	static Resource[] contexts(URI namedGraph) {
		return namedGraph == null ? new Resource[0] : new Resource[] { namedGraph };
	}

	boolean isMember(Statement st, URI tripleset) {
		Set<URI> ts = triplesets.get(key(st));
		return tripleset == null || (ts != null && ts.contains(tripleset));
	}

	synchronized List<Statement> match(Resource subj, URI pred, Value obj, URI namedGraph, URI tripleset) throws SailException {
		List<Statement> ret = new ArrayList<Statement>();
		for (Statement st : Iterations.asList(conn.getStatements(subj, pred, obj, false, contexts(namedGraph)))) {
			if (isMember(st, tripleset)) {
				ret.add(st);
			}
		}
		return ret;
	}

	public synchronized void addStatement(Resource subj, URI pred, Value obj, URI namedGraph) throws ORDIException {
		try {
			conn.begin();
			conn.addStatement(subj, pred, obj, contexts(namedGraph));
			conn.commit();
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	/**
	 * @return the number of statements removed
	 */
	public synchronized int removeStatement(Resource subj, URI pred, Value obj, URI namedGraph) throws ORDIException {
		try {
			List<Statement> found = match(subj, pred, obj, namedGraph, null);
			conn.begin();
			for (Statement st : found) {
				conn.removeStatements(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
				triplesets.remove(key(st));
			}
			conn.commit();
			return found.size();
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	/**
	 * @return the number of matching statements, each now a member of the given triplesets
	 */
	public synchronized int associateTripleset(Resource subj, URI pred, Value obj, URI namedGraph, URI[] ts) {
		return tag(subj, pred, obj, namedGraph, ts, true);
	}

	/**
	 * @return the number of matching statements, none of them now a member of the given triplesets
	 */
	public synchronized int deassociateTripleset(Resource subj, URI pred, Value obj, URI namedGraph, URI[] ts) {
		return tag(subj, pred, obj, namedGraph, ts, false);
	}

	int tag(Resource subj, URI pred, Value obj, URI namedGraph, URI[] ts, boolean add) {
		try {
			List<Statement> found = match(subj, pred, obj, namedGraph, null);
			for (Statement st : found) {
				Set<URI> members = triplesets.computeIfAbsent(key(st), k -> new HashSet<URI>());
				if (add) {
					members.addAll(Arrays.asList(ts));
				} else {
					members.removeAll(Arrays.asList(ts));
				}
			}
			return found.size();
		} catch (SailException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null arguments are wildcards; a tripleset keeps only its members.
	 */
	public synchronized CloseableIterator<? extends TStatement> search(Resource subj, URI pred, Value obj, URI namedGraph, URI tripleset) throws ORDIException {
		try {
			List<TStatement> ret = new ArrayList<TStatement>();
			for (Statement st : match(subj, pred, obj, namedGraph, tripleset)) {
				ret.add(new Member(st, new ArrayList<URI>(triplesets.getOrDefault(key(st), Collections.<URI>emptySet()))));
			}
			return new ListIterator<TStatement>(ret);
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	/**
	 * Evaluates the algebra with Sesame's evaluation over the statements of the store, or of the
	 * tripleset when one is given.
	 */
	public synchronized CloseableIterator<? extends BindingSet> evaluate(TupleExpr expr, BindingSet bindings, Dataset dataset, final boolean includeInferred, final URI tripleset) throws ORDIException {
		TripleSource source = new TripleSource() {
			public CloseableIteration<? extends Statement, QueryEvaluationException> getStatements(Resource subj, URI pred, Value obj, Resource... contexts) throws QueryEvaluationException {
				try {
					CloseableIteration<? extends Statement, QueryEvaluationException> all = new ExceptionConvertingIteration<Statement, QueryEvaluationException>(conn.getStatements(subj, pred, obj, includeInferred, contexts)) {
						protected QueryEvaluationException convert(Exception e) {
							return new QueryEvaluationException(e);
						}
					};
					return new FilterIteration<Statement, QueryEvaluationException>(all) {
						protected boolean accept(Statement st) {
							return isMember(st, tripleset);
						}
					};
				} catch (SailException e) {
					throw new QueryEvaluationException(e);
				}
			}

			public ValueFactory getValueFactory() {
				return store.getValueFactory();
			}
		};
		try {
			return new ListIterator<BindingSet>(Iterations.asList(new EvaluationStrategyImpl(source, dataset, null).evaluate(expr, bindings)));
		} catch (QueryEvaluationException e) {
			throw new ORDIException(e);
		}
	}

	public synchronized void close() throws ORDIException {
		try {
			conn.close();
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	void shutdown() throws ORDIException {
		try {
			store.shutDown();
		} catch (SailException e) {
			throw new ORDIException(e);
		}
	}

	static class Member extends ContextStatementImpl implements TStatement {
		private static final long serialVersionUID = 1L;
		final List<URI> triplesets;

		Member(Statement st, List<URI> triplesets) {
			super(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
			this.triplesets = triplesets;
		}

		public Iterator<URI> getTriplesetIterator() {
			return Collections.unmodifiableList(triplesets).iterator();
		}

		public boolean isMemberOf(URI tripleset) {
			return triplesets.contains(tripleset);
		}
	}

	static class ListIterator<T> implements CloseableIterator<T> {
		final Iterator<T> it;

		ListIterator(List<T> items) {
			it = items.iterator();
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public T next() {
			return it.next();
		}

		public void remove() {
			it.remove();
		}

		public void close() {
		}
	}
}
