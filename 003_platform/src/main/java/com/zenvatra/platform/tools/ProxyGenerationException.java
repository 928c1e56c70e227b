/*
 * An empty ToolException subtype, or one that hands its wrapped cause to ToolException.
 */
package com.zenvatra.platform.tools;

public class ProxyGenerationException extends ToolException {
  private static final long serialVersionUID = 1L;

  public ProxyGenerationException() {
    super();
  }

  public ProxyGenerationException(Throwable th) {
    super(th);
  }
}
