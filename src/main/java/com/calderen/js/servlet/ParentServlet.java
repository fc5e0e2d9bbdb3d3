/*
 * Holds shared string and number constants for the servlets that extend it, such as parameter
 * names, session keys, content types, group ids and time spans, along with helpers that write a
 * response body. init calls the parent init and then keeps the ServletConfig in the inherited
 * config field if the parent left it null. writeOut and writeClose send text through the
 * response's writer. writeUtf8, writeUtf8Nolog and writeBytes send bytes through the output stream
 * with an exact Content-Length. Each helper flushes and closes what it wrote to, so one response
 * can go through only one of them.
 */
package com.calderen.js.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supporting General Values
 */
public class ParentServlet extends InitServlet
{
    private static final Logger logger = LogManager.getLogger();

	/**
	 * Package-private and held per instance, unlike the static constants below.
	 */
	char CHAR_COMMA = ',';

    public static final String EMPTY = "";
    public static final String DOT = ".";
    public static final String LEFTBRACE = "{";
    public static final String RIGHTBRACE = "}";
    public static final String LEFTSQUARE = "[";
    public static final String LEFTSQUARE_QUOTE = "['";
    public static final String RIGHTSQUARE = "]";
    public static final String QUOTE = "'";
    public static final String QUOTE_COMMA_QUOTE = "','";
    public static final String QUOTE_RIGHTSQUARE = "']";

    public static final String DOUBLEQUOTE = "\"";
    public static final String COMMA = ",";
    public static final String COLON = ":";
    public static final String COLON_APOS = ":'";
    public static final String APOS_COMMA = "',";

    public static final String EQUALS = "=";
    public static final String COLON_SPACE = ": ";
    public static final String COMMA_SPACE = ", ";

    public static final String APOS = "'";
    public static final String AMP = "&";

    public static final String FSLASH = "/";
    public static final String UNDERSCORE = "_";

	protected static final String SECURE_HASH_ID = "sX";

    private static final String IP = "IP";

    public static final String TASK_ID  = "taskId";
    public static final String TI  = "tI";

    public static final String AJAX  = "ajax";
    public static final String USER  = "user";
    public static final String USERID = "userId";

    protected static final String SPACEID = "spaceId";
    protected static final String CLIENTID = "clientId";

    public static final String GROUPS = "groups";

    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_HTML = "text/html";
    public static final String UTF_8				= "UTF-8";
    public static final String UTF8				= "UTF8";
    public static final String ISO_8859_1			= "ISO-8859-1";

    public static final String SUCCESS_TRUE 		= "success:true";

	public static final String ONE = "1";
	public static final String ZERO = "0";

    public static final String DOT_JS = ".js";
    public static final String DOT_JSP = ".jsp";
    public static final String DOT_JSON = ".json";

    public static final String ID = "id";
    public static final String JSONID = "jsonId";
    public static final String JI = "jI";

    /**
     * Used both as the gzip request parameter name and as the Content-Encoding header value.
     */
    public static final String GZIP = "gzip";

    public static final String OBFUS  = "obfus";
    public static final String MIN  = "min";
    public static final String LOG  = "log";

    public static final String EXPORT = "export";

    public static final String REQUEST_COLON = "REQUEST: ";
    public static final String QUESTIONMARK= "?";

    private static final String USER_AGENT = "User-Agent";

    public static final String JAVAX_SERVLET_CONTEXT_TEMPDIR		= "javax.servlet.context.tempdir";

    public static final String USERSESSIONMAP 				= "userSessionMap";

    /**
     * Compared with the numbers parsed from the GROUPS session attribute.
     */
    public static final int GROUPID_DEVELOPER 		= 1;
    public static final int GROUPID_ADMINISTRATOR 	= 2;

    /**
     * A month is taken as 30 days and a year as 12 such months, 360 days. The largest value,
     * 60*60*24*30*12*10 = 311,040,000, still fits in an int, whose limit is 2,147,483,647.
     */
    public static final int minuteInSeconds			= 60;	
    public static final int hourInSeconds			= 60 * 60;	
    public static final int dayInSeconds			= 60 * 60 * 24;	
    public static final int monthInSeconds			= 60 * 60 * 24 * 30;	
    public static final int yearInSeconds			= 60 * 60 * 24 * 30 * 12;	
    public static final int tenYearsInSeconds		= 60 * 60 * 24 * 30 * 12 * 10;	

    protected static final int ACCESS_TYPE_ID_HTML	= 1;
    protected static final int ACCESS_TYPE_ID_WAP	= 2;

    public static final int ADDRESS_TYPE_ID_CONTACT		= 1;
    public static final int ADDRESS_TYPE_ID_BILLING		= 2;
    public static final int ADDRESS_TYPE_ID_SHIPPING	= 3;

    //------------------------------------------------------------------------------

	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		// The parent init runs first; config is filled here only if it left the field null, so a
		// value it set is kept.
		if (this.config == null)
			this.config = config;
	}


    public void writeOut(HttpServletResponse response, final int x) throws IOException {
        // Sends the number as decimal text with text/plain, e.g. 42 goes out as '42'.
        this.writeOut(response, String.valueOf(x));
    }


    public void writeOut(HttpServletResponse response, final String string) throws IOException {
        this.writeOut(response, string, TEXT_PLAIN);
    }


    public void writeOut(HttpServletResponse response, final String string, String contentType) throws IOException
    {
        logger.debug("writeOut(request, '" + string + "', '" + contentType + "')");

        // Set before getWriter(), so a charset in contentType sets the encoding the writer uses.
        response.setContentType(contentType);
        PrintWriter out = response.getWriter();

        // A response cannot use both getWriter and getOutputStream, so a body written here cannot
        // also go through the byte helpers; close ends the body.
        out.write(string);
        out.flush();
        out.close();
    }


    public void writeClose(HttpServletResponse response, final int x) throws IOException {
        this.writeClose(response, String.valueOf(x));
    }


    protected void writeClose(HttpServletResponse response, final String string) throws IOException {
        this.writeClose(response, string, TEXT_PLAIN);
    }


    protected void writeClose(HttpServletResponse response, final String string, String contentType) throws IOException
    {
        // Same steps as the three-argument writeOut, under a protected name.
        logger.debug("writeClose(request, '" + string + "', '" + contentType + "')");

        response.setContentType(contentType);
        PrintWriter out = response.getWriter();

        out.write(string);
        out.flush();
        out.close();
    }


	protected void writeUtf8(HttpServletResponse response, final String string) throws IOException {
        this.writeUtf8(response, string, "application/x-javascript;charset=utf-8");
    }


	protected void writeUtf8(HttpServletResponse response, final String string, final String contentType) throws IOException {

        logger.debug("writeUtf8(request, <" + string.length() + "> , '" + contentType + "')");
        // Unlike writeUtf8Nolog, this logs the whole string at debug level as well as its length.
        logger.debug("writeUtf8(request, '" + string + "', '" + contentType + "')");

        response.setContentType(contentType);

        // Sets UTF-8 even when contentType names no charset, so the header label matches the bytes
        // written below.
        response.setCharacterEncoding(UTF_8);
        ServletOutputStream servletOutputStream = response.getOutputStream();

        // Content-Length is the UTF-8 byte count, not string.length(): 'aé' is 2 chars but 3
        // bytes.
        byte[] byteArray = string.getBytes(UTF_8);

		int byteArrayLength = byteArray.length;

        response.setHeader("Content-Length", String.valueOf(byteArrayLength));

        servletOutputStream.write(byteArray, 0, byteArray.length);

        servletOutputStream.flush();
        // Closing the stream ends the response, so nothing can be written to it afterwards.
        servletOutputStream.close();
	}


	protected void writeUtf8Nolog(HttpServletResponse response, final String string) throws IOException {
        this.writeUtf8Nolog(response, string, "application/x-javascript;charset=utf-8");
    }


	protected void writeUtf8Nolog(HttpServletResponse response, final String string, final String contentType) throws IOException {

        // Same steps as writeUtf8 for a string, but only the length is logged, which keeps whole
        // scripts out of the debug log.
        logger.debug("writeUtf8Nolog(request, <" + string.length() + "> , '" + contentType + "')");

        response.setContentType(contentType);

        response.setCharacterEncoding(UTF_8);
        ServletOutputStream servletOutputStream = response.getOutputStream();

        byte[] byteArray = string.getBytes(UTF_8);

		int byteArrayLength = byteArray.length;

        response.setHeader("Content-Length", String.valueOf(byteArrayLength));

        servletOutputStream.write(byteArray, 0, byteArray.length);

        servletOutputStream.flush();
        servletOutputStream.close();
	}


	protected void writeUtf8(HttpServletResponse response, final byte[] byteArray) throws IOException {
        this.writeUtf8(response, byteArray, "application/x-javascript;charset=utf-8");
    }


	/**
	 * The bytes are sent as given; the UTF-8 charset set here only labels them, so callers pass
	 * UTF-8 bytes for the label to hold.
	 */
	protected void writeUtf8(HttpServletResponse response, final byte[] byteArray, final String contentType) throws IOException {

        logger.debug("writeUtf8(request, [<" + byteArray.length + ">] , '" + contentType + "')");

        response.setContentType(contentType);

        response.setCharacterEncoding(UTF_8);

		int byteArrayLength = byteArray.length;

        response.setHeader("Content-Length", String.valueOf(byteArrayLength));

        ServletOutputStream servletOutputStream = response.getOutputStream();
        servletOutputStream.write(byteArray, 0, byteArray.length);
        servletOutputStream.flush();
        servletOutputStream.close();
	}


	protected void writeBytes(HttpServletResponse response, final String string) throws IOException {
        // Encodes the string as UTF-8 and sends it with the JavaScript content type; for 'é'
        // Content-Length is 2.
        writeBytes(response, string.getBytes(UTF_8), "application/x-javascript;charset=utf-8");
    }


	protected void writeBytes(HttpServletResponse response, final byte[] byteArray) throws IOException {
        this.writeBytes(response, byteArray, "application/x-javascript;charset=utf-8");
    }


	protected void writeBytes(HttpServletResponse response, final byte[] byteArray, final String contentType) throws IOException {

        logger.debug("writeBytes(request, [<" + byteArray.length + ">], '" + contentType + "')");

		// The bytes go out as they are, so a Content-Encoding they need is set by the caller.
        response.setContentType(contentType);

		// Unlike writeUtf8, setCharacterEncoding is not called here, so any charset comes only
		// from contentType, and application/x-gzip names none.
		int byteArrayLength = byteArray.length;

        response.setHeader("Content-Length", String.valueOf(byteArrayLength));

        ServletOutputStream servletOutputStream = response.getOutputStream();
        servletOutputStream.write(byteArray, 0, byteArrayLength);
        servletOutputStream.flush();
        servletOutputStream.close();
	}

}
