package com.zenvatra.platform.rdf;

import java.io.Serializable;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;

/**
 * A Serializable implementation of the Binding interface
 * It is just a name-value pair
 */
public class SerializableBindingCopy implements Binding, Serializable {

	private static final long serialVersionUID = 1L;
	
	String name;
	Value value;
	
	/**
	 * Used by deserialization; name and value stay null.
	 */
	public SerializableBindingCopy() {
	}
	
	/**
	 * construct a serializable instance from any given Binding/
	 * @param original
	 */
	public SerializableBindingCopy(Binding original) {
		// original must not be null; name and value are copied by reference.
		name = original.getName();
		value = original.getValue();
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public Value getValue() {
		return value;
	}

}
