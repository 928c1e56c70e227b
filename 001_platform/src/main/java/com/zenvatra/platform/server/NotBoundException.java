/*
 * Unchecked exception with no message, since only the default constructor exists.
 */
package com.zenvatra.platform.server;

public class NotBoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
