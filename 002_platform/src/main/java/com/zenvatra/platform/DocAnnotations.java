package com.zenvatra.platform;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations documenting services for generated proxies.
 */
public interface DocAnnotations {
  /**
   * A description of a service class, a method or a parameter.
   */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Description {
    /**
     * Runtime retention keeps the text readable through reflection when proxies are built.
     */
    String value();
  }

  /**
   * The name of a service method parameter.
   */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  public @interface PName {
    String value();
  }
}
