package com.zenvatra.platform.jobs;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.messaging.InvocationContext;

/**
 * Starts the embedded server once per test JVM, as the platform's singletons don't restart.
 */
public class TestServer {
	/**
	 * Synchronized, so test classes that start at the same time still start the server only once.
	 */
	public static synchronized void ensureStarted() {
		if (!LocalServer.isStarted()) {
			LocalServer.start();
		}
	}

	public static Object component(String name) {
		return LocalServer.getComponents().getComponent(java.net.URI.create(name));
	}

	/**
	 * Invokes a service method over client messaging and waits for its result.
	 */
	public static Object invoke(String service, String method, Object... args) throws Exception {
		InvocationContext<Object> ctx = new InvocationContext<Object>(method);
		PlatformClient.getMessaging().invoke(service, method, args, ctx);
		// Waits up to 20000 ms for the result.
		return ctx.getResult(20000);
	}

	/**
	 * A call to a running service that is expected to fail.
	 */
	public interface RemoteCall {
		void run() throws Exception;
	}

	/**
	 * Runs a call that must fail and returns the message of the error raised in the service, which
	 * reaches the client as the cause of the server's InvocationTargetException, itself wrapped in
	 * a RuntimeException.
	 */
	public static String remoteError(RemoteCall call) throws Exception {
		try {
			call.run();
		} catch (RuntimeException e) {
			// Exactly two levels of cause are expected. An error with fewer causes ends in a
			// NullPointerException here.
			return e.getCause().getCause().getMessage();
		}
		// Reached only when the call returns normally, so that outcome fails the test.
		throw new AssertionError("the call did not fail");
	}
}
