/*
 * Server config and context directories, read from system properties once at class load, and the
 * active custom code.
 */
package com.zenvatra.platform;

public interface PlatformConstants {
	String SERVER_CONFIG_PATH = System.getProperty("kim.home.dir", ".")+"/config/";
	String SERVER_CONTEXT_PATH = System.getProperty("kim.context.dir", ".");
	
	String CUSTOM_CODE_NONE = "";
  String CUSTOM_CODE_AZ = "AZ";

  String CUSTOM_CODE = CUSTOM_CODE_NONE;
}
