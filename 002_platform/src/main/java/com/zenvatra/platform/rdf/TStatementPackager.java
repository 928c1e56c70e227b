/*
 * Converts TStatement values to and from a five-element Object array. pack writes subject,
 * predicate, object, context and a URI array of triple sets. unpack reverses this into a
 * SerializableTStatement, so the index layout in both methods must stay in step.
 */
package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.messaging.MessageValuePackager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class TStatementPackager implements MessageValuePackager<TStatement> {
	private static final long serialVersionUID = 1L;
	
	public static URI[] tsArray(Iterator<URI> triplesets) {
		// A null iterator yields the shared empty array from SerializableTStatement.
		if (triplesets==null) {
			return SerializableTStatement.emptyTs;
		}
		ArrayList<URI> ts = new ArrayList<URI>();
		while(triplesets.hasNext()) {
			ts.add(triplesets.next());
		}
		return ts.toArray(new URI[ts.size()]);
	}

	@Override
	public Serializable pack(TStatement value) {
		Object[] data = new Object[5];
		data[0] = value.getSubject();
		data[1] = value.getPredicate();
		data[2] = value.getObject();
		data[3] = value.getContext();
		data[4] = tsArray(value.getTriplesetIterator());
		return data;
	}

	@Override
	public TStatement unpack(Object source) {
		
		// Input that is not an Object array, or whose length is not 5, is rejected with
		// IllegalArgumentException; elements of the wrong type fail with ClassCastException at the
		// casts.
		if (source instanceof Object[]) {
			Object[] data = (Object[])source;
			if (data.length!=5) {
				throw new IllegalArgumentException("serialized array must contain 5 elements.");
			}
			SerializableTStatement statement = new SerializableTStatement();
			statement.subject = (Resource)data[0];
			statement.predicate = (URI)data[1];
			statement.object = (Value)data[2];
			statement.context = (Resource)data[3];
			statement.triplesets = (URI[]) data[4];
			return statement;
		} else {
			throw new IllegalArgumentException();
		}
		
	}

}
