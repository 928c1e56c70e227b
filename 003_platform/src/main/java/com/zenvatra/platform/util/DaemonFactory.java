/*
 * Creates daemon threads by delegating to the JDK default thread factory and renaming each result,
 * so threads from this factory do not keep the JVM running at exit.
 */
package com.zenvatra.platform.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} for creating daemon threads.
 */
public class DaemonFactory implements ThreadFactory {

	private final ThreadFactory wrapped;
	private final String name;
	
	public DaemonFactory(String name) {
		this.wrapped = Executors.defaultThreadFactory();
		this.name = name;
	}
	
	@Override
	public Thread newThread(Runnable runnable) {
		Thread t = wrapped.newThread(runnable);
		t.setDaemon(true);
		// The default name keeps its pool and thread numbers, so a factory named "io" yields names
		// such as "io-pool-1-thread-1".
		t.setName(name + "-" + t.getName());
		return t;
	}

}
