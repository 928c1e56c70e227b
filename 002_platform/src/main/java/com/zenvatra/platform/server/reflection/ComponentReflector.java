/*
 * Loads component classes, creates instances and calls their annotated methods by reflection. A
 * component is named from its Service annotation, or from its toString text when there is none.
 * instantiate loads the class through the system loader or, when codebase URLs are given, through
 * one shared URL class loader that keeps every URL added so far, then hands the class to the
 * creation strategy. invoke dispatches a service call to a ServiceMethod-annotated public method
 * found by name and argument count, while invokeStartup and invokeShutdown call each public
 * Startup or Shutdown method with no arguments.
 */
package com.zenvatra.platform.server.reflection;

import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ComponentReflector {
	
	public static final Logger log = Logger.getLogger(ComponentReflector.class);

	/**
	 * Builds an object from the loaded class in instantiate; the default strategy calls the public
	 * no-argument constructor.
	 */
	IComponentCreationStrategy creationStrategy = new DefaultComponentCreationStrategy();
	
	 /**
	  * Shared by all reflector instances and created lazily by getClassLoader, so codebase URLs
	  * added by one instantiate call stay visible to later ones.
	  */
	 static ComponentReflectorClassLoader classLoader;
	
	/**
	 * Returns the shared loader, creating an empty one whose parent is the system loader on first
	 * use.
	 */
	public static ClassLoader getClassLoader() {
		if ( classLoader == null ) {
			classLoader = new ComponentReflectorClassLoader();
		}
		return classLoader;
	}
	
	/**
	 * The Service annotation's name wins; an unannotated class falls back to the instance's
	 * toString.
	 */
	public static String componentName(Object inst) {
		String name = serviceName(inst.getClass());
        if (name == null) {
            name = inst.toString();
        }
        
		return name;
	}
	
	public static String serviceName(Class<?> cls) {
		Service annot = cls.getAnnotation(Service.class);
        if (annot != null)  {
        	return annot.name();
        }
        return null;
	}
	
	/**
	 * Collects public methods, inherited ones included, that carry ServiceMethod, in the order
	 * getMethods reports them.
	 */
	public static Method[] getServiceMethods(Class<?> cls) {
		ArrayList<Method> serviceMethods = new ArrayList<Method>();
		Method[] methods = cls.getMethods();
        for (Method method : methods) {
            ServiceMethod annot = method.getAnnotation(ServiceMethod.class);
            if (annot != null)  {
            	serviceMethods.add(method);
            }
        }        
        return serviceMethods.toArray(new Method[serviceMethods.size()]);
	}
	
	/**
	 * Lookup and access failures become ServiceMethodInvocationException, but an
	 * InvocationTargetException thrown by the target method itself reaches the caller unchanged.
	 */
	public static Object invoke(Object inst, String name,
                                Object[] args) throws InvocationTargetException, ServiceMethodInvocationException {
        Method m;
		try {
			m = findMethod(inst, name, args);
		} catch (NoSuchMethodException e) {
            System.out.print("could not find method " + name);
			throw new ServiceMethodInvocationException(e);
		}
		
		try {
			return m.invoke(inst, args);
		} catch ( IllegalArgumentException e) {
			throw new ServiceMethodInvocationException(e);
		} catch ( IllegalAccessException e ){
			throw new ServiceMethodInvocationException(e);
		}
	}

    /**
     * Matches on name, the ServiceMethod annotation and parameter count only, never on argument
     * types: with annotated get(String) and get(Integer), a one-element args array matches
     * whichever getMethods lists first. args must not be null, since its length is read.
     */
    public static Method findMethod(Object inst, String name,
                                    Object[] args) throws NoSuchMethodException {
        Class<?> cls = inst.getClass();
        Method[] methods = cls.getMethods();
        for (Method m : methods) {
            if (name.equals(m.getName())) {
                Class<?>[] argTypes = m.getParameterTypes();
                ServiceMethod annot = m.getAnnotation(ServiceMethod.class);
                if (annot != null) {
                    if (argTypes.length == args.length) {
                        return m;
                    } 
                }
            }
        }
        throw new NoSuchMethodException();
    }
	
	/**
	 * Calls every public Shutdown method with no arguments; the first failure ends the loop, so
	 * any hooks after it are not called.
	 */
	public static void invokeShutdown(Object inst) throws ComponentInvocationException {
		Class<?> cls = inst.getClass();
		Method[] methods = cls.getMethods();
		for ( Method m : methods ){
			Shutdown annot = m.getAnnotation(Shutdown.class);
			if ( annot != null ) {
				log.trace(String.format("invoking shutdown method [%s] for %s", inst.toString(), m.getName()));
				try {
					m.invoke(inst);
				} catch (IllegalArgumentException e) {
					throw new ComponentInvocationException(e);
				} catch (IllegalAccessException e) {
					throw new ComponentInvocationException(e);
				} catch (InvocationTargetException e) {
					throw new ComponentInvocationException(e);
				}
			}
		}
	}
	
	/**
	 * Works like invokeShutdown for Startup methods; hooks run in getMethods order and one that
	 * throws stops the rest.
	 */
	public static void invokeStartup(Object inst) throws ComponentInvocationException {
		Class<?> cls = inst.getClass();
		Method[] methods = cls.getMethods();
		for ( Method m : methods ){
			Startup annot = m.getAnnotation(Startup.class);
			if ( annot != null ) {
				log.trace(String.format("invoking startup method [%s] for %s", inst.toString(), m.getName()));
				try {
					m.invoke(inst);
				} catch (IllegalArgumentException e) {
					throw new ComponentInvocationException(e);
				} catch (IllegalAccessException e) {
					throw new ComponentInvocationException(e);
				} catch (InvocationTargetException e) {
					throw new ComponentInvocationException(e);
				}
			}
		}
	}

	/**
	 * The args string is passed to the creation strategy as is.
	 */
	public Object instantiate(String className, URL[] codebaseLocations, String args) throws ComponentReflectionException {
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		// Without codebase URLs the class must be reachable from the system class loader.
		if ( codebaseLocations != null ) {
			// Called only to make sure the shared loader exists before URLs are added to it.
			getClassLoader();
			for ( int c = 0 ; c < codebaseLocations.length; c++ ) {
				classLoader.add(codebaseLocations[c]);
			}
			cl = classLoader;
		}
				
		try {
			// A missing class becomes ComponentReflectionException; failures while building the
			// object come from the strategy.
			Class<?> componentClass = cl.loadClass(className);
			return creationStrategy.createComponent(componentClass, args);
		} catch (ClassNotFoundException e) {
			throw new ComponentReflectionException(e);
		} 
	
		
	}
}
