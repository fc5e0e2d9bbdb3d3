/*
 * Serves the comma-separated class-id scripts at this servlet's mapping. doGet drops the leading
 * '/' of the path info and calls the pathInfo defined here. That pathInfo differs from the
 * inherited one in also applying the log and export parameters before calling the inherited js.
 * init first runs the parent's init, which builds the JsUtil that js uses, then builds a second
 * JsUtil and timestamp of its own, and getLastModified returns this class's timestamp. The
 * constants declared here are private copies that shadow the parent's, so editing them does not
 * change the directories js reads.
 */
package com.calderen.js.servlet;

import com.calderen.util.JsUtil;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultipleJavascriptCommaSeparatedServlet extends JavascriptParentServlet {

  private static final String className          = MultipleJavascriptCommaSeparatedServlet.class.getSimpleName();
  private static final Logger logger             = LogManager.getLogger();

  private static final String NEWLINE            = "\n";

  private final String        COMMENTS           = "comments";
  private final String        INCLUDES           = "includes";
  
  private final boolean       DEFAULT_COMMENTS   = false;
  private final boolean       DEFAULT_INCLUDES   = true;
  private final boolean       DEFAULT_MINIFY     = false;
  private final boolean       DEFAULT_OBFUSCATE  = true;
  private final boolean       DEFAULT_GZIP       = false;
  private final boolean       DEFAULT_LOGGING    = false;

  private final String        DIR_JS             = "/view/js/";
  /**
   * Passed only to this class's own JsUtil; js builds its file names from the parent's
   * DIR_CLASSES.
   */
  private final String        DIR_CLASSES        = "/view/js/classes/";
  private final String        DIR_JSON           = "/view/js/json/";
  private final String        DIR_MAIN           = "/view/main/";
  private final String        DIR_FUNCTIONS      = "/view/js/functions/";

  protected final String      DEFAULT_TASK       = "function";

  private String              dir                = DIR_CLASSES;

  private final String        OBFUS_PROPERTIES   = "/view/js/obfus.properties";

  private final String        JSP_JAVASCRIPT_ADMIN   = "/view/js/admin/js.jsp";
  private final String        JSP_JAVASCRIPT_ADMIN_DOM = "/view/js/dom.jsp";
  private final String        JSP_JAVASCRIPT_MAIN    = "/view/main/js.jsp";
  private final String        JSP_JAVASCRIPT_MAIL    = "/view/js/mail/js.jsp";

  private static final String CONTENT_ENCODING       = "Content-Encoding";
  private static final String EXPORT_CONTENT_TYPE    = "application/x-gzip";

  private static final String RELOAD                 = "reload";
  
  /**
   * Set by this class's init after super.init, so it equals or is slightly later than the parent's
   * value.
   */
  private long                lastModificationMillis = -1;
  
  private JsUtil              jsUtil                 = null;

  private LinkedHashMap<String, String> reverseMap = null;

  
  @Override
  public void init (ServletConfig config) throws ServletException {
    logger.debug("init()");
    super.init(config);
    reverseMap = InitServlet.obfuscator.reverseMap;
    logger.debug("reverseMap.size() = " + reverseMap.size());
    // A second JsUtil with the same inputs, held in this class's private field.
    jsUtil = new JsUtil(DIR_CLASSES, InitServlet.obfuscator.obfusMap, reverseMap, config.getServletContext());
    // Rounded down to whole seconds
    lastModificationMillis = (System.currentTimeMillis()/1000) * 1000;
  } // init
  
  
  /**
   * Overrides the parent so conditional GETs compare against this class's own init time, in whole
   * seconds as in the parent.
   */
  @Override
  public long getLastModified(HttpServletRequest request) {
    return lastModificationMillis;
  } // getLastModified

  
  /**
   * Process GET requests.
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException 
   */
  @Override
  public void doGet (
      HttpServletRequest    request, 
      HttpServletResponse   response
      ) 
      throws ServletException, IOException {
    logger.debug("doGet(request, response)");
    String pathInfo = request.getPathInfo();
    // Container path info starts with '/', e.g. '/a,b', which substring(1) turns into 'a,b';
    // without it the first id would carry the slash.
    if (pathInfo != null) {
      // Strip the leading slash
      pathInfo(request, response, pathInfo.substring(1, pathInfo.length()));
    }
  } // doGet


  /**
   * Processes the comma separated class ids in the path info.
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void pathInfo (
      HttpServletRequest    request, 
      HttpServletResponse   response, 
      String                pathInfo
      ) 
      throws ServletException, IOException {
    logger.debug("pathInfo(request, response, '" + pathInfo + "')");
    
    String[] classIds = null;
    logger.debug("pathInfo = '" + pathInfo + "'");
    logger.debug("pathInfo.length() = " + pathInfo.length());
    logger.debug("pathInfo.split(\",\").length = " + pathInfo.split(",").length);
    // Trailing commas add no ids: 'a,b,' gives two.
    classIds = pathInfo.split(",");
    logger.debug("classIds.length = " + classIds.length);
    
    
    boolean     isObfuscate = DEFAULT_OBFUSCATE ;
    boolean     isComments  = DEFAULT_COMMENTS  ;
    boolean     isIncludes  = DEFAULT_INCLUDES  ;
    boolean     isMinify    = DEFAULT_MINIFY    ;
    boolean     isLogging   = DEFAULT_LOGGING   ;
    boolean     isGzip      = DEFAULT_GZIP      ;
    boolean     isExport    = false             ;

    
    logger.debug("");
    logger.debug("(Defaults):");
    logger.debug("   isMinify    = " + isMinify);
    logger.debug("   isObfuscate = " + isObfuscate);
    logger.debug("   isLogging   = " + isLogging);
    logger.debug("   isComments  = " + isComments);
    logger.debug("   isIncludes  = " + isIncludes);
    logger.debug("   isGzip      = " + isGzip);
    logger.debug("   isExport    = " + isExport);
    

    String minParam      = request.getParameter("min");
    String obfusParam    = request.getParameter("obfus");
    String logParam      = request.getParameter("log");
    String commentsParam = request.getParameter("comments");
    String includesParam = request.getParameter("includes");
    String exportParam   = request.getParameter("export");
    String gzipParam     = request.getParameter("gzip");


    logger.debug("");
    logger.debug("Parameters:");
    logger.debug("   minParam      = " + minParam);
    logger.debug("   obfusParam    = " + obfusParam);
    logger.debug("   logParam      = " + logParam);
    logger.debug("   commentsParam = " + commentsParam);
    logger.debug("   includesParam = " + includesParam);
    logger.debug("   gzipParam     = " + gzipParam);
    logger.debug("   exportParam   = " + exportParam);

    // Each present parameter replaces its default; new Boolean(String) gives true only for 'true'
    // ignoring case, so gzip=TRUE enables gzip and gzip=1 disables it.
    if (minParam != null) {
      isMinify = new Boolean(minParam);
    }

    if (obfusParam != null) {
      isObfuscate = new Boolean(obfusParam);
    }

    if (commentsParam != null) {
      isComments = new Boolean(commentsParam);
    }

    if (includesParam != null) {
      isIncludes = new Boolean(includesParam);
    }

    // log and export are applied here, so export=true with gzip=true makes js send the bytes as
    // application/x-gzip.
    if (logParam != null) {
      isLogging = new Boolean(logParam);
    }

    // isExport only matters when gzip is also true; js ignores it for uncompressed output.
    if (exportParam != null) {
      isExport = new Boolean(exportParam);
    }

    if (gzipParam != null) {
      isGzip = new Boolean(gzipParam);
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

    // Hands off to the inherited js, which uses the parent's jsUtil and directories.
    js(response, classIds, isMinify, isObfuscate, isLogging, isComments, isIncludes, isGzip, isExport);
  } // pathInfo


} // MultipleJavascriptCommaSeparatedServlet
