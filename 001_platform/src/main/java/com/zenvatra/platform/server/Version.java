/*
 * Exposes the server version, read once from the package's implementation version, both as a
 * service method and through toString.
 */
package com.zenvatra.platform.server;

import com.zenvatra.platform.DocAnnotations;

@Service(name="Version")
@DocAnnotations.Description("Provides the Version and Build of the KIM Server. ")
public class Version {
	private final String version = buildVersionString();
	
	@ServiceMethod
	@DocAnnotations.Description("Returns the version string")
	public String getVersion() {
		return version;
	}
	
	private String buildVersionString() {
		// getImplementationVersion returns null when the manifest lacks that attribute, so
		// getVersion and toString can return null.
		return getClass().getPackage().getImplementationVersion();
	}
	
	@Override
	public String toString() {
		return version;
	}
}
