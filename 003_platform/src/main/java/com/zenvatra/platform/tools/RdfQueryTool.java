package com.zenvatra.platform.tools;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;

public class RdfQueryTool extends PlatformConsoleTool {
  /**
   * The name of this tool.
   */
  public static final String NAME = "rdfq";

  /**
   * The name for the "host" option.
   */
  public static final String OPTION_HOST = "host";

  /**
   * The name for the "file" option.
   */
  public static final String OPTION_FILE = "file";

  /**
   * The name for the "language" option.
   */
  public static final String OPTION_LANGUAGE = "lang";

  /**
   * The name for the "service" option.
   */
  public static final String OPTION_SERVICE = "service";

  static final Logger log = Logger.getLogger(RdfQueryTool.class);
  String host;
  String query;
  String language;
  String service;

  /**
   * Returns an empty or partial string if the file cannot be read; the error goes only to the
   * stack trace, not to the caller.
   */
  static public String getContents(File aFile) {
    // ...checks on aFile are elided
    StringBuilder contents = new StringBuilder();

    try {
      // use buffering, reading one line at a time
      // FileReader always assumes default encoding is OK!
      BufferedReader input = new BufferedReader(new FileReader(aFile));
      try {
        String line = null; // not declared within while loop
        /*
         * readLine is a bit quirky: it returns the content of a line MINUS
         * the newline. it returns null only for the END of the stream. it
         * returns an empty String if two newlines appear in a row.
         */
        while ((line = input.readLine()) != null) {
          contents.append(line);
          // Every line, including the last, ends with the platform separator, so the query always
          // has a trailing line break.
          contents.append(System.getProperty("line.separator"));
        }
      } finally {
        input.close();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return contents.toString();
  }

  /**
   * @param args
   *          the command-line arguments
   */
  public RdfQueryTool(String[] args) {
    super(args);
  }

  /**
   * Runs the tool from the command-line with the specified arguments.
   * 
   * @param args
   *          the command-line arguments
   */
  public static void main(String[] args) {
    RdfQueryTool tool = new RdfQueryTool(args);
    tool.run();
    
    // Closes the shared messaging after run() returns, whether or not the query succeeded.
    PlatformClient.getMessaging().close();
  }

  @Override
  protected void initOptions(Options options) {
    // The file option takes a mandatory value, unlike the other optional-argument options below.
    options.addOption(shortOf(OPTION_FILE), OPTION_FILE, true,
        "a file with the query");
    options.addOption(optional(OPTION_LANGUAGE, true, "sparql/serql"));
    options.addOption(optional(OPTION_HOST, true, "the host to connect to"));
    options.addOption(optional(OPTION_SERVICE, true,
        "alternative service to be used as source"));
    // Adds the quiet option; its short name "q" must not clash with the first letters used above.
    super.initOptions(options);
  }

  @Override
  public String assignSettings(CommandLine line) {
    // Defaults apply both when an option is absent and when it is given without a value.
    host = line.getOptionValue(OPTION_HOST, "localhost");
    log.debug(String.format("host=%s", host));
    language = line.getOptionValue(OPTION_LANGUAGE, "sparql");
    log.debug(String.format("language=%s", language));
    service = line.getOptionValue(OPTION_SERVICE, "rdfquery");
    log.debug(String.format("service=%s", service));

    // A file takes precedence over any query given as a free argument.
    String file = line.getOptionValue(OPTION_FILE);
    if (file != null) {
      log.info(String.format("reading file: %s", file));
      query = getContents(new File(file));
    } else {
      List<?> left = line.getArgList();
      if (left.size() < 1) {
        return "no query";
      }
      // Only the first free argument is used; further ones are ignored, so a query with spaces
      // must be quoted.
      query = String.valueOf(left.get(0));
    }
    log.debug(String.format("query=%s", query));

    return null;
  }

  @Override
  public void execute() throws ToolException {
    // Connection failures here escape the try block and are not logged by this method.
    RdfQuery querySvc = RdfQueryClient.connect(host, service);

    // TODO check whether the query language is sound
    try {
      long start = System.currentTimeMillis();
      log.info("sending query...");
      // The query is passed with the configured language unchecked; the service decides whether it
      // is valid.
      CloseableIterator<? extends BindingSet> result = querySvc.evaluate(
          query, language, true, null);
      log.info(String.format("(result obtained for %d ms)\n", System
          .currentTimeMillis()
          - start));
      processResult(result);
    } catch (Exception e) {
      // Evaluation errors are only logged, so run() sees a successful execute().
      log.error(e);
    }
  }

  protected void processResult(CloseableIterator<? extends BindingSet> result) {
    int count = 0;
    while (result.hasNext()) {
      BindingSet set = result.next();
      // Rows are numbered from 0, while the total printed afterwards is the row count, e.g. rows
      // 0..2 give "3 statements total".
      log.info(String.format("------ %d:", count++));
      for (Binding b : set) {
        log.info(String.format("%s = %s;", b.getName(), b.getValue()));
      }
    }
    // Not reached if iteration throws, leaving the result open.
    result.close();
    log.info(String.format("\n------ %d statements total", count));
  }

  @Override
  public String getToolName() {
    return NAME;
  }

  /**
   * @return a syntax text so that the use of the "rdfq" tool is as simple as:
   * 
   * <pre>
   * rdfq -f <file> | "query"
   * </pre>
   */
  @Override
  public String getSyntaxText() {
    return String.format("%s [options] -f < file> | \"<query>\"", getToolName());
  }
}
