/*
 * Factory that returns a remote Streaming proxy, either for localhost or for a given host.
 */
package com.zenvatra.platform.server.streaming;

public class StreamingClient {
	
	public static Streaming connect() {
		return new StreamingServiceProxy();
	}
	
	public static Streaming connect(String host) {
		return new StreamingServiceProxy(host);
	}

}
