/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls.
 */
package com.zenvatra.ordi.tripleset;

import com.zenvatra.ordi.exception.ORDIException;

/**
 * A triple source over Sesame's memory store.
 */
public class TSource {
	final TConnection conn;

	TSource(TConnection conn) {
		this.conn = conn;
	}

	public TConnection getConnection() {
		return conn;
	}

	public void shutdown() throws ORDIException {
		conn.shutdown();
	}
}
