/*
 * Client-side proxy for the RdfQuery service. Each method packs its arguments into an Object array
 * in parameter order and passes it, with a method name and a fresh InvocationContext, to
 * PlatformClient.getMessaging().invoke for the configured host and service. It then returns the
 * result read from that context. Its only state is the final host and service name. JMSException
 * and InvocationTargetException are rethrown wrapped in RuntimeException, never as
 * RdfQueryException.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.client.PlatformClientMessaging;
import com.zenvatra.platform.server.messaging.InvocationContext;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.TupleExpr;

public class RdfQueryProxy implements RdfQuery {

	/**
	 * Set once by the constructor chain and sent with every invoke, so each proxy is bound to one
	 * host and service.
	 */
	private final String host;
	private final String serviceName;

	public RdfQueryProxy(String host, String serviceName) {
		this.host = host;
		this.serviceName = serviceName;
	}

	public RdfQueryProxy(String host) {
		this(host, RdfQuery.NAME);
	}

	public RdfQueryProxy() {
		// Defaults to the messaging layer's default host and then to RdfQuery.NAME, the "rdfquery"
		// service name.
		this(PlatformClientMessaging.DEFAULT_HOST);
	}

	@Override
	public CloseableIterator<? extends BindingSet> evaluate(TupleExpr algebra,
			BindingSet bindings, Dataset dataset, boolean includeInferred, URI tripleset)
			throws RdfQueryException {
		
		// Both evaluate overloads send the method name "evaluate" and differ only in their
		// arguments array: five items here and four in the string form. The boolean is autoboxed
		// into the array.
		Object[] args = new Object[] { algebra, bindings, dataset, includeInferred, tripleset };
		InvocationContext<CloseableIterator<? extends BindingSet>> ctx = new InvocationContext<>("evaluate", null);

		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "evaluate", args, ctx);
		} catch (JMSException e) {
			// Both failure types become unchecked, so a caller that catches only RdfQueryException
			// will not see them.
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

		return ctx.getResult();

	}
	
	@Override
	public CloseableIterator<TStatement> search(Resource subj, URI pred,
			Value obj, URI namedgraph, URI ts, boolean includeInferred) throws RdfQueryException {
		
		// Here ts comes before includeInferred, following this method's own parameter order. In
		// evaluate and construct the flag comes before the triple set.
		Object[] args = new Object[] { subj, pred, obj, namedgraph, ts, includeInferred };
		InvocationContext<CloseableIterator<TStatement>> ctx = new InvocationContext<>("search", null);
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "search", args, ctx);
			// Unlike the other methods, the result is returned inside the try block; the behaviour
			// is the same because both catch branches throw.
			return ctx.getResult();
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public CloseableIterator<? extends BindingSet> evaluate(String query,
			String language, boolean includeInferred, URI tripleset) throws RdfQueryException {

		Object[] args = new Object[] { query, language, includeInferred, tripleset };
		InvocationContext<CloseableIterator<? extends BindingSet>> ctx = new InvocationContext<>("evaluate", null);

		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "evaluate", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

		return ctx.getResult();
	}
	
	@Override
	public CloseableIterator<? extends TStatement> construct(String query,
			String language, String baseURI, boolean includeInferred, URI tripleset) throws RdfQueryException {

		Object[] args = new Object[] { query, language, baseURI, includeInferred, tripleset };
		InvocationContext<CloseableIterator<? extends TStatement>> ctx = new InvocationContext<>("construct", null);

		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "construct", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

		return ctx.getResult();
	}

}
