package com.zenvatra.platform.jobs;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.messaging.InvocationContext;

/**
 * Starts the embedded server once per test JVM, as the platform's singletons don't restart.
 */
public class TestServer {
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
		return ctx.getResult(20000);
	}
}
