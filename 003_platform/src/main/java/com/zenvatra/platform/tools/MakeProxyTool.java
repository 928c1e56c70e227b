/*
 * Generates Java source text for a service interface, a proxy class and a client class from a
 * service class, by filling text templates loaded as classpath resources. execute turns a
 * semicolon-separated path list into a URLClassLoader, loads the named class and hands it to
 * process. process puts service-wide values into the shared params map, then runs each generator
 * selected by the flags, printing its output and keeping it for the getters. Every generator
 * writes its own keys into that same map and substitutes %key% placeholders through applyTemplate.
 * The map is never cleared, so a key keeps its last written value until a later step overwrites
 * it.
 */
package com.zenvatra.platform.tools;

import com.zenvatra.platform.DocAnnotations.Description;
import com.zenvatra.platform.DocAnnotations.PName;
import com.zenvatra.platform.server.reflection.ComponentReflector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class MakeProxyTool extends PlatformConsoleTool {
	
	public static final String TOOL_NAME = "KIM v3 Proxy Generator";
	
	public static final String PARAM_SERVICE_NAME = "serviceName";
	public static final String PARAM_PASCALIZED_SERVICE_NAME = "pascalizedServiceName";
	public static final String PARAM_CLASS_NAME = "className";		
	public static final String PARAM_PACKAGE_NAME = "packageName";
	public static final String PARAM_CDATE = "cdate";
	public static final String PARAM_METHODS_SECTION = "methodsSection";
	public static final String PARAM_RESULT_TYPE = "resultType";
	public static final String PARAM_METHOD_NAME = "methodName";
	public static final String PARAM_PASCALIZED_METHOD_NAME = "pascalizedMethodName";
	public static final String PARAM_ARGUMENTS = "arguments";
	public static final String PARAM_ARGUMENTS_COUNT = "argumentsCount";
	public static final String PARAM_INVOCATION_ARGUMENTS = "invocationArguments";
	public static final String PARAM_EXCEPTIONS = "exceptions";
	public static final String PARAM_ASSIGNMENTS_SECTION = "assignmentsSection";
	public static final String PARAM_RETURN_STATEMENT = "returnStatement";
	public static final String PARAM_SERVICE_DESC = "serviceDescription";
	public static final String PARAM_METHOD_DESC = "methodDescription";
	public static final String PARAM_ARGUMENTS_DESC = "argumentDescriptions";
	public static final String PARAM_BASE = "base";
	
	public static final String OPTION_GENERATE_INTERFACE = "iface";
	public static final String OPTION_GENERATE_PROXY = "proxy";
	public static final String OPTION_GENERATE_CLIENT = "client";
	public static final String OPTION_APPEND_BASE = "base";

	static final String NULL_TYPE = "NullValue";
	
	static final Logger log = Logger.getLogger(MakeProxyTool.class);
	
	/**
	 * Shared by every generator call. Keys such as methodName or arguments are overwritten for
	 * each method, and nothing removes them afterwards.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Replaced in process by the package of the loaded service class.
	 */
	String packageName = "com.zenvatra.kim.server";
	String serviceName;
	String ifaceSource;
	String proxySource;
	String clientSource;
	String classPath;
	String className;
	
	/**
	 * Set by the constructors or by assignSettings. process checks each flag independently, so
	 * code that uses the constructors can request several outputs in one call.
	 */
	public boolean generateInterface = false;
	public boolean generateProxy = false;
	public boolean generateClient = false;
	
	/**
	 * When set, the "base" placeholder becomes "Base"; otherwise it is the empty string.
	 */
	public boolean appendBase = false;
	
	public MakeProxyTool(String[] args) {
		super(args);
	}
	
	/**
	 * For use from code: process can be called directly with an already loaded class, without
	 * going through execute, className or classPath.
	 */
	public MakeProxyTool(boolean generateInterface, boolean generateProxy, boolean generateClient) {
		super();
		this.generateInterface = generateInterface;
		this.generateProxy = generateProxy;
		this.generateClient = generateClient;
	}
	
	public MakeProxyTool(boolean generateInterface, boolean generateProxy) {
		super();
		this.generateInterface = generateInterface;
		this.generateProxy = generateProxy;
	}
	
	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getIfaceSource() {
		return ifaceSource;
	}

	public String getProxySource() {
		return proxySource;
	}

	public String getClientSource() {
		return clientSource;
	}
	
	/**
	 * The service-wide keys are stored first because every template applied afterwards may refer
	 * to them. Without a Description annotation, the service name doubles as the description.
	 */
	public void process(Class<?> service) {
		Method[] methods = ComponentReflector.getServiceMethods(service); 
		serviceName = ComponentReflector.serviceName(service);
		packageName = service.getPackage().getName();
		
		params.put(PARAM_SERVICE_NAME, serviceName);
		params.put(PARAM_PASCALIZED_SERVICE_NAME, pascalize(serviceName));
		params.put(PARAM_PACKAGE_NAME, packageName);
		
		Description desc = service.getAnnotation(Description.class);
		params.put(PARAM_SERVICE_DESC, desc!=null?desc.value():serviceName);
		
		params.put(PARAM_CDATE, cdate());
		
		params.put(PARAM_BASE, appendBase?"Base":"");
		
		if (generateInterface) {
			ifaceSource = generateInterface(methods, params);
			System.out.println(ifaceSource);
		}
		
		if (generateProxy) {
			proxySource = generateProxyClass(serviceName, methods, params);
			System.out.println(proxySource);
		}
		
		if (generateClient) {
			clientSource = generateClient(serviceName, params);
			System.out.println(clientSource);
		}
	}
	
	/**
	 * The class name is built the same way as in generateProxyClass, so the client template refers
	 * to the proxy's name. For example, service "Search" gives "SearchProxy".
	 */
	public String generateClient(String serviceName, Map<String, String> params) {

		String template = getTemplate("client.template");
		String className = serviceName+"Proxy";
		params.put(PARAM_CLASS_NAME, className);
		
		return applyTemplate(template, params);
	}

	/**
	 * For each method, a marker comment line is followed by three fragments: the plain call, the
	 * begin variant and the end variant. Each fragment is applied to the shared map right after
	 * its own keys are set, which is why the order of the three calls does not matter to their
	 * output.
	 */
	public String generateProxyClass(String serviceName, Method[] methods, Map<String, String> params) {
		
		String template = getTemplate("class.template");
		
		StringBuilder builder = new StringBuilder();

		for (int c=0; c<methods.length; c++) {
			builder.append(String.format("// %s -------------------------------------\n", methods[c].getName()));
			
			String methodDef = generateProxyClassMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");
			
			methodDef = generateProxyClassBeginMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");

			methodDef = generateProxyClassEndMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");
		}
		
		String className = serviceName+"Proxy";
		String methodSection = builder.toString();
		
		params.put(PARAM_CLASS_NAME, className);		
		params.put(PARAM_METHODS_SECTION, methodSection);
		
		// The creation date is refreshed here, so the proxy carries the time of this call rather
		// than the time of process.
		params.put(PARAM_CDATE, cdate());
		
		return applyTemplate(template, params);
	}

	public String generateProxyClassMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("class_method.template");
		
		// Primitive return types are boxed, so an int method yields java.lang.Integer as the
		// result type.
		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		String methodName = method.getName();
		String args = generateArgList(method, true);
		String exceptions = generateThrows(method);
		String invokeArgs = generateArgList(method, false);
		String returnStatement = resultType.equals("void") ? "" : "return ";
		
		params.put(PARAM_RESULT_TYPE, resultType);
		params.put(PARAM_METHOD_NAME, methodName);
		params.put(PARAM_PASCALIZED_METHOD_NAME, pascalize(methodName));
		params.put(PARAM_ARGUMENTS, args);
		params.put(PARAM_EXCEPTIONS, exceptions);
		// A trailing comma is added only when there are arguments. "q, arg1" becomes "q, arg1," so
		// the template can follow it with more arguments, while an empty list stays empty and
		// leaves no stray comma.
		params.put(PARAM_INVOCATION_ARGUMENTS, invokeArgs.length()==0 ?invokeArgs:invokeArgs+",");
		params.put(PARAM_RETURN_STATEMENT, returnStatement);
		
		return applyTemplate(template, params);
	}
	
	public String generateProxyClassEndMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("class_end_method.template");
		
		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		if (resultType.equals("void")) resultType = NULL_TYPE;
		
		String methodName = method.getName();
		
		params.put(PARAM_RESULT_TYPE, resultType);
		params.put(PARAM_PASCALIZED_METHOD_NAME, pascalize(methodName));
		
		return applyTemplate(template, params);
	}
	
	
	public String generateProxyClassBeginMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("class_begin_method.template");
		
		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		if (resultType.equals("void")) resultType = NULL_TYPE;
		
		String methodName = method.getName();
		String args = generateArgList(method, true);
		
		
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(
				"\n\t\t\tObject[] args = new Object[%d];\n", method.getParameterTypes().length));
		
		Annotation[][] annots = method.getParameterAnnotations();
		for (int c=0; c<method.getParameterTypes().length; c++) {
			String argName = String.format("arg%d", c);
			for (Annotation a:annots[c]) {
				if (a instanceof PName) {
					PName pname = (PName) a;
					argName = pname.value();
					break;
				}
			}
			builder.append(String.format("\t\t\targs[%d] = %s;\n", c, argName));
		}
		
		builder.append("\t\t\tmsg.setObject(args);\n");
		
		String assignments = builder.toString();
		
		
		params.put(PARAM_RESULT_TYPE, resultType);
		params.put(PARAM_METHOD_NAME, methodName);
		params.put(PARAM_PASCALIZED_METHOD_NAME, pascalize(methodName));
		// As in the plain method, a trailing comma is added only to a non-empty parameter list, so
		// template text can follow it directly.
		params.put(PARAM_ARGUMENTS, args.length()==0 ?args:args+",");
		params.put(PARAM_ARGUMENTS_COUNT, String.valueOf(method.getParameterTypes().length));
		params.put(PARAM_ASSIGNMENTS_SECTION, assignments);
		
		return applyTemplate(template, params);
	}
	
	/**
	 * Upper-cases only the first character, so "search" becomes "Search". The input needs at least
	 * one character, because substring(0,1) on an empty string throws.
	 */
	public static String pascalize(String val) {
		return val.substring(0,1).toUpperCase()+val.substring(1);
	}
	
	/**
	 * Follows the same three-fragment pattern as generateProxyClass, but does not set className or
	 * refresh the date.
	 */
	public String generateInterface(Method[] methods, Map<String, String> params) {
		
		String template = getTemplate("face.template");
		
		StringBuilder builder = new StringBuilder();
		
		for (int c=0; c<methods.length; c++) {
			builder.append(String.format("// %s -------------------------------------\n", methods[c].getName()));
			
			String methodDef = generateInterfaceMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");
			
			methodDef = generateInterfaceBeginMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");

			methodDef = generateInterfaceEndMethod(methods[c], params);
			builder.append(methodDef);
			builder.append("\n");
		}
		
		String methodsSection = builder.toString();
		
		params.put(PARAM_METHODS_SECTION, methodsSection);
		
		return applyTemplate(template, params);
	}
	
	static String generateArgumentDescriptions(Method method) {
		Annotation[][] annots = method.getParameterAnnotations();
		
		StringBuilder ret = new StringBuilder();
		for (int c=0; c<annots.length; c++) {
			ret.append("\n         * @param ");
			ret.append(argName(method, c));
			ret.append("\t\t");
			ret.append(argDesc(method, c));
		}
		
		return ret.toString();
	}

	static String argDesc(Method method, int index) {
		Annotation[][] annots = method.getParameterAnnotations();
		
		// Only the first Description annotation on the parameter is used.
		for (Annotation a:annots[index]) {
			if (a instanceof Description) {
				Description pdesc = (Description) a;
				return pdesc.value();
			}
		}
		return "";
	}

	/**
	 * The fallback argN uses the parameter's zero-based position, so the second unnamed parameter
	 * is arg1.
	 */
	static String argName(Method method, int index) {
		Annotation[][] annots = method.getParameterAnnotations();
		
		for (Annotation a:annots[index]) {
			if (a instanceof PName) {
				PName pname = (PName) a;
				return pname.value();
			}
		}
		
		return String.format("arg%d", index);
	}
	
	public String generateInterfaceEndMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("face_end_method.template");
		
		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		
		String methodName = method.getName();
		
		// This step stores the pascalized name under methodName, while generateInterfaceMethod
		// stores the raw name under the same key. Each step sets the key before applying its own
		// template, so each fragment gets its own form of the name.
		params.put(PARAM_METHOD_NAME, pascalize(methodName));
		params.put(PARAM_RESULT_TYPE, resultType.equals("void")?NULL_TYPE:resultType);
		
		return applyTemplate(template, params);
	}
	
	public String generateInterfaceBeginMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("face_begin_method.template");

		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		if (resultType.equals("void")) resultType="?";
		
		String methodName = method.getName();
		String args = generateArgList(method, true);
		
		Description desc = method.getAnnotation(Description.class);
		
		params.put(PARAM_METHOD_NAME, pascalize(methodName));
		params.put(PARAM_ARGUMENTS, args.length()==0?args:args+",");
		params.put(PARAM_METHOD_DESC, desc!=null?desc.value():"Service method.");
		params.put(PARAM_RESULT_TYPE, resultType);
		
		return applyTemplate(template, params);
	}
	
	/**
	 * Maps each primitive type, and void, to its wrapper class, and leaves reference types
	 * unchanged. The generators then take getCanonicalName of the result, so int becomes
	 * "java.lang.Integer".
	 */
	public static Class<?> fixPrimitiveType(Class<?> type) {
		if (boolean.class.equals(type)) return Boolean.class;
		if (char.class.equals(type)) return Character.class;
		if (byte.class.equals(type)) return Byte.class;
		
		if (short.class.equals(type)) return Short.class;
		if (int.class.equals(type)) return Integer.class;
		if (long.class.equals(type)) return Long.class;
		
		if (float.class.equals(type)) return Float.class;
		if (double.class.equals(type)) return Double.class;
		
		if (void.class.equals(type)) return Void.class;
		
		return type;
	}
	
	public String generateInterfaceMethod(Method method, Map<String, String> params) {
		
		String template = getTemplate("face_method.template");

		String resultType = fixPrimitiveType(method.getReturnType()).getCanonicalName();
		String methodName = method.getName();
		String args = generateArgList(method, true);
		String exceptions = generateThrows(method);
		String argDescs = generateArgumentDescriptions(method);
		
		params.put(PARAM_RESULT_TYPE, resultType);
		params.put(PARAM_METHOD_NAME, methodName);
		params.put(PARAM_ARGUMENTS, args);
		params.put(PARAM_EXCEPTIONS, exceptions);
		params.put(PARAM_ARGUMENTS_DESC, argDescs);
		
		return applyTemplate(template, params);
	}

	/**
	 * The result starts with a space so it can be appended right after the closing parenthesis.
	 * Two exceptions give " throws java.io.IOException, java.lang.InterruptedException". With no
	 * exceptions it is empty.
	 */
	public static String generateThrows(Method method) {
		Class<?>[] exceptions = method.getExceptionTypes();
		
		if (exceptions.length==0)
			return "";
		StringBuilder ret = new StringBuilder();
		ret.append(" throws ");
		for (int c=0; c<exceptions.length; c++) {
			if (c>0) ret.append(", ");
			ret.append(exceptions[c].getName());
		}
		return ret.toString();
	}
	
	/**
	 * With types, it yields "java.lang.String q, int arg1"; without types, "q, arg1". Parameter
	 * types are not boxed here, unlike return types.
	 */
	public static String generateArgList(Method method, boolean includeTypes) {
		StringBuilder ret = new StringBuilder();
		
		Class<?>[] params = method.getParameterTypes();
		for (int c=0; c<params.length; c++) {
			String argName = argName(method, c);
			String argType = params[c].getCanonicalName();
			
			if (c>0) ret.append(", ");
			
			if (includeTypes) {
				ret.append(argType);
				ret.append(" ");
			}
			
			ret.append(argName);
		}
		return ret.toString();
	}
	
	/**
	 * Templates are looked up by bare name at the root of this class's loader. A missing resource
	 * gives a null stream, which the InputStreamReader constructor rejects with
	 * NullPointerException. The bytes are decoded with the platform default charset.
	 */
	private String getTemplate(String name) {
		ClassLoader loader = getClass().getClassLoader();
		InputStream stream = loader.getResourceAsStream(name);
		InputStreamReader reader = new InputStreamReader(stream);
		return getContents(reader);
	}
	
	protected static void err(String msg) {
		log.error(msg);
	}
	
	public static void main(String[] args) throws Exception {
		MakeProxyTool generator = new MakeProxyTool(args);
		generator.run();
	}
	
	/**
	 * The group is required and its options are mutually exclusive, so a command line selects
	 * exactly one of iface, proxy or client per run.
	 */
	@Override
	protected void initOptions(Options options) {
		OptionGroup goal = new OptionGroup();
		goal.setRequired(true);
		goal.addOption(new Option(OPTION_GENERATE_INTERFACE, false, "generate service interface"));
		goal.addOption(new Option(OPTION_GENERATE_PROXY, false, "generate service proxy class"));
		goal.addOption(new Option(OPTION_GENERATE_CLIENT, false, "generate factory (client) class"));
		options.addOptionGroup(goal);
		
		// Registers "b" as the short form and "base" as the long form of the same switch.
		options.addOption("b", OPTION_APPEND_BASE, false, 
			"appends 'Base' at the end of the generated entities - usable when intending to extend the client code.");
		
		super.initOptions(options);
	}
	
	@Override
	public String assignSettings(CommandLine line) {
		
		List<?> left = line.getArgList();
		
		if (left.size()<1) return "wrong number of arguments";
		
		this.className = String.valueOf(left.get(0));
		// Without a second argument the class path is "". Split by execute, that becomes one empty
		// path, which File resolves to the current working directory.
		this.classPath = left.size()>1 ? String.valueOf(left.get(1)):"";
		
		this.generateInterface = line.hasOption(OPTION_GENERATE_INTERFACE);
		this.generateProxy = line.hasOption(OPTION_GENERATE_PROXY);
		this.generateClient= line.hasOption(OPTION_GENERATE_CLIENT);
		
		this.appendBase = line.hasOption(OPTION_APPEND_BASE);
		
		return super.assignSettings(line);
	}
	
	
	@Override
	public String getSyntaxText() {
		return "mkproxy [options] <class_name> <classpath>";
	}
	
	/**
	 * Every line, including the last, is ended with the platform line separator, whatever line
	 * endings the resource used. An IOException is printed, and whatever was read before it is
	 * still returned.
	 */
	public static String getContents(Reader reader) {
		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader input =  new BufferedReader(reader);
			try {
				String line = null; //not declared within while loop
				while (( line = input.readLine()) != null){
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
			}
			finally {
				input.close();
			}
		} catch (IOException ex){
			ex.printStackTrace();
		}
		
		return contents.toString();
	}
	
	/**
	 * Formats the current local time with the pattern year/month/day hour:minute:second.
	 */
	public static String cdate() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		//get current date time with Date()
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Every occurrence of each %key% is replaced, and placeholders with no matching key are left
	 * as they are. A null value makes String.replace throw. HashMap iteration order is
	 * unspecified, so a placeholder that appears inside an inserted value is replaced only if its
	 * key happens to be visited later.
	 */
	public static String applyTemplate(String template, Map<String, String> params) {
		
		String ret = template;
		
		for (String key:params.keySet()) {
			String val = params.get(key);
			ret = ret.replace("%"+key+"%", val);
		}
		
		return ret;
	}

	@Override
	public void execute() throws ToolException {
		
		try {
			// process the paths
			String[] paths = classPath.split(";");
			
			URL[] urls = new URL[paths.length];
			for (int c=0; c<urls.length; c++) {
				String path = paths[c];
				
				// Jar files and directories alike go through File.toURI for a proper file URL, so a
				// relative path or a drive letter does not become the URL's host; for an existing
				// directory it ends in the slash without which URLClassLoader treats it as a jar.
				urls[c] = new File(path).toURI().toURL();
			}
			
			// create urlloader
			URLClassLoader loader = URLClassLoader.newInstance(
					urls, ClassLoader.getSystemClassLoader());
			
			// quiet comes from the superclass. debug checks it again, so the dump is logged only
			// when not quiet and only at debug level.
			if (!quiet) dumpClasspath(loader);

			// load
			Class<?> cls = Class.forName(this.className, true, loader);
			
			// process
			this.process(cls);
			
		} catch (MalformedURLException e) {
			throw new ToolException(e);
		} catch (ClassNotFoundException e) {
			throw new ToolException(e);
		}
	}
	
	private void dumpClasspath(URLClassLoader loader) {
		debug("--- URL DUMP ---");
		URL[] urls = loader.getURLs();
		for (URL url:urls) {
			debug(url);
		}
		debug("--- -------- ---");
	}

	@Override
	public String getToolName() {
		return TOOL_NAME;
	}
	
	private void debug(Object message) {
		if (!quiet)
			log.debug(message);
	}
}
