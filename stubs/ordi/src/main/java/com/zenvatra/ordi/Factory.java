/*
 * Stand-in for the ordi triple store library, which can't be had: a small working replacement
 * with only the members the platform calls.
 */
package com.zenvatra.ordi;

import com.zenvatra.ordi.tripleset.TConnection;
import com.zenvatra.ordi.tripleset.TSource;

import java.util.Map;

public class Factory {
	/**
	 * The parameters name a storage folder and persistence options; the memory store needs none
	 * of them, as nothing is kept between runs.
	 */
	public static TSource createTSource(Map<Object, Object> params) {
		return TConnection.open();
	}
}
