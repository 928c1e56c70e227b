/*
 * Adds streaming bulk store and remove on top of the single remote calls inherited from
 * RdfStoreProxyBase. store drains the iterator into batches of at most CHUNK_SIZE and sends each
 * batch through the array-based store; remove makes one remote remove per statement.
 */
package com.zenvatra.platform.rdf;

import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

public class RdfStoreProxy extends RdfStoreProxyBase implements RdfStore {
	
	public static final int CHUNK_SIZE = 10000;
	
	public RdfStoreProxy() {
		super();
	}
	
	public RdfStoreProxy(String host) {
		super(host);
	}
	
	public RdfStoreProxy(String host, String serviceName) {
		super(host, serviceName);	
	}

	@Override
	public void store(Iterator<? extends Statement> sts) throws RdfStoreException {
		if (sts==null) {
			throw new IllegalArgumentException("statements cannot be null");
		}

		// One array is reused for every full batch. After each send, count resets to 0 and later
		// statements overwrite the old entries.
		Statement[] buffer = new Statement[CHUNK_SIZE];
		int count = 0;
		while (sts.hasNext()){
			Statement st = sts.next();
			buffer[count] = st;
			count++;
			if(count>=CHUNK_SIZE){
				// batch ready
				store(buffer);
				count=0;
			}
		}
		
		// Example: 25,000 statements give two full sends of 10,000 and one trimmed array of 5,000.
		// An empty iterator sends nothing.
		if(count>0){
			// send the remaining partial batch
			Statement[] newBuffer = new Statement[count];
			if(count>buffer.length){
				for(int i=0;i<buffer.length;i++){
					newBuffer[i]=buffer[i];
				}
				for(int i=buffer.length;i<count;i++){
					newBuffer[i] = null;
				}
			}
			else{
				for(int i=0;i<count;i++){
					newBuffer[i]=buffer[i];
				}
			}
			
			buffer = newBuffer;
			store(buffer);
		}
	}

	@Override
	public void remove(Iterator<? extends Statement> sts) throws RdfStoreException {
		if (sts==null) {
			throw new IllegalArgumentException("statements cannot be null");
		}
		while (sts.hasNext()){
			Statement st = sts.next();
			// Each statement is one remote call, limited to the statement's own named graph; a
			// statement without one matches in every graph.
			remove(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext() instanceof URI ? (URI) st.getContext() : null);
		}
	}
}
