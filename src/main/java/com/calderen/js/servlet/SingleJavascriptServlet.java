package com.calderen.js.servlet;

import com.calderen.util.JsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleJavascriptServlet extends ParentServlet {

	private static final String className = SingleJavascriptServlet.class.getSimpleName();
  private static final Logger logger = LogManager.getLogger();
	private static final String NEWLINE = "\n";

	private final String COMMENTS = "comments";
	private final String INCLUDES = "includes";

  /**
   * Starting values for the per-request flags in both pathInfo methods, before request parameters
   * or session attributes replace them.
   */
  private final boolean DEFAULT_COMMENTS = false;
  private final boolean DEFAULT_INCLUDES = true;
  private final boolean DEFAULT_MINIFY = false;
  private final boolean DEFAULT_OBFUSCATE = true;
  private final boolean DEFAULT_GZIP = false;
  private final boolean DEFAULT_LOGGING = false;

	/**
	 * These directories are relative to the web application and are turned into file-system paths
	 * with getRealPath. DIR_CLASSES is the root used by JsUtil and by the containment check in
	 * isInsideClassesDir.
	 */
	private final String DIR_JS = "/view/js/";
	private final String DIR_CLASSES = DIR_JS + "classes/";
	private final String DIR_JSON = DIR_JS + "json/";
  private final String DIR_MAIN = "/view/main/";
  private final String DIR_FUNCTIONS = DIR_JS + "functions/";

  protected final String DEFAULT_TASK = "function";

  private String dir = DIR_CLASSES;

	private final String OBFUS_PROPERTIES = DIR_JS + "obfus.properties";

	private final String JSP_JAVASCRIPT_ADMIN = DIR_JS + "admin/js.jsp";
	private final String JSP_JAVASCRIPT_ADMIN_DOM = DIR_JS + "dom.jsp";
	private final String JSP_JAVASCRIPT_MAIN = DIR_MAIN + "js.jsp";
	private final String JSP_JAVASCRIPT_MAIL = DIR_JS + "mail/js.jsp"; 

	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String EXPORT_CONTENT_TYPE = "application/x-gzip";
	private static final String RELOAD = "reload";

	// Servlet last-modified logic.
	private long lastModificationMillis = -1;

	/**
	 * Null until init runs. The container calls init before serving requests, so javascript can
	 * dereference it.
	 */
	private JsUtil jsUtil = null;
	private LinkedHashMap<String, String> reverseMap = null;
	
	/**
	 *	init(ServletConfig config)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		
		logger.debug("init()");
		// Called first, as required when overriding init(ServletConfig), so that the inherited
		// servlet configuration is stored before it is used.
		super.init(config);

		// Reverse map from the shared obfuscator.
		reverseMap = InitServlet.obfuscator.reverseMap;
		logger.debug("reverseMap.size() = " + reverseMap.size());
		
		// JavaScript file loader over the classes directory.
		jsUtil = new JsUtil(DIR_CLASSES, InitServlet.obfuscator.obfusMap, reverseMap,config.getServletContext());
		
		// Last-modification date-time in milliseconds.
		lastModificationMillis = ((System.currentTimeMillis() / 1000L) * 1000);

	}

	/**
	 *	getLastModified(HttpServletRequest request)
	 */
	public long getLastModified(HttpServletRequest request) {

		// The value was cut to whole seconds in init, so 1234567 ms is stored as 1234000. It can
		// then match an If-Modified-Since header, which carries only seconds, and HttpServlet can
		// answer 304 until the servlet is reinitialised.
		return lastModificationMillis;

	}

	/**
	 *	doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("doGet(request, response)");
		
		// A null path info means the bare servlet path was requested. Nothing is written in that
		// case, so the client gets an empty response.
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
			// Drops the leading slash, so "/app/Main.js" becomes "app/Main.js". doGet always
			// routes to the parameter-driven pathInfo, never to pathInfoSession.
			this.pathInfo(request, response, pathInfo.substring(1, pathInfo.length()));
		}

	}

	/**
	 *	pathInfo(HttpServletRequest request, HttpServletResponse response, String pathInfo)
	 */
	public void pathInfo(HttpServletRequest request, HttpServletResponse response, String pathInfo)
			throws ServletException, IOException {
		logger.debug("pathInfo(request, response, '" + pathInfo + "')");
		
		// Default.
		boolean isObfuscate = DEFAULT_OBFUSCATE;
		boolean isComments = DEFAULT_COMMENTS;
		boolean isIncludes = DEFAULT_INCLUDES;
		boolean isMinify = DEFAULT_MINIFY;
		boolean isLogging = DEFAULT_LOGGING;
		boolean isGzip = DEFAULT_GZIP;
		boolean isExport = false;
		
		logger.debug("");
		logger.debug("(Defaults):");
		logger.debug("   isMinify    = " + isMinify);
		logger.debug("   isObfuscate = " + isObfuscate);
		logger.debug("   isLogging   = " + isLogging);
		logger.debug("   isComments  = " + isComments);
		logger.debug("   isIncludes  = " + isIncludes);
		logger.debug("   isGzip      = " + isGzip);
		logger.debug("   isExport    = " + isExport);

		// Parameters.
		String minParam = request.getParameter("min");
		String obfusParam = request.getParameter("obfus");
		String logParam = request.getParameter("log");
		String commentsParam = request.getParameter("comments");
		String includesParam = request.getParameter("includes");
		String exportParam = request.getParameter("export");
		String gzipParam = request.getParameter("gzip");
		
		logger.debug("");
		logger.debug("Parameters:");
		logger.debug("   minParam      = " + minParam);
		logger.debug("   obfusParam    = " + obfusParam);
		logger.debug("   logParam      = " + logParam);
		logger.debug("   commentsParam = " + commentsParam);
		logger.debug("   includesParam = " + includesParam);
		logger.debug("   gzipParam     = " + gzipParam);
		logger.debug("   exportParam   = " + exportParam);

		// Params.
		if (minParam != null) isMinify = new Boolean(minParam);
		// new Boolean(String) is true only for "true" in any letter case. A parameter that is
		// present with any other value, such as "1", "yes" or empty, sets its flag to false
		// instead of keeping the default.
		if (obfusParam != null) isObfuscate = new Boolean(obfusParam);
		if (commentsParam != null) isComments = new Boolean(commentsParam);
		if (includesParam != null) isIncludes = new Boolean(includesParam);
		if (logParam != null) isLogging = new Boolean(logParam);
		if (exportParam != null) isExport = new Boolean(exportParam);
		if (gzipParam != null) isGzip = new Boolean(gzipParam);

		logger.debug("");
		logger.debug("(Actual):");
		logger.debug("   isMinify    = " + isMinify);
		logger.debug("   isObfuscate = " + isObfuscate);
		logger.debug("   isLogging   = " + isLogging);
		logger.debug("   isComments  = " + isComments);
		logger.debug("   isIncludes  = " + isIncludes);
		logger.debug("   isGzip      = " + isGzip);
		logger.debug("   isExport    = " + isExport);
		logger.debug("");
		
		// Create and send response.
		javascript(response, pathInfo, isMinify, isObfuscate, isLogging, isComments, isIncludes, isGzip, isExport);
		
	}

	/**
	 *	pathInfoSession(HttpServletRequest request, HttpServletResponse response, String pathInfo)
	 */
	public void pathInfoSession(HttpServletRequest request, HttpServletResponse response, String pathInfo)
			throws ServletException, IOException {
		logger.debug("pathInfo(request, response, '" + pathInfo + "')");
		
		// Default.
		boolean isObfuscate = DEFAULT_OBFUSCATE;
		boolean isComments = DEFAULT_COMMENTS;
		boolean isIncludes = DEFAULT_INCLUDES;
		boolean isMinify = DEFAULT_MINIFY;
		boolean isLogging = DEFAULT_LOGGING;
		boolean isGzip = DEFAULT_GZIP;
		boolean isExport = false;

		logger.debug("");
		logger.debug("(Defaults):");
		logger.debug("   isMinify    = " + isMinify);
		logger.debug("   isObfuscate = " + isObfuscate);
		logger.debug("   isLogging   = " + isLogging);
		logger.debug("   isComments  = " + isComments);
		logger.debug("   isIncludes  = " + isIncludes);
		logger.debug("   isGzip      = " + isGzip);
		logger.debug("   isExport    = " + isExport);

		// Is user a developer or administrator?
		HttpSession session = request.getSession(false);
		// Without an existing session no parameters are read at all, not even gzip, and the
		// defaults are used. getSession(false) never creates a session here.
		if (session != null) {
			
			Integer userIdInteger = (Integer) session.getAttribute("userId");
			// A session without a userId is treated like no session: a warning is logged and the
			// defaults are kept.
			if (userIdInteger != null) {
				
				int userId = userIdInteger.intValue();
				logger.debug("userId = " + userId);
				
				boolean isDeveloper = false;
				boolean isAdministrator = false;
				// Groups are a comma-separated list of integer ids, so "3,7" becomes [3, 7]. An
				// entry that is not a plain integer, such as " 7" with a space, makes
				// Integer.valueOf throw and ends the request.
				String groups = (String) session.getAttribute("groups");
				if (groups != null) {
					
					logger.debug("groups = " + groups);
					List<Integer> groupIdList = new ArrayList<Integer>();
					for (String group : groups.split(","))
						groupIdList.add(Integer.valueOf(group));

					if (groupIdList.contains(GROUPID_DEVELOPER)) {
						isDeveloper = true;
						logger.debug("isDeveloper = " + isDeveloper);
					}
					
					if (groupIdList.contains(GROUPID_ADMINISTRATOR)) {
						isAdministrator = true;
						logger.debug("isAdministrator = " + isAdministrator);
					}

				}

				// Parameters.
				String minParam = request.getParameter("min");
				String obfusParam = request.getParameter("obfus");
				String logParam = request.getParameter("log");
				String commentsParam = request.getParameter("comments");
				String includesParam = request.getParameter("includes");
				String exportParam = request.getParameter("export");
				String gzipParam = request.getParameter("gzip");
				
				logger.debug("");
				logger.debug("Parameters:");
				logger.debug("   minParam      = " + minParam);
				logger.debug("   obfusParam    = " + obfusParam);
				logger.debug("   logParam      = " + logParam);
				logger.debug("   commentsParam = " + commentsParam);
				logger.debug("   includesParam = " + includesParam);
				logger.debug("   gzipParam     = " + gzipParam);
				logger.debug("   exportParam   = " + exportParam);

				// Gather parameters.
				if (isDeveloper || isAdministrator) {
					if (isDeveloper) {
						
						if (exportParam != null)
							isExport = new Boolean(exportParam).booleanValue();

						Boolean minifyBoolean = (Boolean) session.getAttribute("minify");
						if (minifyBoolean != null)
							isMinify = minifyBoolean.booleanValue();
						
						Boolean obfuscateBoolean = (Boolean) session.getAttribute("obfuscate");
						if (obfuscateBoolean != null)
							isObfuscate = obfuscateBoolean.booleanValue();
						
						Boolean loggingBoolean = (Boolean) session.getAttribute("logging");
						if (loggingBoolean != null)
							isLogging = loggingBoolean.booleanValue();
						
					}
				}
				// Gzip follows the request parameter for any session that has a userId, whatever
				// its groups.
				if (gzipParam != null)
					isGzip = new Boolean(gzipParam).booleanValue();
				
			} else
				logger.warn("No user in session.");
			
		}
		
		logger.debug("");
		logger.debug("(Actual):");
		logger.debug("   isMinify    = " + isMinify);
		logger.debug("   isObfuscate = " + isObfuscate);
		logger.debug("   isLogging   = " + isLogging);
		logger.debug("   isComments  = " + isComments);
		logger.debug("   isIncludes  = " + isIncludes);
		logger.debug("   isGzip      = " + isGzip);
		logger.debug("   isExport    = " + isExport);
		logger.debug("");
		
		// Create and send response.
		javascript(response, pathInfo, isMinify, isObfuscate, isLogging, isComments, isIncludes, isGzip, isExport);
		
	}

	/**
	 *	javascript(HttpServletResponse response, String javascriptClassName, boolean isMinify, boolean isObfuscate, 
   *      boolean isLogging, boolean isComments, boolean isIncludes,boolean isGzip, boolean isExport)
	 */
  public void javascript(HttpServletResponse response, String javascriptClassName, boolean isMinify,
      boolean isObfuscate, boolean isLogging, boolean isComments, boolean isIncludes,boolean isGzip, boolean isExport)
      throws IOException, ServletException {
		logger.debug("js(response" +
				", javascriptClassName:" + javascriptClassName +
				", isMinify:" + isMinify +
				", isObfuscate:" + isObfuscate +
				", isLogging:" + isLogging +
				", isComments:" + isComments +
				", isIncludes:" + isIncludes +
				", isGzip:" + isGzip +
        ", isExport:" + isExport + ")");

		// Create response.
		StringBuilder codeBuilder = new StringBuilder();
		String code = null;
		// JavaScript class file under the classes directory.
		String fileName = DIR_CLASSES + javascriptClassName;
		logger.debug("fileName = " + fileName);
		// getRealPath can return null, for example when the application is not unpacked on disk.
		// isInsideClassesDir then returns false, and the request follows the not-found path.
		String fileNameAbsolute = config.getServletContext().getRealPath(fileName);
		logger.debug("fileNameAbsolute = " + fileNameAbsolute);
		try {
			// The containment check runs before any read, so a name such as "../secret.js" that
			// resolves outside the classes directory is handled as not found.
			if (!isInsideClassesDir(fileNameAbsolute))
				throw new FileNotFoundException(fileName);
			// A FileNotFoundException thrown by JsUtil is caught below as well. Other IOExceptions
			// propagate to the container.
			code = jsUtil.getFile(fileNameAbsolute, isMinify, isObfuscate, isLogging, isComments, isIncludes);
			logger.debug(code);
			logger.debug(javascriptClassName + " = " + code.length() + " bytes");
			logger.info(fileNameAbsolute + " (" + code.length() + " bytes)");
			codeBuilder.append(code);
		} catch(FileNotFoundException e) {
			// On a missing file the error is only logged. The response is still sent with an empty
			// body and the default status, gzipped if requested.
			logger.warn("FileNotFoundException in pathInfo(request, response): " + e.getMessage());
			StringWriter sr = new StringWriter();
			PrintWriter pw = new PrintWriter(sr);
			e.printStackTrace(pw);
			logger.error(sr.toString());
		}
		
		logger.debug("codeBuilder.length() = " + codeBuilder.length());

		// Send response.
		if (isGzip) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipOut = new GZIPOutputStream(byteArrayOutputStream);
  		Writer writer = new OutputStreamWriter(gzipOut, "UTF-8");

			logger.debug("writer.write(<" + codeBuilder.toString().length() + ">)");
  		writer.write(codeBuilder.toString());
  		writer.flush();
  		// Closing finishes the GZIP stream and writes its trailer. Calling toByteArray before this
  		// would return an incomplete archive.
  		writer.close();
  		
  		// An export is sent as a gzip file; otherwise the script goes out gzip-encoded.
  		if (isExport)
  			writeBytes(response, byteArrayOutputStream.toByteArray(), EXPORT_CONTENT_TYPE);
  		else {
  			// With Content-Encoding set, the browser decompresses the body itself and runs the
  			// script. An export instead sends the compressed bytes as a gzip content type to be
  			// saved as a file.
  			response.setHeader(CONTENT_ENCODING, GZIP);
  			writeBytes(response, byteArrayOutputStream.toByteArray());
  		}
		}
		else
			super.writeUtf8Nolog(response, codeBuilder.toString());

	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links, so the comparison uses real locations.
	 * Appending the separator stops a sibling such as "/app/classes-old/a.js" from matching the
	 * base "/app/classes". The base directory itself also fails the test, because it lacks the
	 * trailing separator.
	 */
	private boolean isInsideClassesDir(String fileNameAbsolute) throws IOException {
		String baseAbsolute = config.getServletContext().getRealPath(DIR_CLASSES);
		if (baseAbsolute == null || fileNameAbsolute == null)
			return false;
		String basePath = new File(baseAbsolute).getCanonicalPath();
		String filePath = new File(fileNameAbsolute).getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

}
