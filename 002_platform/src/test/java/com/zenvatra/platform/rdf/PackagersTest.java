/*
 * Checks that TStatementPackager.unpack refuses a two-element array, holding only a subject and a
 * predicate, with IllegalArgumentException.
 */
package com.zenvatra.platform.rdf;

import org.junit.Test;
import org.openrdf.model.impl.URIImpl;

public class PackagersTest {
	@Test(expected = IllegalArgumentException.class)
	public void aStatementOfAnotherLayoutIsRefused() {
		new TStatementPackager().unpack(new Object[] { new URIImpl("http://example.org/s"), new URIImpl("http://example.org/p") });
	}
}
