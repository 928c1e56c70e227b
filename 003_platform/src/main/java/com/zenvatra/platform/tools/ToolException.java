package com.zenvatra.platform.tools;

/**
 * Signals a failure of a console tool; run() prints its message.
 */
public class ToolException extends Exception {
  /**
   * Exception is Serializable, so the version id is fixed.
   */
  private static final long serialVersionUID = 1L;

  public ToolException() {
    super();
  }

  public ToolException(String message) {
    super(message);
  }

  public ToolException(Throwable th) {
    super(th);
  }
}
