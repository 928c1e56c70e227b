package com.zenvatra.platform.server;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.server.core.ComponentContainer;
import com.zenvatra.platform.server.core.ConfigLoader;
import com.zenvatra.platform.server.core.IConfigService;
import com.zenvatra.platform.server.core.SystemRepositoryService;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.server.messaging.Messaging;
import com.zenvatra.platform.server.shell.MessagingService;
import com.zenvatra.platform.server.shell.StreamingService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Logger;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;

/**
 * Core implementation of the application server.
 */
public class PlatformServer extends NotificationBroadcasterSupport implements Runnable, IPlatformServer, PlatformServerMBean {
	static final Logger log = Logger.getLogger(PlatformServer.class);
	static int sequenceNumber = 0;
	Object stopSignal = new Object();
	/**
	 * Set by stop as its last step, under stopSignal; run waits for it.
	 */
	boolean stopped = false;
	ComponentContainer components;
	MessagingService messaging;
	ConfigHelper config;
	SystemRepositoryService repo;
	byte status = PlatformServerStatus.INACTIVE;

	/**
	 * Gives the messaging service for ConnectionFactory and this server for IPlatformServer. Any
	 * other class gets null.
	 */
	public Object getSubsystem(Class<?> service) {
		if (ConnectionFactory.class.equals(service))
			return getMessaging();
		else if (IPlatformServer.class.equals(service))
			return this;
		else
			return null;
	}

	/**
	 * Every status change sends one JMX notification that carries the old and new status.
	 */
	protected void changeStatus(byte newStatus) {
		log.info(String.format("changing server status from [%s] to [%s]..", PlatformServerStatus.toString(status), PlatformServerStatus.toString(newStatus)));

		byte oldStatus = status;
		status = newStatus;
		PlatformServerNotification ntf = new PlatformServerNotification(this, oldStatus, status);

		sendNotification(ntf);
	}

	/**
	 * Makes a messaging service only if none is set yet. loadCore replaces it with the one from
	 * the container.
	 */
	public MessagingService getMessaging() {
		if (messaging == null) {
			messaging = new MessagingService();
		}
		return messaging;
	}

	/**
	 * The order matters: config is built from the repository, and messaging needs the container
	 * before streaming loads.
	 */
	private void loadCore() throws ComponentBindException {
		components = new ComponentContainer(this);

		// The configuration repository must be loaded up-front.
		URI repoUri = components.loadComponent(SystemRepositoryService.class.getName(), null, null);
		repo = (SystemRepositoryService) components.getComponent(repoUri);

		components.loadComponent(ConfigLoader.class.getName(), null, null);

		// The same repository object is passed for both arguments.
		config = new ConfigHelper(repo, repo);

		URI messagingUri = components.loadComponent(MessagingService.class.getName(), null, null);
		messaging = (MessagingService) components.getComponent(messagingUri);
		messaging.setContainer(components);

		components.loadComponent(StreamingService.class.getName(), null, null);
	}

	/**
	 * Each config resource with type service becomes one component. Its implementation is
	 * required; classpath defaults to empty, and empty arguments become null.
	 */
	private void loadServices() throws ComponentBindException {
		final String ENT_PREFIX = "http://zenvatra.com/kim/3/entities#";
		final String TYPE_SERVICE = "service";
		final String TYPE_IMPLEMENTATION = "implementation";
		final String TYPE_CLASSPATH = "classpath";
		final String TYPE_ARGUMENTS = "arguments";
		final org.openrdf.model.URI CONST_SERVICE = new URIImpl(ENT_PREFIX + TYPE_SERVICE);
		final org.openrdf.model.URI CONST_IMPLEMENTATION = new URIImpl(ENT_PREFIX + TYPE_IMPLEMENTATION);
		final org.openrdf.model.URI CONST_CLASSPATH = new URIImpl(ENT_PREFIX + TYPE_CLASSPATH);
		final org.openrdf.model.URI CONST_ARGUMENTS = new URIImpl(ENT_PREFIX + TYPE_ARGUMENTS);
		final String refPrefix = "http://zenvatra.com/kim/3/services#";

		CloseableIterator<? extends TStatement> ret = null;
		try {
			ret = repo.search(null, RDF.TYPE, CONST_SERVICE, ConfigHelper.CONTEXT_GRAPH, null, true);

			while (ret.hasNext()) {
				TStatement st = ret.next();

				final String refName = st.getSubject().stringValue();
				log.debug("reg: " + refName);

				// A name that breaks the convention is only logged; the service still loads.
				if (!refName.startsWith(refPrefix)) {
					log.error(String.format("The service reference does not comply with the naming convention. It must start with %s", refPrefix));
				}

				String className = null, classPath = null, args = null;
				CloseableIterator<? extends TStatement> svcRet = repo.search(st.getSubject(), null, null, ConfigHelper.CONTEXT_GRAPH, null, true);

				// If a predicate appears more than once, the last value wins.
				while (svcRet.hasNext()) {
					TStatement svcSt = svcRet.next();
					org.openrdf.model.URI pred = svcSt.getPredicate();

					if (CONST_IMPLEMENTATION.equals(pred)) {
						className = svcSt.getObject().stringValue();
					} else if (CONST_CLASSPATH.equals(pred)) {
						classPath = svcSt.getObject().stringValue();
					} else if (CONST_ARGUMENTS.equals(pred)) {
						args = svcSt.getObject().stringValue();
					} else if (RDF.TYPE.equals(pred))
						// the type statement is ignored
						continue;
				}

				svcRet.close();

				// A service with no implementation is skipped, and the rest still load.
				if (className == null) {
					log.error(String.format("ref %s is missing %s statement", st.getSubject().stringValue(), CONST_IMPLEMENTATION.stringValue()));
					continue;
				}

				if (classPath == null)
					classPath = "";

				if ("".equals(args))
					args = null;

				components.load(className, classPath, args);
			}
		} catch (RdfQueryException e) {
			throw new ComponentBindException("could not load the services list", e);
		} finally {
			// Also closed when a service fails to load or a search fails on the way.
			if (ret != null)
				ret.close();
		}

		log.info("loading of outer-core services completed.");
	}

	/**
	 * @see javax.management.NotificationBroadcasterSupport#getNotificationInfo()
	 */
	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		String[] types = new String[] { PlatformServerNotification.TYPE_STATUS_CHANGE };
		String name = PlatformServerNotification.getName();
		String description = PlatformServerNotification.getDescription();
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
		return new MBeanNotificationInfo[] { info };
	}

	/**
	 * Kick up the services. starts the container and loads services as defined in the configuration. This method runs
	 * an "end-of-life" loop waiting for either shutdown signal, or stop() call.
	 */
	public void run() {
		// Blocks the calling thread until stop notifies stopSignal or the thread is interrupted.
		// The hook stops the server when the JVM exits, but only while it is active.
		start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (PlatformServer.this.status == PlatformServerStatus.ACTIVE) {
					log.info("--------- SHUTDOWN SIGNAL RECIEVED ---------");
					PlatformServer.this.stop();
				}
			}
		});

		synchronized (stopSignal) {
			try {
				// The flag keeps a stop that ends before this wait begins, and lets a spurious
				// wakeup wait again.
				while (!stopped)
					stopSignal.wait();
			} catch (InterruptedException e) {
				log.info("STOP signal");
			}
		}

		// Runs after the wait ends, so the last status is inactive either way.
		changeStatus(PlatformServerStatus.INACTIVE);
	}

	/**
	 * Returns the status of the server
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * Starts the core of the platform - set of services that bind together the rest of the application. The core
	 * consists basically of repository services, messaging services and component interconnectivity. Additionally,
	 * management hooks are provided.
	 * 
	 * Subsequently, the method loads all services marked in the config repository. Such services are initialized in
	 * "outer-core" space.
	 */
	public void start() {
		// Failures to bind to JMX or to load the core are only logged; the status still becomes
		// ACTIVE.
		if (status == PlatformServerStatus.ACTIVE)
			return;

		final long startTime = System.currentTimeMillis();
		stopped = false;

		changeStatus(PlatformServerStatus.ACTIVATING);

		try {
			Management.bindToJmx(this);
		} catch (ComponentBindException e1) {
			log.fatal(e1.getMessage());
		}

		try {
			log.info("loading core services...");
			loadCore();
			log.info("core loaded successfully.");
		} catch (ComponentBindException e) {
			log.fatal("failed to load core", e);
		}

		// ACTIVE is set before the outer services load, so they start while the server already
		// reports itself active.
		changeStatus(PlatformServerStatus.ACTIVE);
		try {
			loadServices();
		} catch (ComponentBindException e) {
			log.error("An error occured during the load of outer-core service:", e);
		}

		// Elapsed milliseconds divided by 1e3 gives seconds; for example, 2500 ms prints as
		// 2.500000 s.
		log.info(String.format("server startup completed (%f s).", (System.currentTimeMillis() - startTime) / 1e3));
	}

	/**
	 * Stops the platform.
	 */
	public void stop() {
		// Only an active server can stop, so a second call, or the shutdown hook after stop, does
		// nothing.
		if (status != PlatformServerStatus.ACTIVE)
			return;

		changeStatus(PlatformServerStatus.DEACTIVATING);

		String[] list = components.getComponents();

		// Each component is unloaded on its own, so one failure does not stop the rest.
		for (int c = 0; c < list.length; ++c) {
			try {
				URI uri = new URI(list[c]);
				components.unloadComponent(uri, true);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ComponentBindException e) {
				log.warn(String.format("could not stop %s - error: %s", list[c], e.toString()));
			}
		}

		try {
			Messaging.shutdown();
		} catch (JMSException e) {
			log.fatal(String.format("Failed to shutdown Messaging: %s", e.toString()));
		}

		Management.unbindFromJmx(this);

		log.info("server stopped");

		// Last, as run then returns and the process may exit before a later step could run.
		synchronized (stopSignal) {
			// Wakes run so that it sets the final INACTIVE status.
			stopped = true;
			stopSignal.notifyAll();
		}
	}

	/**
	 * @see com.zenvatra.platform.server.IPlatformServer#getComponents()
	 */
	public IComponentContainer getComponents() {
		return components;
	}

	public IConfigService getConfig() {
		return config;
	}

	/**
	 * Exits the JVM with exit code 1.
	 */
	public void ctl_C() {
		Runtime.getRuntime().exit(1);
	}

	public String getCdir() {
		try {
			return new File(".").getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
