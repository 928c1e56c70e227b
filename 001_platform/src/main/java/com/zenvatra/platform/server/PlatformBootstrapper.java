/*
 * Console entry point for the server. main builds the tool from the command-line arguments and
 * calls its inherited run. execute sets the jmsEnabled property, logs a startup line with the
 * version and current time, creates a PlatformServer, registers it with LocalServer and then
 * blocks in the server's run until the server stops.
 */
package com.zenvatra.platform.server;

import com.zenvatra.platform.tools.PlatformConsoleTool;
import com.zenvatra.platform.tools.ToolException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class PlatformBootstrapper extends PlatformConsoleTool{
	private static final Logger log = Logger.getLogger(PlatformBootstrapper.class);
	/**
	 * SimpleDateFormat is not thread-safe, so this instance must not be shared across threads.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private final Version version = new Version();
	public static void main(String[] args) {
		PlatformBootstrapper server = new PlatformBootstrapper(args);
		server.run();
	}

	public PlatformBootstrapper(String[] args){
		super(args);
	}

	private String generateStartupMessage(){
		Date now = new Date();
		return String.format("KIM Server v.%s %s",version.getVersion(),dateFormat.format(now));
	}

	public void execute() throws ToolException {
		// Set before the server is created, so startup code reading this property sees it.
		System.setProperty("jmsEnabled", "true");
		log.info(generateStartupMessage());
		PlatformServer server = new PlatformServer();
		// Registered before run, because run blocks until the server stops.
		LocalServer.set(server);
		server.run();
	}

	
	public String getToolName() {
		return generateStartupMessage();
	}	

}
