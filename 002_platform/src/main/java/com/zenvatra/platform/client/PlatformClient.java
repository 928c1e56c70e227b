/*
 * Holds one lazily created PlatformClient with its messaging helper; close shuts that helper down
 * and drops the instance, so the next getMessaging call builds a fresh one with new connections.
 */
package com.zenvatra.platform.client;

public class PlatformClient {
  private static PlatformClient inst;
  private PlatformClientMessaging messaging = new PlatformClientMessaging();

  public static PlatformClientMessaging getMessaging() {
    ensureInst();
    return inst.messaging;
  }

  protected static void ensureInst() {
    if ( inst == null ) {
      inst = new PlatformClient();
    }
  }

  public static void close() {
    if ( inst != null ) {
      inst.doClose();
      inst = null;
    }
  }

  protected PlatformClient() {
  }

  protected void doClose() {
    messaging.close();
    messaging = null;
  }
}
