package com.zenvatra.platform.rdf;

import com.zenvatra.ordi.tripleset.TStatement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * a class capable of 'masquerading' as a TStatement,
 * but practically only usable as a value type.
 * represents a multi-valued triple including context.
 * to be used for transmitting triplesets, i.e.
 * triples with multiple triple set IDs as metadata,
 * and a single named graph value as context associated 
 * with them. the advantage of this class over employing 
 * TStatementMem directly is that there is no need for 
 * the instances to be in a connection 
 */
public class SerializableTStatement implements Serializable, TStatement {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared empty array so triplesets is never null after the five-argument constructor.
	 */
	static final URI[] emptyTs = new URI[0];
	
	public Resource context;
	public Resource subject;
	public URI predicate;
	public Value object;
	public URI[] triplesets;
	
	public SerializableTStatement() {
	}
	
	public SerializableTStatement(TStatement source) {
		this.context = source.getContext();
		this.subject = source.getSubject();
		this.predicate = source.getPredicate();
		this.object = source.getObject();
		// tsArray turns a null iterator into the empty array.
		this.triplesets = TStatementPackager.tsArray(source.getTriplesetIterator());
	}
	
	public SerializableTStatement(Resource s, URI p, Value o, Resource c, URI[] ts) {
		this.subject = s;
		this.predicate = p;
		this.object = o;
		this.context = c;
		this.triplesets = (ts!=null) ? ts : emptyTs;
	}

	@Override
	public Iterator<URI> getTriplesetIterator() {
		return new Iterator<URI>(){
			
			int pointer = 0;
			
			@Override
			public boolean hasNext() {
				// Fails with NullPointerException if triplesets was left null by the no-arg
				// constructor or unpack.
				return pointer<triplesets.length;
			}

			@Override
			public URI next() {
				if (hasNext()) {
					URI uri = triplesets[pointer];
					pointer++;
					return uri;
				}
				throw new NoSuchElementException();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		};
	}
	
	@Override
	public boolean isMemberOf(URI tripleset) {
		// not implemented
		return false;
	}

	@Override
	public Resource getContext() {
		return context;
	}

	@Override
	public Value getObject() {
		return object;
	}

	@Override
	public URI getPredicate() {
		return predicate;
	}

	@Override
	public Resource getSubject() {
		return subject;
	}

}
