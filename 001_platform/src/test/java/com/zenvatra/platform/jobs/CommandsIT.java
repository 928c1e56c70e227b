/*
 * Runs the shell scripts in bin as separate processes, much as a user would from a terminal. One
 * server process is started for the whole class with its output sent to a log file, and that log
 * is polled until startup is reported. Each test runs rdfq, jmxinvoke or mkproxy as a child
 * process and checks their combined output or the server log. stopServer stops the server with a
 * jmxinvoke call and then kills the process in any case.
 */
package com.zenvatra.platform.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the server and the tools from their README commands, each in a process of its own.
 */
public class CommandsIT {
	/**
	 * The parent of the working folder, so the tests must run from the module folder for bin and
	 * 001_platform/target to resolve.
	 */
	static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	static final File WORK = new File(ROOT, "001_platform/target");
	static final File LOG = new File(WORK, "platform-server.log");
	/**
	 * The rdfq tests expect this query to give exactly 3 rows, one of them naming the store
	 * service class.
	 */
	static final String IMPLEMENTATIONS = "SELECT ?s ?o WHERE { ?s <http://zenvatra.com/kim/3/entities#implementation> ?o }";
	static Process server;

	static String bin(String name) {
		return new File(ROOT, "bin/" + name).getPath();
	}

	static String log() throws Exception {
		return Files.readString(LOG.toPath());
	}

	/**
	 * Standard error is merged into the output, and the output is read to its end before waiting;
	 * the 60-second limit turns a hung command into a failed test.
	 */
	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(WORK).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue("the command exits when done", p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(bin("platform-server")).directory(WORK).redirectErrorStream(true).redirectOutput(LOG).start();
		// Checks every 100 ms, up to 600 times, so about a minute, rereading the whole log each
		// time.
		for (int i = 0; i < 600 && !log().contains("server startup completed"); i++) {
			Thread.sleep(100);
		}
		// The log is the failure message, so a failed start shows what the server printed.
		assertTrue(log(), log().contains("server startup completed"));
		assertTrue(log().contains("KIM Server v.3.0.0"));
		assertTrue(log().contains("registered rdfquery"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		try {
			// The server is stopped through its JMX operation rather than by killing it, so the
			// log must also show an orderly "server stopped".
			assertTrue(run(bin("jmxinvoke"), "com.zenvatra.platform.server.PlatformServer", "stop").contains("ok"));
			assertTrue("the server exits after stop", server.waitFor(30, TimeUnit.SECONDS));
			assertTrue(log().contains("server stopped"));
		} finally {
			// Runs even when an assertion above fails, so no server process outlives the test run.
			server.destroyForcibly();
		}
	}

	@Test
	public void rdfqPrintsTheRowsOfAQuery() throws Exception {
		assertTrue(run(bin("rdfq"), IMPLEMENTATIONS).contains("o = \"com.zenvatra.platform.rdf.RdfStoreService\""));
		assertTrue(run(bin("rdfq"), IMPLEMENTATIONS).contains("------ 3 statements total"));
		File query = new File(WORK, "query.rq");
		Files.writeString(query.toPath(), IMPLEMENTATIONS);
		assertTrue(run(bin("rdfq"), "-f", query.getPath()).contains("------ 3 statements total"));
		// The -l flag switches the query language; the same three rows come back through SeRQL
		// syntax.
		assertTrue(run(bin("rdfq"), "-l", "serql", "SELECT s FROM {s} <http://zenvatra.com/kim/3/entities#implementation> {o}")
				.contains("------ 3 statements total"));
		// The host given on the command line wins over the default host.
		assertTrue(run("bash", "-c", ". " + bin("env.sh") + "; java $JAVA_OPTS -DjmsHost=nohost.invalid -cp \"$CP\" "
				+ "com.zenvatra.platform.tools.RdfQueryTool --host localhost '" + IMPLEMENTATIONS + "'").contains("------ 3 statements total"));
	}

	@Test
	public void rdfqReportsBadQueries() throws Exception {
		// A malformed query must be reported as an error with no total line.
		String malformed = run(bin("rdfq"), "SELECT nothing");
		assertTrue(malformed, malformed.contains("ERROR RdfQueryTool"));
		assertFalse(malformed.contains("statements total"));
		String none = run(bin("rdfq"));
		assertTrue(none.contains("no query"));
		assertTrue(none.contains("usage: rdfq"));
	}

	@Test
	public void jmxinvokeInvokesOperations() throws Exception {
		// split gives one more piece than there are matches, so a single reload must add exactly
		// one piece; for example 3 pieces before means 4 after.
		int loads = log().split("loading settings from").length;
		String reload = run(bin("jmxinvoke"), "com.zenvatra.platform.server.core.ConfigLoader", "reload");
		// jmxinvoke prints the JMX service URL it connects to before the result.
		assertTrue(reload.contains("service:jmx:rmi:///jndi/rmi://localhost/jmxrmi"));
		assertTrue(reload.contains("ok"));
		assertEquals(loads + 1, log().split("loading settings from").length);
		assertTrue(run(bin("jmxinvoke"), "com.zenvatra.platform.server.shell.StreamingService", "collectContexts").contains("ok"));
		assertTrue(run(bin("jmxinvoke"), "com.zenvatra.platform.NoSuchBean", "stop").contains("No such bean"));
		String bad = run(bin("jmxinvoke"), "NoDot", "stop");
		assertTrue(bad.contains("bad MBean name"));
		assertTrue(bad.contains("usage: jmxinvoke"));
	}

	@Test
	public void mkproxyPrintsTheInterface() throws Exception {
		assertTrue(run(bin("mkproxy"), "-iface", "com.zenvatra.platform.server.Version").contains("public interface IVersion {"));
	}
}
