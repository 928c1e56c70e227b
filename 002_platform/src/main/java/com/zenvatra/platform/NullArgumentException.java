/*
 * Unchecked exception for a null argument, naming the argument in its message when one is given.
 */
package com.zenvatra.platform;

public class NullArgumentException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NullArgumentException( String argName ) {
    super(String.format("Null argument: %s", argName));
  }

  public NullArgumentException() {
    super("Null argument");
  }
}
