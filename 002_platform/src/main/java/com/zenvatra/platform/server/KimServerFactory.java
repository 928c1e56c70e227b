package com.zenvatra.platform.server;

import java.lang.reflect.Constructor;

import javax.jms.ConnectionFactory;

/**
 * A factory class allowing to load and initialize a KIM server container.
 */
public class KimServerFactory {

    final static String DEFAULT_CLASS_NAME = "com.zenvatra.platform.server.PlatformServer";

    /**
     * Creates a KIM server.
     * 
     * @return the server instance - must be explicitly started.
     * @throws ServerCreationException the server creation exception
     */
    public IPlatformServer createServer() throws ServerCreationException {
        String className = DEFAULT_CLASS_NAME;

        // The system class loader is used, so the server class must be on the application
        // classpath.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        try {
            Class<?> serverClass = cl.loadClass(className);
            if (!IPlatformServer.class.isAssignableFrom(serverClass))
                throw new ServerCreationException(String.format(
                        "The server class %s must implement the IKimServer interface.", className));
            // Requires a public no-argument constructor. Any reflection failure, and the interface
            // check's own exception, is caught below and wrapped again.
            Constructor<?> ctor = serverClass.getConstructor();
            return (IPlatformServer) ctor.newInstance();

        } catch (Exception e) {
            throw new ServerCreationException(e);
        }
    }

    /**
     * This should create the messaging (if implemented via JMS).
     * 
     * @return the connection factory
     */
    public ConnectionFactory createMessaging() {
        return null;
    }
}
