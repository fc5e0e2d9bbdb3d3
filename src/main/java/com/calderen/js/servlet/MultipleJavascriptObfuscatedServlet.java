/*
 * Serves several JavaScript class files joined into one response, chosen by the characters of the
 * request path. doGet drops the leading slash and hands the rest to pathInfo. pathInfo turns each
 * character into a class id and works out the output flags from defaults, the session's user
 * groups, session attributes and request parameters. js then maps each id through reverseMap to a
 * file under the classes directory, reads it through jsUtil with those flags, and joins the
 * results in path order. It writes the result as plain UTF-8 or gzip-compressed through the
 * ParentServlet write helpers. init must run first, as it sets reverseMap, jsUtil and the
 * last-modified time.
 */
package com.calderen.js.servlet;

import com.calderen.obfuscator.UnicodeObfuscator;
import com.calderen.util.JsUtil;

import java.io.ByteArrayOutputStream;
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

public class MultipleJavascriptObfuscatedServlet extends ParentServlet
{
	private static final String className = MultipleJavascriptObfuscatedServlet.class.getSimpleName();
    private static final Logger logger = LogManager.getLogger();

    private static final String NEWLINE = "\n";

    //-----------------------------------------------------------------------------------------------
    // Constants

    private final String COMMENTS		= "comments";
    /**
     * Request parameter names; pathInfo reads and logs these, while isComments and isIncludes are
     * taken from DEFAULT_COMMENTS and DEFAULT_INCLUDES.
     */
    private final String INCLUDES		= "includes";

    private final boolean DEFAULT_COMMENTS 		= false;
    private final boolean DEFAULT_INCLUDES 		= true;
    private final boolean DEFAULT_MINIFY 		= false;
    private final boolean DEFAULT_OBFUSCATE  	= true;
    private final boolean DEFAULT_GZIP  		= false;
    private final boolean DEFAULT_LOGGING  		= false;

    private final String DIR_JS 			= "/view/js/";
    /**
     * Every class id resolves to a file in this directory, and jsUtil is built with the same
     * directory in init.
     */
    private final String DIR_CLASSES 		= DIR_JS + "classes/";
    private final String DIR_JSON 			= DIR_JS + "json/";
    private final String DIR_MAIN 			= "/view/main/";
    private final String DIR_FUNCTIONS		= DIR_JS + "functions/";

    protected final String DEFAULT_TASK = "function";

    private String dir = DIR_CLASSES;

    private final String OBFUS_PROPERTIES 		= DIR_JS + "obfus.properties";

    private final String JSP_JAVASCRIPT_ADMIN		= DIR_JS + "admin/js.jsp";
    private final String JSP_JAVASCRIPT_ADMIN_DOM	= DIR_JS + "dom.jsp";
    private final String JSP_JAVASCRIPT_MAIN		= DIR_MAIN + "js.jsp";
	private final String JSP_JAVASCRIPT_MAIL		= DIR_JS + "mail/js.jsp";

    private static final String CONTENT_ENCODING  = "Content-Encoding";
    private static final String EXPORT_CONTENT_TYPE  = "application/x-gzip";

    private static final String RELOAD  		= "reload";

    //-----------------------------------------------------------------------------------------------
    // Variables

	private long lastModificationMillis = -1;

	//-----------------------------------------------------------------------------------------------

	private JsUtil jsUtil 							= null;
    private LinkedHashMap<String, String> reverseMap = null;

    //===============================================================================================
	
	@Override
	public void init(ServletConfig config) throws ServletException {
        logger.debug("init()");

		// Runs first so the inherited config field, which js reads for getRealPath on every
		// request, is set before any request is served.
		super.init(config);

        reverseMap = UnicodeObfuscator.reverseMap;
        logger.debug("reverseMap.size() = " + reverseMap.size());

        // One JsUtil is built per servlet instance and shared by all requests that reach js.
        jsUtil = new JsUtil(DIR_CLASSES, UnicodeObfuscator.obfusMap, reverseMap, config.getServletContext());

		// Truncated to whole seconds, as HTTP Last-Modified dates have second precision
		lastModificationMillis = (System.currentTimeMillis() / 1000) * 1000;
	}
	

    /**
     * HttpServlet compares this with If-Modified-Since on GET, so a client holding a copy fetched
     * after init gets 304 Not Modified until the servlet is initialised again. The value is the
     * same whatever the path; e.g. init at 12,345 ms stores 12,000.
     */
    public long getLastModified(final HttpServletRequest request) {
		return lastModificationMillis;
	}


    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        logger.debug("doGet(request, response)");

        String pathInfo = request.getPathInfo();

        // A null path info writes nothing at all. Otherwise the leading slash is dropped, so '/ab'
        // passes 'ab', and '/' passes an empty string that ends in an empty response.
        if (pathInfo != null)
            this.pathInfo(request, response, pathInfo.substring(1, pathInfo.length()));
    }


    public void pathInfo(final HttpServletRequest request, final HttpServletResponse response, final String pathInfo) throws ServletException, IOException
    {
        logger.debug("pathInfo(request, response, '" + pathInfo + "')");

        HttpSession session = null;
        String[] classIds = null;

		//-----------------------------------------------------------------------------------
		// Split path into class ids, one character each -------------------------------------
		//-----------------------------------------------------------------------------------

        logger.debug("pathInfo = '" + pathInfo + "'");
		logger.debug("pathInfo.length() = " + pathInfo.length());

        int pathInfoLength = pathInfo.length();

		char charAt	= 0;

        classIds = new String[pathInfoLength];

        // One id per char: path 'ab' gives ids 'a' and 'b', an empty path gives none, and a
        // character outside the Basic Multilingual Plane becomes two ids, one per UTF-16 unit.
        for (int i = 0; i < pathInfoLength; i++) {
			charAt = pathInfo.charAt(i);
			classIds[i] = String.valueOf(charAt);
        }

        logger.debug("classIds.length = " + classIds.length);

		//-----------------------------------------------------------------------------------

        boolean isObfuscate		= DEFAULT_OBFUSCATE;
        boolean isComments	= DEFAULT_COMMENTS;
        boolean isIncludes	= DEFAULT_INCLUDES;
        boolean isMinify	= DEFAULT_MINIFY;
        boolean isLogging	= DEFAULT_LOGGING;

        // These start false and can be set only for a request whose session holds a user id.
        boolean isGzip		= false;
        boolean isExport	= false;

		//-----------------------------------------------------------------------------------
        logger.debug("");
        logger.debug("(Defaults):");
        logger.debug("   isMinify    = " + isMinify);
        logger.debug("   isObfuscate = " + isObfuscate);
        logger.debug("   isLogging   = " + isLogging);
        logger.debug("   isComments  = " + isComments);
        logger.debug("   isIncludes  = " + isIncludes);
        logger.debug("   isGzip      = " + isGzip);
        logger.debug("   isExport    = " + isExport);

		//-----------------------------------------------------------------------------------
		// User Settings -----------------------------------------------------------------
		//-----------------------------------------------------------------------------------

        session = request.getSession(false);

        // Without a session, or without USERID in it, every flag keeps its default and no
        // parameter is read.
        if (session != null)
        {
            // Throws ClassCastException if the attribute is present but not an Integer.
            Integer userIdInteger = (Integer) session.getAttribute(USERID);

            if (userIdInteger != null)
            {
                int userId = userIdInteger.intValue();
                logger.debug("userId = " + userId);
                //-----------------------------------------------------------------------------------
                boolean isDeveloper = false;
                boolean isAdministrator = false;

                String groups = (String) session.getAttribute(GROUPS);

                if (groups != null)
                {
                    logger.debug(GROUPS + " = " + groups);

                    List<Integer> groupIdList = new ArrayList<Integer>();

                    // GROUPS holds comma-separated numeric ids, e.g. '1,2' sets both flags below.
                    // An empty or non-numeric part, as in '1,,2', throws NumberFormatException,
                    // which propagates out of pathInfo.
                    for (String group : groups.split(COMMA))
                        groupIdList.add(Integer.valueOf(group));

                    // The int constant is autoboxed, and contains compares by equals, so the
                    // numeric value decides the match.
                    if (groupIdList.contains(GROUPID_DEVELOPER))
                    {
                        isDeveloper = true;
                        logger.debug("isDeveloper = " + isDeveloper);
                    }

                    if (groupIdList.contains(GROUPID_ADMINISTRATOR))
                    {
                        isAdministrator = true;
                        logger.debug("isAdministrator = " + isAdministrator);
                    }
                }

                //-----------------------------------------------------------------------------------
                // Parameters
                //-----------------------------------------------------------------------------------

                String minParam		= request.getParameter(MIN);
                String obfusParam	= request.getParameter(OBFUS);
                String logParam		= request.getParameter(LOG);

                String commentsParam		= request.getParameter(COMMENTS);
                String includesParam		= request.getParameter(INCLUDES);

                String exportParam	= request.getParameter(EXPORT);
                String gzipParam = request.getParameter(GZIP);

                logger.debug("");
                logger.debug("Parameters:");
                logger.debug("   minParam      = " + minParam);
                logger.debug("   obfusParam    = " + obfusParam);
                logger.debug("   logParam      = " + logParam);
                logger.debug("   commentsParam = " + commentsParam);
                logger.debug("   includesParam = " + includesParam);
                logger.debug("   gzipParam     = " + gzipParam);
                logger.debug("   exportParam   = " + exportParam);

                //-----------------------------------------------------------------------------------
                // Overrides for developers
                //-----------------------------------------------------------------------------------

                if (isDeveloper || isAdministrator)
                {
                    // Only isDeveloper changes flags here; an administrator alone passes the outer
                    // test but keeps every default.
                    if (isDeveloper)
                    {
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

                // Any user with a user id in the session can ask for gzip, not only developers; as
                // with export, only 'true' in any letter case turns it on.
                if (gzipParam != null)
                    isGzip = new Boolean(gzipParam).booleanValue();
            }
            else
                logger.warn("No user in session.");
        }

		//-----------------------------------------------------------------------------------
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

        // The flags are fixed from here on; js reads the files and writes the whole response.
        this.js(response, classIds, isMinify, isObfuscate, isLogging, isComments, isIncludes, isGzip, isExport);
        //-----------------------------------------------------------------------------------
    }


    /**
     * 
     * @param response
     * @param classIds
     * @param isMinify
     * @param isObfuscate
     * @param isLogging
     * @param isComments
     * @param isIncludes
     * @param isGzip
     * @param isExport
     * 
     * @throws IOException
     * @throws ServletException
     */
    public void js(final HttpServletResponse response, final String[] classIds
                    , final boolean isMinify, final boolean isObfuscate, final boolean isLogging, final boolean isComments, final boolean isIncludes
                    , final boolean isGzip, final boolean isExport)
        throws IOException, ServletException
    {
        // Builds the whole body in memory before writing anything, so Content-Length can be set
        // exactly. Ids are handled in array order, and each loaded file's code is followed by a
        // newline.
        logger.debug("js(response, classIds" 
            + ", isMinify:" + isMinify
            + ", isObfuscate:" + isObfuscate
            + ", isLogging:" + isLogging
            + ", isComments:" + isComments
            + ", isIncludes:" + isIncludes
            + ", isGzip:" + isGzip
            + ", isExport:" + isExport
            + ")");

        //-----------------------------------------------------------------------------------

        StringBuilder codeBuilder 	= new StringBuilder();
        String code	= null;

        String fileName = null;
        String fileNameAbsolute	= null;

        // A null array leaves the builder empty, giving an empty body.
        if (classIds != null)
        {
            String reversed = null;

            for (String classId : classIds) {

                reversed = reverseMap.get(classId);

                // Ids missing from reverseMap are used as file names as they stand, so id 'x' with
                // no entry reads DIR_CLASSES + 'x.js'.
                if (reversed == null)
                    reversed = classId;

                logger.debug(classId + " = " + reversed);

                fileName = DIR_CLASSES + reversed + DOT_JS;

                // Turns the web path, e.g. /view/js/classes/x.js, into a file-system path for
                // jsUtil.
                fileNameAbsolute = config.getServletContext().getRealPath(fileName);

                try {
                    code = jsUtil.getFile(fileNameAbsolute, isMinify, isObfuscate, isLogging, isComments, isIncludes);

                    // A null result or a caught exception skips only this file; the loop goes on,
                    // so the response holds the files that did load and the request still
                    // completes normally.
                    if (code != null)
                    {
                        logger.debug(reversed + " = " + code.length() + " bytes");
                        codeBuilder.append(code).append(NEWLINE);
                    }
                    else {
                        logger.warn("code is null");
                        logger.warn("Check " + fileNameAbsolute);
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException, so Java requires its
                    // catch to come first. Here it logs a warning and then the stack trace at
                    // error level.
                    logger.warn("FileNotFoundException in pathInfo(request, response): " + e.getMessage());
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    e.printStackTrace(printWriter);
                    logger.error(stringWriter.toString());
                } catch (IOException e) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    e.printStackTrace(printWriter);
                    logger.error(stringWriter.toString());
                }
            }
        }

        logger.debug("codeBuilder.length() = " + codeBuilder.length());

        // The whole body is compressed in memory first, so the compressed size is known before any
        // header is sent.
        if (isGzip)
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(byteArrayOutputStream);
            Writer writer = new OutputStreamWriter(gzipOut, "UTF-8");
            logger.debug("writer.write(<" + codeBuilder.toString().length() + ">)");

            writer.write(codeBuilder.toString());
            writer.flush();
            // Closing the writer closes the GZIPOutputStream, which finishes the stream and writes
            // its trailer; toByteArray before this would return incomplete gzip data.
            writer.close();

            // Content-Length is set from the compressed byte count, not the length of the source
            // text. An export is sent as a gzip file; otherwise the script goes out gzip-encoded.
            if (isExport)
                super.writeBytes(response, byteArrayOutputStream.toByteArray(), EXPORT_CONTENT_TYPE);
            else
            {
                // Set before writeBytes, which writes and closes the stream and so commits the
                // response; a header set after that would be ignored.
                response.setHeader(CONTENT_ENCODING, GZIP);
                super.writeBytes(response, byteArrayOutputStream.toByteArray());
            }
        }
        else
            super.writeUtf8Nolog(response, codeBuilder.toString());
    }

}
