/*
 * Invokes one operation on a remote MBean over JMX/RMI from the command line. assignSettings
 * splits the first positional argument into a base and a bean name, takes the second as the
 * operation name, and reads the host (default localhost) and the optional port into fields.
 * execute then uses those fields to connect, build the ObjectName through
 * Management.objectNameFor, check that the bean is registered and invoke the operation.
 * assignSettings must therefore run before execute, since execute reads only what it stored.
 */
package com.zenvatra.platform.tools;

import com.zenvatra.platform.server.management.Management;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class JmxInvokeTool extends PlatformConsoleTool implements NotificationListener {
	public static final String TOOL_NAME = "KIM v3 JMX Invocation Tool";
	
	public static final String OPTION_HOST = "host";
	public static final String OPTION_PORT = "port";
	
	static final Logger log = Logger.getLogger(JmxInvokeTool.class);
	
	String base;
	String name;
	String operation;
	String host;
	String port;
	
	@Override
	public String getSyntaxText() {
		return "jmxinvoke [options] <bean> <operation>";
	}
	
	public static void main(String[] args) {
		JmxInvokeTool ctl = new JmxInvokeTool(args);
		ctl.run();
	}
	
	public String assignSettings(CommandLine line) {
		
		List<?> left = line.getArgList();
		
		if (left.size()<2) return "too few args";
		
		String fullName = String.valueOf(left.get(0));
		
		// find the last dot and split into bean name:
		int lastDotIndex = fullName.lastIndexOf('.');
		
		// With no dot there is no base to split off. "a.b.Cache" gives base "a.b" and name
		// "Cache", and a trailing dot leaves an empty name.
		if (lastDotIndex==-1) return "bad MBean name";
		
		base = fullName.substring(0, lastDotIndex);
		name = fullName.substring(lastDotIndex+1);
		
		operation = String.valueOf(left.get(1));
		
		host = line.getOptionValue(OPTION_HOST, "localhost");
		port = line.getOptionValue(OPTION_PORT);
		
		return super.assignSettings(line);
	}
	
	public JmxInvokeTool(String[] args) {
		super(args);
	}

	public void handleNotification(Notification notification, Object handback) {
        log.info("NOTIFY: "+notification);
	}
	
	public void execute() throws ToolException {
		
		MBeanServerConnection mbsc = connect(host);
		ObjectName mbeanName = createName(base, name);
		invoke(mbsc, mbeanName, operation);
		
		out("\nok");
	} 

	protected MBeanServerConnection connect(String host) throws ToolException {
		JMXServiceURL u;
		try {
			u = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+host+
					(port!=null?":"+port:"")+"/jmxrmi");
		} catch (MalformedURLException e) {
			throw new ToolException(e);
		}
		
		out(String.valueOf(u));
		
		try {
			// The null environment map connects without credentials or other connector settings.
			JMXConnector jmxc =JMXConnectorFactory.connect(u, null);
			return jmxc.getMBeanServerConnection();
		} catch (IOException e) {
			throw new ToolException(e);
		}
	}

	@Override
	protected void initOptions(Options options) {
		super.initOptions(options);
		options.addOption(OPTION_HOST, true, "the host to connect to");
		options.addOption(OPTION_PORT, true, "the port to be used");
	}

	/**
	 * Passing null parameters and signature invokes the operation with no arguments, so only
	 * parameterless operations can be called. The isRegistered check turns an unknown bean into a
	 * plain "No such bean" error before any invocation is tried.
	 */
	protected void invoke(MBeanServerConnection mbsc, ObjectName mbeanName, String method) throws ToolException {
		try {
			if (!mbsc.isRegistered(mbeanName)) throw new ToolException("No such bean");
			mbsc.invoke(mbeanName, method, null, null);
		} catch (InstanceNotFoundException e) {
			throw new ToolException(e);
		} catch (MBeanException e) {
			throw new ToolException(e);
		} catch (ReflectionException e) {
			throw new ToolException(e);
		} catch (IOException e) {
			throw new ToolException(e);
		}
	}

	/**
	 * Every failure, including a NullPointerException from ObjectName for a null name, is rethrown
	 * as ToolException, so execute has only one exception type to propagate.
	 */
	protected ObjectName createName(String base, String type) throws ToolException {
		try {
			return new ObjectName(Management.objectNameFor(base, type));
		} catch (MalformedObjectNameException e) {
			throw new ToolException(e);
		} catch (NullPointerException e) {
			throw new ToolException(e);
		}
	}
	
	@Override
	public String getToolName() {
		return TOOL_NAME;
	}
}
