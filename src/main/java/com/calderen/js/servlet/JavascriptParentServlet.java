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
import java.util.LinkedHashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavascriptParentServlet extends ParentServlet {

  private static final String className          = JavascriptParentServlet.class.getSimpleName();
  private static final Logger logger             = LogManager.getLogger();

  /**
   * Separator appended after each file's code in js.
   */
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
   * Root for class files; js appends '<classId>.js' to it and also uses it as the containment
   * boundary.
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

  /**
   * Header set when the gzip bytes are the encoding of the script itself rather than an export.
   */
  private static final String CONTENT_ENCODING       = "Content-Encoding";
  private static final String EXPORT_CONTENT_TYPE    = "application/x-gzip";

  private static final String RELOAD                 = "reload";
  
  /**
   * -1 means unknown to HttpServlet; init replaces it before any request is served.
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
    // JsUtil gets the classes directory, both lookup maps and the context; js reaches it only
    // through jsUtil.getFile.
    jsUtil = new JsUtil(DIR_CLASSES, InitServlet.obfuscator.obfusMap, reverseMap, config.getServletContext());
    // Rounded down to whole seconds
    lastModificationMillis = (System.currentTimeMillis()/1000) * 1000;
  } // init
  
  
  /**
   * HttpServlet calls this for each GET; the value was cut to whole seconds, e.g. 1,234,567 ms to
   * 1,234,000, so it can equal an If-Modified-Since date, which has second precision, and the
   * container then answers 304.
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
  } // doGet


  /**
   * Processes the comma separated class ids in the path info.
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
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
    // The comma split keeps empty middle ids and drops trailing ones: 'a,,b,' gives 'a', '', 'b'.
    classIds = pathInfo.split(",");
    logger.debug("classIds.length = " + classIds.length);
    
    
    // Each flag starts from its DEFAULT_* value; only parameters present in the request change it.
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

    if (minParam != null) {
      // new Boolean(String) is true only for 'true' in any letter case, so min=1 or min=yes leaves
      // isMinify false.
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

    js(response, classIds, isMinify, isObfuscate, isLogging, isComments, isIncludes, isGzip, isExport);
  } // pathInfo
  
  
  // MAIN JS METHOD
  /**
   * 
   * Calls getFile() on each class id and writes the combined code, gzipped if requested.
   * 
   * 
   * @param response
   * @param classIds
   * @param isMinify
   * @param isObfuscate
   * @param isLogging
   * @param isComments
   * @param isIncludes
   * @throws IOException
   * @throws ServletException
   */
  public void js(
      HttpServletResponse   response, 
      String[]              classIds, 
      boolean               isMinify,
      boolean               isObfuscate,
      boolean               isLogging,
      boolean               isComments,
      boolean               isIncludes,
      boolean               isGzip,
      boolean               isExport
      ) 
          throws IOException, ServletException {

    // Collects the files' code in the order the ids were given.
    StringBuilder codeBuilder = new StringBuilder();
    String appendCode = null;
    if (classIds != null) {
      for (String classId : classIds) {
        // For id 'menu' this is '/view/js/classes/menu.js', then mapped to a filesystem path.
        String fileName = DIR_CLASSES + classId + ".js";
        String fileNameAbsolute = config.getServletContext().getRealPath(fileName);
        try {
          // Ids that resolve outside the classes directory, such as '../x', are skipped with a
          // warning rather than failing the whole response.
          if (!isInsideDirectory(config.getServletContext().getRealPath(DIR_CLASSES), fileNameAbsolute)) {
            logger.warn("Class id outside " + DIR_CLASSES + ": " + classId);
            continue;
          }
          appendCode = jsUtil.getFile(fileNameAbsolute, isMinify, isObfuscate, isLogging, isComments, isIncludes);
          // A null result from getFile is logged and that id contributes nothing.
          if (appendCode != null) {
            
            logger.debug(classId + " = " + appendCode.length() + " bytes");
            codeBuilder.append(appendCode).append(NEWLINE);          

          } else {
            logger.warn("code is null");
            logger.warn("Check " + fileNameAbsolute);
          }
        } catch (FileNotFoundException e) {
          logger.warn("FileNotFoundException in pathInfo(request, response): " + e.getMessage());
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          e.printStackTrace(pw);
          logger.error(sw.toString());
        } catch (IOException ioe) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          ioe.printStackTrace(pw);
          logger.error(sw.toString());
        }
      }
    }

    // The whole script is built in memory before anything is written, so gzip and plain output
    // carry the same content.
    if (isGzip) {
      // GZIP
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      GZIPOutputStream gzipOut = new GZIPOutputStream(byteArrayOutputStream);
      // UTF-8 encoding happens inside the gzip stream, so the compressed bytes are the UTF-8
      // script.
      Writer writer = new OutputStreamWriter(gzipOut, "UTF-8");
      logger.debug("writer.write(<" + codeBuilder.toString().length() + ">)");
      writer.write(codeBuilder.toString());
      writer.flush();
      // close finishes the gzip trailer; reading toByteArray before it would give an incomplete
      // stream.
      writer.close();
      // An export is sent as a gzip file; otherwise the script goes out gzip-encoded.
      if (isExport) {
        writeBytes(response, byteArrayOutputStream.toByteArray(), EXPORT_CONTENT_TYPE);
      } else {
        response.setHeader(CONTENT_ENCODING, GZIP);
        writeBytes(response, byteArrayOutputStream.toByteArray());
      }
    } else {
      // If every id was skipped, this writes an empty body.
      super.writeUtf8Nolog(response, codeBuilder.toString());  
    }

  } // js


  /**
   * Compares canonical paths, which resolve '..' and symbolic links, and requires the file to
   * start with the base plus a separator. This keeps a sibling such as /view/js/classesX/a.js from
   * passing as inside /view/js/classes.
   */
  private static boolean isInsideDirectory (String baseAbsolute, String fileAbsolute) throws IOException {
    if (fileAbsolute == null) {
      return true;
    }
    // A null base leaves nothing to compare against, so the file is treated as outside.
    if (baseAbsolute == null) {
      return false;
    }
    String base = new File(baseAbsolute).getCanonicalPath();
    String file = new File(fileAbsolute).getCanonicalPath();
    // Example: base '/srv/app/view/js/classes' and file '/srv/app/view/js/classes/../secret.js'
    // give canonical file '/srv/app/view/js/secret.js'. It lacks the prefix
    // '/srv/app/view/js/classes/', so the result is false.
    return file.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }


} // JavascriptParentServlet
