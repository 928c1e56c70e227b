package com.zenvatra.platform.server;

import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.server.core.CoreServiceNames;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

/**
 * A class encapsulating the server object to be referenced from the Client API.
 */
public abstract class LocalServer {

    final static Logger log = Logger.getLogger(LocalServer.class.getName());
    /**
     * Set by start or set and cleared by stop. isStarted only reports that an instance exists, not
     * that start ran on it.
     */
    static IPlatformServer inst;

    public LocalServer() {}

    /**
     * Checks if is started.
     */
    public static boolean isStarted() {
        return inst != null;
    }

    /**
     * Start the Kim server.
     */
    public static void start() {
        KimServerFactory factory = new KimServerFactory();
        try {
            // A server already there is started again, not replaced.
            if (inst == null)
                inst = factory.createServer();
        } catch (ServerCreationException e) {
            throw new RuntimeException(e);
        }
        // Also runs when the instance was installed through set, which does not start it.
        inst.start();
    }

    /**
     * Forcibly sets a prepared server instance as the singleton. This will fail if one is already
     * there.
     * 
     * @param inst the server instance to use
     */
    public static void set(IPlatformServer inst) {
        if (LocalServer.inst == null) {
            LocalServer.inst = inst;
        } else
            throw new RuntimeException("Server is already initialized...");
    }

    /**
     * Stop the server, release all used resources.
     */
    public static void stop() {
        if (inst != null) {
            inst.stop();
            // Cleared after stopping, so a later start creates a new server.
            inst = null;
        }
    }

    public static IComponentContainer getComponents() {
        // Throws NullPointerException before start or set, or after stop; getSubsystem and
        // createConfigHelper behave the same.
        return inst.getComponents();
    }

    /**
     * Gets a subsystem of the Server.
     * 
     * @param service the service
     * @return the subsystem
     */
    public static Object getSubsystem(Class<?> service) {
        return inst.getSubsystem(service);
    }

    /**
     * Creates the config helper, tied to the system repository.
     * 
     * @return the config helper
     */
    public static ConfigHelper createConfigHelper() {
        RdfQuery query;
        try {
            // The component id is the plain URI "sysrepo", and the component must implement
            // RdfQuery or the cast fails. A null component makes the ConfigHelper constructor
            // throw IllegalArgumentException.
            query = (RdfQuery) inst.getComponents().getComponent(new URI(CoreServiceNames.SystemRepository));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // No store is supplied, so set on this helper throws IllegalStateException.
        return new ConfigHelper(query);
    }
}
