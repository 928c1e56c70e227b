package com.zenvatra.platform.tools;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * The base class for implementing an executable console tool that accesses the
 * platform.
 */
public abstract class PlatformConsoleTool implements Runnable {

  /**
   * The text for a copyright banner.
   */
  public static final String COPYRIGHT_TEXT = " (C) 2009 Acme Corp.";

  /**
   * The name for the quiet option.
   */
  public static final String OPTION_QUIET = "q";

  /**
   * The long (a.k.a. "full name") for the quiet option.
   */
  public static final String OPTION_QUIET_LONG = "quiet";

  /**
   * the supplied options.
   */
  private Options options;

  /**
   * The command-line arguments.
   */
  private final String[] args;

  /**
   * The quiet mode flag.
   */
  protected boolean quiet = false;

  /**
   * Calls {@link #PlatformConsoleTool(String[])} with no arguments array.
   */
  public PlatformConsoleTool() {
    // With a null array, run() skips parsing and assignSettings() entirely, so subclass settings
    // keep their field defaults.
    this(null);
  }

  /**
   * @param args
   *          the command-line arguments
   */
  public PlatformConsoleTool(String[] args) {
    this.args = args;
  }

  /**
   * @return the name for this tool.
   */
  public abstract String getToolName();

  /**
   * Subclasses are recommended to override this method to return a basic
   * syntax.
   * 
   * @return a basic syntax
   */
  public String getSyntaxText() {
    return "";
  }

  /**
   * @return the banner for this tool.
   */
  public String getBannerText() {
    return getToolName() + COPYRIGHT_TEXT + "\n";
  }
  
  /**
   * Prints a nice banner for this tool.
   */
  public void printBanner() {
    out(getBannerText());
  }

  /**
   * Prints a message to standard output.
   * 
   * @param text
   *          the message text
   */
  public void out(String text) {
    System.out.println(text);
  }

  /**
   * Prints a message to error output.
   * 
   * @param text
   *          the message text
   */
  public void outErr(String text) {
    System.err.println(text);
  }

  /**
   * Prints the message of a throwable to error output.
   * 
   * @param t
   *          the throwable whose message is printed
   */
  public void outErr(Throwable t) {
    outErr(t.getMessage());
  }
  
  /**
   * Executes the current tool.
   * 
   * @throws ToolException
   */
  abstract public void execute() throws ToolException;

  /**
   * Use to initialize the options for this tool.
   */
  protected void initOptions(Options options) {
    options.addOption(OPTION_QUIET, OPTION_QUIET_LONG, false, "quiet");
  }

  /**
   * @return a command-line parser for this tool.
   */
  protected CommandLineParser createParser() {
    return new PosixParser();
  }

  /**
   * Runs the tool using the specified command-line arguments.
   */
  public void run() {
    printBanner();
    // The options object is rebuilt on every run and only here, so printHelp() before run() has no
    // options to print.
    options = new Options();
    
    initOptions(options);
    // Parsing happens only when arguments were supplied; an empty array still parses and lets
    // assignSettings() report what is missing.
    if (args != null) {
      CommandLineParser parser = createParser();
      CommandLine line = null;
      try {
        line = parser.parse(options, args);
      } catch (ParseException exp) {
        // A parse failure prints only the message, without help text, and execute() is never
        // reached.
        outErr(exp);
        return;
      }

      // A non-null return is an error message; it stops the run after help is printed, before
      // execute().
      String settingsMsg = assignSettings(line);
      if (settingsMsg != null) {
        outErr(settingsMsg + "\n");
        printHelp();
        return;
      }
    }

    // assignSettings() may have enabled the quiet mode
        
    try {
      // Execution failures reported as ToolException are printed as a message; other exceptions
      // propagate to the caller.
      execute();
    } catch (ToolException exp) {
      outErr(exp);
    }
  }

  /**
   * Assigns settings from the command line.
   * 
   * @param line
   *          the command-line arguments
   */
  public String assignSettings(CommandLine line) {
    // Overrides must call this or set quiet themselves, since the flag is read only here.
    quiet = line.hasOption(OPTION_QUIET);
    return null;
  }

  /**
   * Prints a syntax/help text to the standard output. The output can be
   * modified by overriding {@link #getSyntaxText()} for the syntax itself and
   * {@link #initOptions(Options)} for the options description.
   */
  public void printHelp() {
    printHelp(getSyntaxText());
  }

  /**
   * Prints a syntax/help text to the standard output. The output can be
   * modified by overriding {@link #getSyntaxText()} for the syntax itself and
   * {@link #initOptions(Options)} for the options description.
   * 
   * @param text
   *          the text to prepend to the syntax
   */
  public void printHelp(String text) {
    HelpFormatter formatter = new HelpFormatter();
    // The syntax text becomes the usage line of the help output; an empty string from
    // getSyntaxText() gives a bare usage line, as the formatter refuses an empty one.
    formatter.printHelp(text.isEmpty() ? " " : text, options);
  }

  /**
   * @return the first letter of the given name
   */
  protected String shortOf(String val) {
    // Throws on an empty name; two long names sharing a first letter yield clashing short names.
    return val.substring(0, 1);
  }

  /**
   * 
   * @param longName
   *          the long name for the option
   * @param hasArg
   *          flag indicating an argument is needed
   * @param desc
   *          the description of the option
   * @return an option whose short name is the first letter of its long name
   */
  protected Option optional(String longName, boolean hasArg, final String desc) {
    return optional(shortOf(longName), longName, hasArg, desc);
  }

  /**
   * 
   * @param name
   *          the short name for the option
   * @param longName
   *          the long name for that option
   * @param hasArg
   *          flag indicating an argument is needed
   * @param desc
   *          the description
   * @return an optional option
   */
  protected Option optional(String name, String longName, boolean hasArg,
      final String desc) {
    Option opt = new Option(name, longName, hasArg, desc);
    // The option may appear without its value, so callers need a default when the value is absent.
    opt.setOptionalArg(true);
    return opt;
  }
}
