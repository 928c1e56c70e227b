package com.zenvatra.platform.rdf;

import com.zenvatra.platform.messaging.MessageValuePackager;

import java.io.Serializable;

import org.openrdf.query.BindingSet;

/**
 * converts BindingSet instances to Serializable implementations
 */
public class BindingSetPackager implements MessageValuePackager<BindingSet> {
	private static final long serialVersionUID = 1L;
	/**
	 * converts BindingSet instances to Serializable implementations
	 */
	@Override
	public Serializable pack(BindingSet value) {
		// Each binding is copied so the row can be serialized for the message.
		return new SerializableBindingSetCopy(value);
	}
	
	@Override
	public BindingSet unpack(Object serialized) {
		// No copy or check is made here; the value must already be a BindingSet, such as the
		// SerializableBindingSetCopy made by pack, or a ClassCastException follows.
		return (BindingSet)serialized;
	}
}
