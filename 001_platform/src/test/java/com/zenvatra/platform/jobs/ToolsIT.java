/*
 * Runs the proxy generator and a console tool in-process, capturing their standard output and
 * error. The JDK compiler checks that the generated interface, proxy and client sources compile,
 * and a generated client then calls the Version service over messaging. One test compiles a small
 * component, loads it through the component container's MBean and checks that its startup method
 * ran. The same test then changes the streaming bounce interval through JMX and sets it back
 * afterwards.
 */
package com.zenvatra.platform.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.core.ComponentContainer;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.tools.MakeProxyTool;
import com.zenvatra.platform.tools.PlatformConsoleTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.tools.ToolProvider;

import org.apache.commons.cli.CommandLine;
import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsIT {
	/**
	 * Finds the first public type name, so that each generated source can be saved under a file
	 * name the compiler accepts.
	 */
	static final Pattern TYPE = Pattern.compile("public (?:class|interface) (\\w+)");

	@BeforeClass
	public static void start() {
		TestServer.ensureStarted();
	}

	/**
	 * Runs mkproxy and returns what it printed to standard output and error.
	 */
	static String[] mkproxy(String... args) {
		// The original streams are kept and restored in finally, so a tool that throws does not
		// leave the test's output captured.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o));
		System.setErr(new PrintStream(e));
		try {
			new MakeProxyTool(args).run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Index 0 holds standard output and index 1 holds standard error.
		return new String[] { o.toString(), e.toString() };
	}

	/**
	 * Generates the interface, proxy and client of a service and compiles them into a folder.
	 */
	static File generateAndCompile(String className, String... options) throws Exception {
		File dir = Files.createTempDirectory("proxy").toFile();
		// The compiler's arguments: output folder and the test class path, with each generated
		// source file appended in the loop.
		List<String> files = new ArrayList<String>(Arrays.asList("-d", dir.getPath(), "-cp", System.getProperty("java.class.path")));
		for (String goal : new String[] { "-iface", "-proxy", "-client" }) {
			List<String> args = new ArrayList<String>(Arrays.asList(options));
			// The extra options come first, followed by -q, the goal and the class name.
			args.addAll(Arrays.asList("-q", goal, className));
			String out = mkproxy(args.toArray(new String[0]))[0];
			// Drops anything printed before the package line, so only Java source is saved.
			String source = out.substring(out.indexOf("package "));
			Matcher m = TYPE.matcher(source);
			assertTrue(source, m.find());
			File file = new File(dir, m.group(1) + ".java");
			Files.writeString(file.toPath(), source);
			files.add(file.getPath());
		}
		// All three sources are compiled in one run, and 0 means they compiled without errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, files.toArray(new String[0])));
		return dir;
	}

	@Test
	public void mkproxyGeneratesProxiesThatCompileAndWork() throws Exception {
		// StreamingService is only checked to generate and compile.
		generateAndCompile("com.zenvatra.platform.server.shell.StreamingService");
		File dir = generateAndCompile("com.zenvatra.platform.server.Version");
		// The loader's parent is the system class loader, so the generated client resolves
		// platform classes from the test class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() })) {
			Object proxy = loader.loadClass("com.zenvatra.platform.server.VersionClient").getMethod("connect").invoke(null);
			assertEquals("3.0.0", proxy.getClass().getMethod("getVersion").invoke(proxy));
		}
		// With -b the generator also produces a VersionProxyBase class, and the test checks that
		// its class file exists.
		assertTrue(new File(generateAndCompile("com.zenvatra.platform.server.Version", "-b"), "com/zenvatra/platform/server/VersionProxyBase.class").exists());
	}

	@Test
	public void mkproxyReportsWrongArguments() {
		// -iface without a class name gives an error on standard error and the usage text on
		// standard output.
		String[] missing = mkproxy("-iface");
		assertTrue(missing[1].contains("wrong number of arguments"));
		assertTrue(missing[0].contains("usage: mkproxy"));
		assertTrue(mkproxy("-iface", "no.such.Service")[1].contains("ClassNotFoundException: no.such.Service"));
	}

	@Test
	public void aToolWithoutASyntaxTextStillPrintsItsHelp() {
		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o));
		try {
			// The anonymous subclass supplies no syntax text, yet run must still print a usage
			// line.
			new PlatformConsoleTool(new String[0]) {
				public String getToolName() {
					return "probe tool";
				}

				public String assignSettings(CommandLine line) {
					return "no arguments";
				}

				public void execute() {
				}
			}.run();
		} finally {
			System.setOut(out);
		}
		assertTrue(o.toString(), o.toString().contains("usage:"));
	}

	@Test
	public void jmxLoadsComponentsAndSetsTheBounceInterval() throws Exception {
		File dir = Files.createTempDirectory("component").toFile();
		File source = new File(dir, "Probe.java");
		// Probe has a constructor with a String as well as one without arguments, and its startup
		// method sets a system property that the test can check afterwards.
		Files.writeString(source.toPath(), "@com.zenvatra.platform.server.Service(name = \"probe\") public class Probe {"
				+ " public Probe(String unused) {} public Probe() {}"
				+ " @com.zenvatra.platform.server.Startup public void start() { System.setProperty(\"probe.started\", \"yes\"); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.getPath()));
		// Only the compiled class remains in the folder, so both mkproxy and the loader must work
		// from the class.
		source.delete();
		// a class path entry may be relative to the working folder
		String relative = Path.of("").toAbsolutePath().relativize(dir.toPath()).toString();
		assertTrue(mkproxy("-iface", "Probe", relative)[0].contains("public interface IProbe"));

		MBeanServer mbs = Management.getPlatformMBeanServer();
		ObjectName container = new ObjectName("com.zenvatra.platform.server.core:type=ComponentContainer");
		// The MBean's load takes a class name, a class path and a third string, and returns the
		// service name "probe".
		assertEquals("probe", mbs.invoke(container, "load", new Object[] { "Probe", relative, "" },
				new String[] { String.class.getName(), String.class.getName(), String.class.getName() }));
		assertTrue(Arrays.asList((String[]) mbs.getAttribute(container, "Components")).contains("probe"));
		assertEquals("yes", System.getProperty("probe.started"));
		assertTrue(((ComponentContainer) LocalServer.getComponents()).getComponent(java.net.URI.create("probe")) != null);

		ObjectName streaming = new ObjectName("com.zenvatra.platform.server.shell:type=StreamingService");
		// The bounce interval is set to 250 and read back, then set to 1000 for the tests that
		// follow.
		mbs.setAttribute(streaming, new Attribute("BounceInterval", 250));
		assertEquals(250, mbs.getAttribute(streaming, "BounceInterval"));
		mbs.setAttribute(streaming, new Attribute("BounceInterval", 1000));
	}
}
