/*
 * Client-side Streaming that turns each call into a remote invocation of the service named
 * streaming on the chosen host through the platform messaging layer. Every method packs its
 * arguments into an array, creates an InvocationContext, calls invoke, and then takes the result
 * from that context. Messaging and invocation failures are rethrown as unchecked RuntimeException,
 * so callers handle no checked exceptions.
 */
package com.zenvatra.platform.server.streaming;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.server.messaging.InvocationContext;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;

public class StreamingServiceProxy implements Streaming {
	
	/**
	 * Target host for every call; the no-argument constructor sets localhost.
	 */
	String host;

	public StreamingServiceProxy() {
		this("localhost");
	}
	
	public StreamingServiceProxy(String host) {
		this.host = host;
	}

	public int getQueueSize() {
		Object[] args = new Object[0];
		// The messaging call fills this context, so the result is read from it only after invoke
		// returns.
		InvocationContext<Integer> ctx = new InvocationContext<Integer>("getQueueSize", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "getQueueSize", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return ctx.getResult();
	}

	public boolean hasData(String name) {
		// The stream name is the single argument, in the position the remote method expects.
		Object[] args = new Object[1];
		args[0] = name;
		InvocationContext<Boolean> ctx = new InvocationContext<Boolean>("hasData", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "hasData", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return ctx.getResult();
	}

	public void create(String name) {
		Object[] args = new Object[1];
		args[0] = name;
		InvocationContext<Void> ctx = new InvocationContext<Void>("create", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "create", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
	}

	public void feed(String name, Object value) {
		// Arguments go in the order name then value, matching feed(sid, object) in Streaming.
		Object[] args = new Object[2];
		args[0] = name;
		args[1] = value;
		InvocationContext<Void> ctx = new InvocationContext<Void>("feed", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "feed", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
	}

	/**
	 * Returns the array produced by the remote read as is.
	 */
	public Object[] read(String name) {
		Object[] args = new Object[1];
		args[0] = name;
		InvocationContext<Object[]> ctx = new InvocationContext<Object[]>("read", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "read", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return ctx.getResult();
	}

	public void close(String name) {
		Object[] args = new Object[1];
		args[0] = name;
		InvocationContext<Void> ctx = new InvocationContext<Void>("close", null);
		try {
			PlatformClient.getMessaging().invoke(host, "streaming", "close", args, ctx);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		ctx.getResult();
	}

}
