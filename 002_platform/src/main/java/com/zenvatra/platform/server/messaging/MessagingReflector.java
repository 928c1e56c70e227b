package com.zenvatra.platform.server.messaging;

import com.zenvatra.platform.server.ServiceMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A static class with helper functions for dynamic method invocation.
 */
public abstract class MessagingReflector {

    /**
     * Find a method by name and argument count that is marked with the {@link ServiceMethod}
     * annotation and invoke it.
     * 
     * @param inst the object the method to be called on
     * @param name the method name
     * @param args the array of arguments
     * @return the object calculated/returned by the target method
     * @throws InvocationException the invocation exception
     */
    public static Object invoke(Object inst, String name, Object[] args) throws InvocationException {
        Method m;
        try {
            m = findMethod(inst, name, args);
        } catch (NoSuchMethodException e) {
            throw new InvocationException(e);
        }
        try {
            // Exceptions from the target arrive in InvocationTargetException and are wrapped
            // again, so the real cause is two getCause calls down.
            return m.invoke(inst, args);
        } catch (IllegalArgumentException e) {
            throw new InvocationException(e);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        } catch (InvocationTargetException e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Find method.
     * 
     * @param inst the inst
     * @param name the name
     * @param args the args
     * @return the method
     * @throws NoSuchMethodException the no such method exception
     */
    public static Method findMethod(Object inst, String name, Object[] args) throws NoSuchMethodException {
        Class<?> cls = inst.getClass();
        // getMethods returns only public methods, inherited ones included, in no fixed order.
        // Overloads with the same name and arity are therefore picked arbitrarily.
        Method[] methods = cls.getMethods();
        for (Method m : methods) {
            if (name.equals(m.getName())) {
                Class<?>[] argTypes = m.getParameterTypes();
                ServiceMethod annot = m.getAnnotation(ServiceMethod.class);
                // Only @ServiceMethod methods are callable. Parameter types are not checked, so a
                // mismatched argument fails later in invoke.
                if (annot != null)
                    if (argTypes.length == args.length) {
                        return m;
                    }
            }
        }
        throw new NoSuchMethodException();
    }

}
