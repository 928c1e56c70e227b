/*
 * Short names for the core services; LocalServer wraps the system repository name in a URI to look
 * up its component.
 */
package com.zenvatra.platform.server.core;

public abstract class CoreServiceNames {

    public static final String Messaging = "messaging";
    public static final String Components = "components";
    public static final String Streaming = "streaming";
    public static final String Config = "config";
    public static final String SystemRepository = "sysrepo";

}
