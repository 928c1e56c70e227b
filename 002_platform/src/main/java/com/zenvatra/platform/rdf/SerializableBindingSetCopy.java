/*
 * Serializable snapshot of a BindingSet. It holds a HashMap keyed by binding name, with each
 * Binding wrapped in a SerializableBindingCopy; BindingSetPackager.pack produces these.
 */
package com.zenvatra.platform.rdf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;

/**
 * a Seralizable implementation of the BindingSet interface
 */
public class SerializableBindingSetCopy implements BindingSet, Serializable {
	static final long serialVersionUID = 1L;
	
	HashMap<String, Binding> bindings = new HashMap<String, Binding>();
	
	public SerializableBindingSetCopy() {
	}
	
	public SerializableBindingSetCopy(BindingSet original) {
		Set<String> names = original.getBindingNames();
		for(String name : names) {
			// Bindings are copied once at construction, so names added to the original set later
			// do not appear here.
			Binding binding = new SerializableBindingCopy(original.getBinding(name));
			this.bindings.put(name, binding);
		}
	}

	@Override
	public Binding getBinding(String bindingName) {
		return bindings.get(bindingName);
	}

	@Override
	public Set<String> getBindingNames() {
		// Returns the map's live key set, not a copy, and a HashMap gives no fixed iteration
		// order.
		return bindings.keySet();
	}

	@Override
	public Value getValue(String bindingName) {
		Binding binding = bindings.get(bindingName);
		// An unknown name yields null rather than an exception.
		return (binding!=null) ? binding.getValue() : null;
	}

	@Override
	public boolean hasBinding(String name) {
		return bindings.containsKey(name);
	}
	
	@Override
	public Iterator<Binding> iterator() {
		return bindings.values().iterator();
	}

	@Override
	public int size() {
		return bindings.size();
	}

}
