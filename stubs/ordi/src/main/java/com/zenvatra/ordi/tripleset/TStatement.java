/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls.
 */
package com.zenvatra.ordi.tripleset;

import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * A statement together with the triplesets it belongs to.
 */
public interface TStatement extends Statement {
	Iterator<URI> getTriplesetIterator();

	boolean isMemberOf(URI tripleset);
}
