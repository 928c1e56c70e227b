/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls.
 */
package com.zenvatra.ordi.iterator;

import java.util.Iterator;

/**
 * An iterator that holds resources until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T> {
	void close();
}
