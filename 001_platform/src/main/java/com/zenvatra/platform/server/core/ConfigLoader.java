/*
 * Reads a Turtle configuration file at startup and copies each parsed statement into the system
 * repository under one fixed named graph, after replacing %name% variables in the statement's
 * object with system properties. bind registers the service with JMX, looks up the "sysrepo"
 * component as the store, and then parses the file. Parsing is driven by callbacks, and
 * handleStatement does both the substitution and the insert. reload clears the config graph, looks
 * the store up again and re-parses; unbind clears it and drops the store. Settings are read back
 * through a ConfigHelper rather than through the store field.
 */
package com.zenvatra.platform.server.core;

import com.zenvatra.platform.PlatformConstants;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.ParseErrorListener;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;
import org.openrdf.rio.RDFParserRegistry;

/**
 * Loads the Turtle configuration file and stores it in the system repo.
 * 
 * Also performs variable substitution - a setting like this:
 * <code>
 *   <kim:i> <kim:is> "%version%"
 * </code>
 * will be stored as a literal with object <code>"three.oh"</code> if there
 * is a system property named <code>"version"</code> of this value; otherwise
 * the variable is logged as unsatisfied and left as it is.
 */
@Service(name = "config")
public class ConfigLoader implements ConfigLoaderMBean {
	static final String CONFIG_DIR = PlatformConstants.SERVER_CONFIG_PATH;
	static final String CONFIG_FILE = "platform.ttl";
	static final String BASE_URI = "http://com.ontototext/kim/3.0/config";
	/**
	 * Matches a percent sign, any run of non-percent characters and a closing percent sign; in
	 * "%a%%b%" it finds "%a%" and then, from index 3, "%b%".
	 */
	static final Pattern varPattern = Pattern.compile("%[^%]*%");
	/**
	 * Named graph that every statement from the config file is added to.
	 */
	public static final URI namedGraph = new URIImpl(BASE_URI);
	static final Logger log = Logger.getLogger(ConfigLoader.class);

	/**
	 * The "sysrepo" component, set by initRepo; it is null before bind and after closeRepo.
	 */
	RdfStoreBase store;
	
	protected RDFParser createParser() {
		return RDFParserRegistry.getInstance().get(RDFFormat.TURTLE).getParser();
	}

	/**
	 * Scans the object's text for variables from left to right and splices in each property that
	 * is set. Because the matcher is rebuilt on the current text each pass, start must be an index
	 * into that text, not into the original.
	 */
	private static Value processVars(Value val) {
		String valStr = val.stringValue();
		boolean found = true;
		int start = 0;
		do {
			Matcher m = varPattern.matcher(valStr);
			found = m.find(start);
			if (found) {
				// cut off the % signs
				String name = m.group();
				name = name.substring(1, name.length() - 1);
				String propVal = System.getProperty(name);
				if (propVal != null) {
					// For "v%version%x" with version set to "three.oh": m.start() is 1, m.end() is
					// 10 and the name has length 7, so the text becomes "vthree.ohx" and start
					// becomes 10 - (9 - 8) = 9, the 'x' right after the inserted value. Because of
					// this, the inserted value is never scanned for further variables.
					valStr = valStr.substring(0, m.start()) + propVal + valStr.substring(m.end());
					start = m.end() - (name.length() + 2 - propVal.length());
				} else {
					log.error(String.format("Unsatisfied context variable: %s", name));
					// The unsatisfied variable stays in the text, and scanning resumes after it so
					// it is not matched again.
					start = m.end();
				}
			}
		} while (found);
		// If nothing was replaced, the original Value is returned as it is, whatever its kind;
		// otherwise a new plain literal is built from the edited text.
		return valStr.equals(val.stringValue()) ? val : new LiteralImpl(valStr);
	}

	private void loadConfigFile() throws RDFParseException, RDFHandlerException, IOException {
		// Both parts can be overridden by system properties. They are joined without a separator,
		// so a config_dir value must end with one.
		String configDir = System.getProperty("config_dir", CONFIG_DIR);
		String configName = System.getProperty("config_file", CONFIG_FILE);
		File file = new File(configDir + configName);
		log.info(String.format("loading settings from %s ...", file.getAbsolutePath()));
		InputStream stream = new FileInputStream(file);
		try {
			RDFParser parser = createParser();
			parser.setRDFHandler(new RDFHandler() {
				public void endRDF() throws RDFHandlerException {
					log.debug("endRDF");
				}

				public void handleComment(String comment) throws RDFHandlerException {
					log.debug("COMMENT: " + comment);
				}

				public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
					log.debug(String.format("NAMESPACE: %s: <%s>", prefix, uri));
				}

				// A statement that fails to store is logged and skipped, and parsing goes on with
				// the next one. The debug line below prints the object as it was before
				// substitution.
				public void handleStatement(Statement st) throws RDFHandlerException {
					try {
						Value obj = processVars(st.getObject());
						store.add(st.getSubject(), st.getPredicate(), obj, namedGraph);
					} catch (RdfStoreException e) {
						log.error(String.format("Could not store setting %s", st.getPredicate()), e);
					}
					log.debug("[" + st.getSubject().stringValue() + "] " + st.getPredicate().stringValue() + " : "
							+ st.getObject().stringValue());
				}
				
				public void startRDF() throws RDFHandlerException {
					log.debug("startRDF");
				}
			});

			parser.setParseErrorListener(new ParseErrorListener() {
				public void error(String msg, int lineNo, int colNo) {
					log.error(String.format("%s in %d:%d", msg, lineNo, colNo));
				}

				public void fatalError(String msg, int lineNo, int colNo) {
					log.fatal(String.format("%s in %d:%d", msg, lineNo, colNo));
				}

				public void warning(String msg, int lineNo, int colNo) {
					log.warn(String.format("%s in %d:%d", msg, lineNo, colNo));
				}

			});
			parser.parse(stream, BASE_URI);
		} finally {
			// Closed in finally, so the file handle is released even when parsing throws.
			stream.close();
		}
	}

	protected void initRepo() {
		log.info("initializing in-mem repository...");
		try {
			// The "sysrepo" component must already be registered in the container when this runs,
			// and it must implement RdfStoreBase for the cast.
			store = (RdfStoreBase) LocalServer.getComponents().getComponent(new java.net.URI("sysrepo"));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	protected void closeRepo() {
		try {
			// Subject, predicate and object are left null so that every statement in the config
			// context graph is removed.
			store.remove(null, null, null, ConfigHelper.CONTEXT_GRAPH);
		} catch (RdfStoreException e) {
			log.error("failed to delete all statements in the config's graph", e);
		}
		store = null;
	}

	@Startup
	public void bind() throws ComponentBindException {
		// Binds to JMX before loading. A parse, handler or I/O failure is logged and rethrown as
		// ComponentBindException, but the JMX binding and the store handle stay in place.
		Management.bindToJmx(this);
		initRepo();
		try {
			loadConfigFile();
		} catch (RDFParseException e) {
			log.error("parse error", e);
			throw new ComponentBindException(e);
		} catch (RDFHandlerException e) {
			log.error("handler error", e);
			throw new ComponentBindException(e);
		} catch (IOException e) {
			log.error("io error", e);
			throw new ComponentBindException(e);
		}
	}

	@Shutdown
	public void unbind() {
		closeRepo();
		Management.unbindFromJmx(this);
	}
	
	/**
	 * Order matters: closeRepo nulls the store, so initRepo must run again before loadConfigFile.
	 * Checked failures surface as unchecked RuntimeExceptions, since the management interface
	 * declares none.
	 */
	public void reload() throws RuntimeException {
		try {
			closeRepo();
			initRepo();
			loadConfigFile();
		} catch (RDFParseException e) {
			throw new RuntimeException(e);
		} catch (RDFHandlerException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The key is taken as a URI string and looked up with no default, so null is returned when no
	 * value comes back.
	 */
	public String getSetting(String key) {
		Value setting = get(new URIImpl(key), null);
		return setting != null ? setting.stringValue() : null;
	}
	
	public void putSetting(String key, String val) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Builds a fresh ConfigHelper from LocalServer on every call and returns whatever it returns.
	 */
	public Value get(URI key, Value _default) {
		ConfigHelper helper = LocalServer.createConfigHelper();
		return helper.get(key, _default);
	}

	public Value set(URI key, Value val) {
		ConfigHelper helper = LocalServer.createConfigHelper();
		return helper.set(key, val);
	}	
}
