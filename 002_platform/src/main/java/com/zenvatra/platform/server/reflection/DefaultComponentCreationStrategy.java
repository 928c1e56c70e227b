/*
 * Creates a component by calling its public no-argument constructor; the args string is accepted
 * but not used.
 */
package com.zenvatra.platform.server.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DefaultComponentCreationStrategy implements IComponentCreationStrategy {

	/**
	 * Only public constructors are considered, because getConstructors returns no others.
	 */
	public Object createComponent(Class<?> componentClass, String args) throws ComponentReflectionException {
		// TODO arguments
		Constructor<?>[] ctors = componentClass.getConstructors();
		Constructor<?> ctor = findConstructor(ctors);
		return instantiate(ctor);
	}
	
	/**
	 * Every reflection failure, including an exception thrown inside the constructor itself, is
	 * wrapped in ComponentReflectionException with the original as cause.
	 */
	private Object instantiate(Constructor<?> ctor) throws ComponentReflectionException {
		try {
			// Passes no arguments; findConstructor picks the one that takes none.
			return ctor.newInstance();
		} catch (IllegalArgumentException e) {
			throw new ComponentReflectionException(e);
		} catch (InstantiationException e) {
			throw new ComponentReflectionException(e);
		} catch (IllegalAccessException e) {
			throw new ComponentReflectionException(e);
		} catch (InvocationTargetException e) {
			throw new ComponentReflectionException(e);
		}
	}
	
	/**
	 * Returns the public constructor without parameters; it fails when the class has none.
	 */
	private Constructor<?> findConstructor(Constructor<?>[] constructors) throws ComponentReflectionException{
		for ( Constructor<?> constr : constructors ) {
			if ( constr.getParameterTypes().length == 0 ) {
				return constr;
			}
		}
		// For example, a class whose only public constructor takes a String ends up here.
		throw new ComponentReflectionException("Unable to find suitable constructor.");
	}

}
