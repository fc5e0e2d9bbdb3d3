package com.calderen.js.servlet;

import com.calderen.obfuscator.UnicodeObfuscator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitServlet extends HttpServlet {

  private final String className    = this.getClass().getSimpleName();
  private static final Logger logger = LogManager.getLogger();

  // Constants
  public  static final int    DEFAULT_PORT         = 80;

  /**
   * Context-relative view directories; each starts and ends with '/', so a file name can be
   * appended directly.
   */
  public  static final String DIR_VIEW             = "/view/";
  public  static final String DIR_ADMIN            = "/view/admin/";
  public  static final String DIR_MAIL             = "/view/mail/";
  public  static final String DIR_MAIN             = "/view/main/";
  public  static final String DIR_SHOPPING         = "/view/shopping/";
  public  static final String DIR_AJAX             = "/view/ajax/";

  public  static final String EMPTY                = "";
  public  static final String SPACE                = " ";


  // Encodings
  public  final static String UTF_8                = "UTF-8";
  /**
   * Alternative spelling of the charset name; includeUtf8 uses UTF_8.
   */
  public  final static String UTF8                 = "UTF8";

  // Content Types
  public  static final String TEXT_HTML            = "text/html";
  /**
   * Full Content-Type values with charset; TEXT_HTML_UTF8, 'text/html;charset=utf-8', is the type
   * includeUtf8 sends by default.
   */
  public  static final String TEXT_HTML_ISO8859    = TEXT_HTML + ";charset=iso-8859-1";
  public  static final String TEXT_HTML_UTF8       = TEXT_HTML + ";charset=utf-8";
  public  static final String TEXT_PLAIN_UTF8      = "text/plain;charset=utf-8";
  public  static final String APPLICATION_XJAVASCRIPT_UTF8 = "application/x-javascript;charset=utf-8";
  public  static final String TEXT_CSS_UTF8        = "text/css;charset=UTF-8";
  public  static final String DEFAULT_CONTENT_TYPE = TEXT_HTML_UTF8;

  // Log Strings
  public  static final String RESPONSE_COLON_SPACE = "RESPONSE: ";
  public  static final String COLON                = ":";
  public  static final String LEFT_PAREN           = "(";
  public  static final String RIGHT_PAREN          = ")";

  /**
   * Name of the session attribute whose value follows the session id in each RESPONSE log line.
   */
  public  static final String SESSION_HASH         = "sX";

  public  static final String REAL_PATH            = "realPath";
  public  static final String HTTP_URL             = "httpUrl";
  public  static final String ADMIN_URL            = "adminUrl";
  public  static final String INIT_DB              = "initDb";

  public  static       Locale DEFAULT_LOCALE       = Locale.getDefault();

  /**
   * Filesystem path of the web application root, set by the first init; stays null before that, or
   * if the container cannot map the root to a directory.
   */
  public  static  String           realPath         = null;
  public  static  Properties       init             = null;
  public  static  Executor         executor         = null;
  /**
   * Shared instance built once by init; other servlets read its maps, so it is null until the
   * first init succeeds.
   */
  public  static  UnicodeObfuscator obfuscator      = null;

  /**
   * Static, so the one-time setup runs once per class loader however many servlet instances call
   * init.
   */
  private         static boolean   inited           = false;

  public static String             initProperties   = null;

  public          ServletConfig    config           = null;
  /**
   * Context captured by the first init; getRealPath, getAttribute and removeAttribute dereference
   * it directly and throw NullPointerException if called earlier, while setAttribute logs an error
   * instead.
   */
  public static   ServletContext   servletContext   = null;



  /**
   * Constructor
   *
   */
  public InitServlet() {
  }


  /**
   * Initialize globals
   *
   */
  @Override
  public void init (ServletConfig config) throws ServletException {
    logger.warn("init(ServletConfig config)");
    logger.warn("config.getInitParameter(init.properties) = " + config.getInitParameter("init.properties"));

    // Only the first successful init, across all instances, fills the static fields; later calls
    // fall through to super.init.
    if (!inited) {
      servletContext = config.getServletContext();
      // The empty path maps to the web application root.
      realPath = servletContext.getRealPath(EMPTY);
      String serverInfo  = servletContext.getServerInfo();
      String contextName = servletContext.getServletContextName();
      String contextPath = servletContext.getContextPath();


      logger.info("Running " + InitServlet.class);
      logger.info("  Server Info  : " + serverInfo);
      logger.info("  Servlet API  : " + servletContext.getMajorVersion() + "." + servletContext.getMinorVersion());
      logger.info("  Context Name : " + contextName);
      logger.info("  Context Path : " + contextPath);
      logger.info("  Real Path    : " + realPath);

      try {
        obfuscator = new UnicodeObfuscator();
      } catch (Exception e) {
        logger.error("InitServlet Exception creating Application.");
        // The stack trace is rendered into a string so it reaches the log as one message.
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        logger.error(sw.toString());
        // UnavailableException tells the container this servlet cannot serve; inited stays false,
        // so a later init repeats the setup.
        throw new UnavailableException(e.getMessage());
      } // try

      inited = true;
    }

    // Runs on every call so HttpServlet stores this instance's config; without it
    // getServletConfig, used by forward, returns null.
    super.init(config);
  }


  /**
   * Logs the session cookie settings
   * 
   * @param properties
   */
  private void configureCookies (
      Properties properties
      ) {
    logger.debug("configureCookies(properties:" + properties + ")");
    // A missing key yields null, which the debug lines print as 'null'.
    String sessionCookieConfigPath    = properties.getProperty("session.cookie.config.path");
    String sessionCookieConfigDomain  = properties.getProperty("session.cookie.config.domain");
    String sessionCookieConfigComment = properties.getProperty("session.cookie.config.comment");
    String sessionCookieConfigMaxAge  = properties.getProperty("session.cookie.config.maxage");

    logger.debug("sessionCookieConfigPath = '"    + sessionCookieConfigPath    + "'");
    logger.debug("sessionCookieConfigDomain = '"  + sessionCookieConfigDomain  + "'");
    logger.debug("sessionCookieConfigComment = '" + sessionCookieConfigComment + "'");
    logger.debug("sessionCookieConfigMaxAge = '"  + sessionCookieConfigMaxAge  + "'");
  }


  /**
   *
   * @param relativePath
   * @return
   */
  public static String getRealPath (String relativePath) {
    // Returns null when the container cannot map the path to a file.
    return servletContext.getRealPath(relativePath);
  }


  /**
   *
   * @param name
   * @return
   */
  public static Object getAttribute (String name) {
    return  servletContext.getAttribute(name);
  }


  /**
   *
   * @param name
   * @param object
   */
  public static void setAttribute (
      String name,
      Object object
      ) {
    if (servletContext != null) {
      servletContext.setAttribute(name, object);
    } else {
      logger.error("ERROR servletContext == null at " + InitServlet.class + ".setAttribute(" + name + ", object)");
    }
  }


  /**
   *
   * @param name
   */
  public static void removeAttribute (
      String name
      ) {
    servletContext.removeAttribute(name);
  }


  /**
   * Forward request/response
   *
   * @param request
   * @param response
   * @param path
   * @throws IOException
   * @throws ServletException
   */
  protected void forward (
      HttpServletRequest  request,
      HttpServletResponse response,
      String              path
      )
      throws IOException, ServletException {
    // Unlike include, forward goes through this instance's config rather than the static context,
    // sets no content type and leaves the whole response to the target.
    getServletConfig().getServletContext().getRequestDispatcher(path).forward(request, response);
  }


  /**
   * @param request
   * @param response
   * @param path
   * @throws IOException
   * @throws ServletException
   */
  protected void include (
      HttpServletRequest   request,
      HttpServletResponse  response,
      String               path
      )
      throws IOException, ServletException {
    // Plain text/html with no charset; includeUtf8 is the variant that also sets UTF-8.
    include(request, response, path, InitServlet.TEXT_HTML);
  }


  /**
   *
   * @param request
   * @param response
   * @param path
   * @param contentType
   * @throws IOException
   * @throws ServletException
   */
  protected void include (
      HttpServletRequest   request,
      HttpServletResponse  response,
      String               path,
      String               contentType
      )
      throws IOException, ServletException {
    logger.debug("include(request, response, '" + path + "', '" + contentType + "')");
    // Set here because an included resource cannot change the response headers.
    response.setContentType(contentType);

    // Log RESPONSE
    StringBuilder sb = new StringBuilder();
    sb.append(RESPONSE_COLON_SPACE).append(path);
    // getSession(false) keeps logging from creating a session; without one the line is 'RESPONSE:
    // <path>', with one 'RESPONSE: <path> - ( <id> <sX value>)'.
    HttpSession session = request.getSession(false);
    if (session != null) {
      sb.append(" - ").append(InitServlet.LEFT_PAREN);
      sb.append(SPACE).append(session.getId());
      sb.append(SPACE).append(session.getAttribute(SESSION_HASH));
      sb.append(InitServlet.RIGHT_PAREN);
    }
    logger.info(sb.toString());

    try {
      servletContext.getRequestDispatcher(path).include(request, response);
      try {
        // Closing commits the response after the include; if the included resource wrote through
        // getWriter, getOutputStream throws IllegalStateException, which is only logged.
        response.getOutputStream().close();
      } catch (Exception e) {
        logger.error(e);
      }
    } catch (FileNotFoundException e) {
      logger.error("FileNotFoundException: include(request, response, '" + path + "', '" + contentType + "'): e.getMessage() = " + e.getMessage());
      logger.error(e);
      // A missing resource becomes a 404 for the client.
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  }
  
  
  /**
   * 
   * 
   * @param request
   * @param response
   * @param path
   */
  protected void includeUtf8 (
      HttpServletRequest    request, 
      HttpServletResponse   response, 
      String                path
      ) 
  throws IOException, ServletException {
    logger.debug("includeUtf8(request, response, '" + path + "')");
    includeUtf8(request, response, path, InitServlet.TEXT_HTML_UTF8);
  }


  /**
   * 
   * @param request
   * @param response
   * @param path
   * @param contentType
   * @throws IOException
   * @throws ServletException
   */
  protected void includeUtf8 (
      HttpServletRequest   request,
      HttpServletResponse  response,
      String               path,
      String               contentType
      )
      throws IOException, ServletException {
    logger.debug("includeUtf8(request, response, '" + path + "', '" + contentType + "')");
    response.setContentType(contentType);
    // Called after setContentType, so UTF-8 is the charset sent even if contentType names another.
    response.setCharacterEncoding(InitServlet.UTF_8);

    // Log RESPONSE
    StringBuilder sb = new StringBuilder();
    sb.append(RESPONSE_COLON_SPACE).append(path);
    HttpSession session = request.getSession(false);
    if (session != null) {
      sb.append(" - ").append(InitServlet.LEFT_PAREN);
      sb.append(SPACE).append(session.getId());
      sb.append(SPACE).append(session.getAttribute(SESSION_HASH));
      sb.append(InitServlet.RIGHT_PAREN);
    }
    logger.info(sb.toString());

    try {
      // Same dispatch, close and 404 handling as include, with the response already marked UTF-8.
      servletContext.getRequestDispatcher(path).include(request, response);
      try {
        response.getOutputStream().close();
      } catch (Exception e) {
        logger.error(e);
      }
    } catch (FileNotFoundException e) {
      logger.error("FileNotFoundException: include(request, response, '" + path + "', '" + contentType + "'): e.getMessage() = " + e.getMessage());
      logger.error(e);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  }
  

}
