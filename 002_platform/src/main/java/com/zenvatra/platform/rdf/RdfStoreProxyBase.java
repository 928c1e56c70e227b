/*
 * Client-side proxy for the basic rdfstore operations. Each method builds an Object array of its
 * arguments in parameter order and calls PlatformClient.getMessaging().invoke with the host, the
 * service name and a method name that matches the Java method. It then reads the InvocationContext
 * result: the int methods return it and the void ones discard it. JMSException and
 * InvocationTargetException are always rethrown wrapped in RuntimeException.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.client.PlatformClientMessaging;
import com.zenvatra.platform.server.messaging.InvocationContext;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class RdfStoreProxyBase implements RdfStoreBase {
	
	/**
	 * Both fields are final and set only through the constructor chain, so a proxy targets one
	 * host and service for its lifetime.
	 */
	private final String host;
	private final String serviceName;
	
	public RdfStoreProxyBase() {
		// Chains to the default messaging host and then to RdfStoreBase.NAME, the "rdfstore"
		// service.
		this(PlatformClientMessaging.DEFAULT_HOST);
	}
	
	public RdfStoreProxyBase(String host) {
		this(host, RdfStoreBase.NAME);
	}
	
	public RdfStoreProxyBase(String host, String name) {
		this.host = host;
		this.serviceName = name;
	}
	
	@Override
	public void add(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException {
		Object[] args = new Object[] { subj, pred, obj, namedGraph };
		InvocationContext<Void> ctx = new InvocationContext<Void>("add", null);
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "add", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
	}

	@Override
	public void store(Statement[] sts) throws RdfStoreException {
		// The whole array travels as a single argument, so one remote call carries every
		// statement; RdfStoreProxy.store passes batches of at most CHUNK_SIZE here.
		Object[] args = new Object[] { sts };
		InvocationContext<Void> ctx = new InvocationContext<Void>("store", null);
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "store", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
		
	}

	@Override
	public int associate(Resource subj, URI pred, Value obj, URI namedGraph,
			URI[] ts) throws RdfStoreException {
		Object[] args = new Object[] { subj, pred, obj, namedGraph, ts };
		InvocationContext<Integer> ctx = new InvocationContext<Integer>("associate");
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "associate", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		// The Integer result is auto-unboxed to int, so a null result would throw
		// NullPointerException here.
		return ctx.getResult();
	}

	@Override
	public int deassociate(Resource subj, URI pred, Value obj, URI namedGraph,
			URI[] ts) throws RdfStoreException {
		Object[] args = new Object[] { subj, pred, obj, namedGraph, ts };
		InvocationContext<Integer> ctx = new InvocationContext<Integer>("deassociate");
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "deassociate", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		
		return ctx.getResult();
	}

	@Override
	public int remove(Resource subj, URI pred, Value obj, URI namedGraph) throws RdfStoreException {
		Object[] args = new Object[] { subj, pred, obj, namedGraph };
		InvocationContext<Integer> ctx = new InvocationContext<Integer>("remove");
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "remove", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		
		return ctx.getResult();
	}
	
	@Override
	public void commit() {
		// commit takes no parameters, so an empty arguments array is sent.
		Object[] args = new Object[] {  };
		InvocationContext<Void> ctx = new InvocationContext<Void>("commit");
		
		try {
			PlatformClient.getMessaging().invoke(host, serviceName, "commit", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
		
	}
	
}
