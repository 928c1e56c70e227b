package com.zenvatra.platform.server.management;

import com.zenvatra.platform.server.ComponentBindException;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * A set of helpers dealing with JMX.
 */
public abstract class Management {

    static final Logger log = Logger.getLogger(Management.class.getName());

    /**
     * The default object name format according to class and package of the target object.
     * 
     * @param target the target
     * @return the string
     */
    public static String objectNameFor(Object target) {
        // The name comes from the runtime class, so two instances of one class map to the same
        // ObjectName.
        String base = target.getClass().getPackage().getName();
        String type = target.getClass().getSimpleName();
        return objectNameFor(base, type);
    }

    /**
     * The default object name format according to base name and object type.
     * 
     * @param base the base
     * @param type the type
     * @return the string
     */
    public static String objectNameFor(String base, String type) {
        // For a target of class com.example.Foo this gives "com.example:type=Foo".
        return String.format("%s:type=%s", base, type);
    }

    /**
     * Gets the platform mbean server.
     * 
     * @return the platform mbean server
     */
    public static MBeanServer getPlatformMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Failures, including a name that was never registered, are only logged, so callers carry on.
     */
    public static void unbindFromJmx(Object target) {

        MBeanServer mbs = getPlatformMBeanServer();
        try {
            ObjectName objectName = new ObjectName(objectNameFor(target));
            mbs.unregisterMBean(objectName);
        } catch (Exception e) {
            log.warning(String.format("Failed to unbind %s from JMX: %s", String.valueOf(target), e.toString()));
        }
    }

    /**
     * Ensure that the target object is bound in the JMX subsystem with the proper object name.
     * 
     * @param target the target
     * @throws ComponentBindException the component bind exception
     */
    public static void bindToJmx(Object target) throws ComponentBindException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName objectName = new ObjectName(objectNameFor(target));
            // The target must be a compliant MBean. A second instance of the same class fails with
            // InstanceAlreadyExistsException.
            mbs.registerMBean(target, objectName);

        } catch (MalformedObjectNameException e) {
            throw new ComponentBindException(e);
        } catch (InstanceAlreadyExistsException e) {
            throw new ComponentBindException(e);
        } catch (MBeanRegistrationException e) {
            throw new ComponentBindException(e);
        } catch (NotCompliantMBeanException e) {
            throw new ComponentBindException(e);
        } catch (NullPointerException e) {
            throw new ComponentBindException(e);
        }
    }
}
