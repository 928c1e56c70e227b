/*
 * Operations of the config loader exposed through JMX: reloading the file and reading or writing
 * settings by key.
 */
package com.zenvatra.platform.server.core;

public interface ConfigLoaderMBean {
	public void reload();
	public String getSetting(String key);
	public void putSetting(String key, String val);
}
