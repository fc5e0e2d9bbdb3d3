/*
 * Serves gzip-encoded responses for path-info requests from a memory map, then from files under
 * the temp directory, and otherwise runs the rest of the chain once to fill both caches. The path
 * segments become a key of hyphen-joined code points. That key names the in-memory entry and the
 * tempDir/cache/<key>.gz and <key>.properties pair, whose properties record the name, path,
 * content type, size, hash and last-modified millis. Session attributes let developers skip the
 * filter and let administrators force a rebuild with a recache parameter. init must run first,
 * since it sets tempDir and the reverse map that doFilter reads.
 */
package com.calderen.js.filter;

import com.calderen.js.servlet.ParentServlet;
import com.calderen.obfuscator.UnicodeObfuscator;
import com.calderen.util.HashGenerator;
import com.calderen.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavascriptGzipMemoryAndFileCacheFilter implements Filter {

    private static final Logger logger = LogManager.getLogger();

    private static final String UTF8 = "UTF8";

    private static final String DIR_CACHE = "cache";

    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String ETAG = "ETag";
    private static final String IF_NONE_MATCH = "If-None-Match";

    private static final String GZIP = "gzip";
    private static final String CACHE = "cache";
    private static final String RECACHE = "recache";

    private static final String DOT_GZ = ".gz";
    private static final String DOT_PROPERTIES = ".properties";

    private static final String EMPTY = "";
    private static final String COMMA = ",";
    private static final String COLON_SPACE = ": ";
    private static final String APOS = "'";
    private static final String HYPHEN = "-";
    private static final String AMP = "&";
    private static final String FSLASH = "/";
    private static final String NAME = "name";
    private static final String AMP_ID_EQUALS = "&id=";
    private static final String AMP_JI_EQUALS = "&jI=";

    private static final String PATH = "path";
    private static final String CONTENT_TYPE = "contentType";
    private static final String HASH = "hash";
    private static final String SIZE = "size";

    private static final String WEB_INF = "WEB-INF";
    private static final String DIR_CONF = "conf";
    private static final String NAMING_PROPS = "js-object.properties";
    private static final String OBFUS_PROPS = "obfus.properties";

    private static final String ID = "id";
    private static final String JI = "jI";
    private static final String USER = "user";
    private static final String USERID = "userId";

    private static final String JAVAX_SERVLET_CONTEXT_TEMPDIR = "javax.servlet.context.tempdir";

    /**
     * Static, so every instance of this filter shares the value the last init set; it is the root
     * under which the cache directory is made.
     */
    private static String tempDir = null;

    ServletContext servletContext;

    FilterConfig filterConfig;

    /**
     * Entries of the comma-separated cache init parameter; stays null when that parameter is
     * absent.
     */
    String[] servletPaths = null;

    // Shared by every request thread.
    Map<String, MemoryCacheEntry> memoryCacheMap = new ConcurrentHashMap<>();

    private LinkedHashMap<String, String> obfusMap = null;
    private LinkedHashMap<String, String> reverseMap = null;

    @Override
    public void init(FilterConfig filterConfig) {
        logger.debug("init(filterConfig)");
        this.filterConfig = filterConfig;
        this.servletContext = filterConfig.getServletContext();

        String cache = filterConfig.getInitParameter(CACHE);

        if (cache != null) {
            servletPaths = cache.split(COMMA);
        }

        // The container puts each web application's private temp directory under this attribute;
        // without it the process working directory is used.
        File webAppTempDir = (File) servletContext.getAttribute(JAVAX_SERVLET_CONTEXT_TEMPDIR);
        if (webAppTempDir != null) {
            tempDir = webAppTempDir.getAbsolutePath();
        } else {
            tempDir = System.getProperty("user.dir");
        }

        // The obfuscator's static maps, which InitServlet fills
        this.obfusMap = UnicodeObfuscator.obfusMap;
        this.reverseMap = UnicodeObfuscator.reverseMap;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        logger.debug("doFilter(servletRequest, servletResponse, chain)");

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        boolean isCache = true;
        boolean isRecache = false;
        boolean cache = true;

        // Passing false creates no session for anonymous requests, which then keep the defaults:
        // caching on, no recache.
        HttpSession session = request.getSession (false);
        if (session != null) {
            boolean isDeveloper = false;
            boolean isAdministrator = false;
            try {
                Integer userIdInteger = (Integer) session.getAttribute(USERID);
                if (userIdInteger != null) {
                    int userId = userIdInteger.intValue();
                    logger.debug("userId = " + userId);

                    String groups = (String) session.getAttribute("groups");
                    if (groups != null) {
                        logger.debug("groups = " + groups);
                        List<Integer> groupList = new ArrayList<>();
                        // Groups arrive as a comma list such as "2,5". A part that is not a
                        // number, as in "3,x", throws before either role is checked, so both roles
                        // stay false.
                        for (String group : groups.split(COMMA)) {
                            groupList.add(Integer.valueOf(group));
                        }
                        if (groupList != null) {
                            if (groupList.contains(ParentServlet.GROUPID_DEVELOPER)) {
                                isDeveloper = true;
                                logger.debug("isDeveloper = " + isDeveloper);
                            }
                            if (groupList.contains(ParentServlet.GROUPID_ADMINISTRATOR)) {
                                isAdministrator = true;
                                logger.debug("isAdministrator = " + isAdministrator);
                            }
                        }
                    }
                }
            } catch (NumberFormatException NFE) {
                NFE.printStackTrace();
            }
            // Only a developer whose session holds cache=Boolean.FALSE bypasses caching. A missing
            // attribute keeps caching on; on bypass the request goes down the chain with no gzip
            // headers from this filter.
            if (isDeveloper) {
                Boolean cacheBoolean = (Boolean) session.getAttribute(CACHE);
                if (cacheBoolean != null) {
                    cache = cacheBoolean.booleanValue();
                }
                logger.debug(CACHE + " = " + cache);
                if (!cache) {
                    logger.info("Developer requested nocache. Continue the chain and exit this filter.");
                    chain.doFilter(request, response);
                    return;
                }
            }
            if (isAdministrator) {
                String recacheParam = request.getParameter(RECACHE);
                if (recacheParam != null) {
                    // The Boolean parse gives true only for "true" in any letter case, so
                    // "recache=1" or "recache=yes" leaves isRecache false.
                    isRecache = new Boolean(recacheParam);
                    logger.info("Administrator requested recache.");
                }
            }
        }

        String acceptEncoding = request.getHeader(ACCEPT_ENCODING);
        String servletPath = request.getServletPath();

        // The cached bytes are only ever sent as gzip, so clients whose header lacks the substring
        // "gzip", and requests with no path info to name an entry, go straight down the chain.
        if (acceptEncoding != null && acceptEncoding.indexOf(GZIP) != -1 && request.getPathInfo() != null) {

            String pathInfo = request.getPathInfo();
            String queryString = request.getQueryString();

            // A leading slash gives an empty first element, so the loop starts at 1 and joins the
            // rest with no separator: "/ab/c" and "/a/bc" both yield "abc".
            String[] classIds = pathInfo.split(FSLASH);

            StringBuilder classIdBuilder = new StringBuilder();

            if (classIds != null) {
                for (int i = 1; i < classIds.length; i++) {
                    classIdBuilder.append(classIds[i]);
                }
            }

            String name = classIdBuilder.toString();

            // Used only in the log line below; a name missing from the map logs null.
            String nameReversed = reverseMap.get(name);

            logger.debug(APOS + name + APOS + " = " + APOS + nameReversed + APOS);

            // Build the cache key from the decimal code points of the name
            StringBuilder nameBuilder = new StringBuilder();
            int nameLength = name.length();
            for (int i = 0; i < nameLength; i++) {
                // The hyphen keeps, for example, "19968" + "1" apart from "1996" + "81".
                if (i > 0) nameBuilder.append(HYPHEN);
                // Each char position adds its code point in decimal, so "ab" becomes "97-98". The
                // key then holds only digits and hyphens, which also lets it serve as a file name.
                nameBuilder.append(name.codePointAt(i));
            }
            name = nameBuilder.toString();

            logger.debug("name = " + APOS + name + APOS);

            // A recache request skips this branch even on a hit, and the file branch below also
            // requires no recache, so the entry is rebuilt by running the chain.
            if (memoryCacheMap != null && memoryCacheMap.containsKey(name) && !isRecache) {
                if (memoryCacheMap != null) {
                    MemoryCacheEntry memoryCacheEntry = memoryCacheMap.get(name);
                    logger.info("Cache entry " + APOS + name + APOS + " is in the memory cache.");

                    String ifModifiedSince = request.getHeader(IF_MODIFIED_SINCE);
                    logger.debug("ifModifiedSince = " + APOS + ifModifiedSince + APOS);

                    if (ifModifiedSince != null) {
                        // The match is exact string equality with the stored Last-Modified text.
                        // Only a client echoing the header it was sent gets 304; any other date,
                        // earlier or later, gets the full body.
                        boolean modified = memoryCacheEntry.getModified(ifModifiedSince);
                        logger.debug("modified = " + modified);
                        if (!modified) {
                            logger.debug("response.setStatus(" + APOS + HttpServletResponse.SC_NOT_MODIFIED + APOS + ")");
                            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                            // flushBuffer commits the 304 with no body, and the return keeps the
                            // code below from writing one.
                            response.flushBuffer();
                            return;
                        }
                    }

                    int contentLength = memoryCacheEntry.getContentLength();
                    String contentType = memoryCacheEntry.getContentType();
                    String lastModified = memoryCacheEntry.getLastModified();
                    String hash = memoryCacheEntry.getHash();
                    byte[] byteArray = memoryCacheEntry.getByteArray();

                    logger.info("Byte Array " + APOS + name + APOS + " with length " + byteArray.length + " is in the cache.");
                    logger.info("Writing " + APOS + name + APOS + " to client using ServletOutputStream.");

                    response.setContentType(contentType);
                    logger.debug("response.setContentType(" + APOS + contentType + APOS + ")");

                    response.setHeader(LAST_MODIFIED, lastModified);
                    logger.debug("response.setHeader(" + APOS + LAST_MODIFIED + APOS + ", " + APOS + lastModified + APOS + ")");

                    response.setHeader(ETAG, hash);
                    logger.debug("response.setHeader(" + APOS + ETAG + APOS + ", " + APOS + hash + APOS + ")");

                    response.setHeader(CONTENT_ENCODING, GZIP);
                    logger.debug("response.setHeader(" + APOS + CONTENT_ENCODING + ", " + GZIP + APOS + ")");

                    ServletOutputStream sos = response.getOutputStream();
                    // Entries built by this filter set contentLength to the array length, so the
                    // whole array is sent.
                    sos.write(byteArray, 0, contentLength);

                    sos.flush();
                    sos.close();
                }
            } else {
                StringBuilder sb = new StringBuilder();
                // With tempDir /t and key "97-98" this gives /t/cache/97-98, the base for both the
                // .properties and .gz names.
                sb.append(tempDir)
                        .append(File.separator)
                        .append(DIR_CACHE)
                        .append(File.separator)
                        .append(name);
                String baseFileName = sb.toString();
                String cachePropertiesFileName = baseFileName + DOT_PROPERTIES;

                File propertiesFile = new File(cachePropertiesFileName);

                Properties properties = null;
                // A recorded size of "0" marks an empty cached body, which is treated as a miss
                // and forces a rebuild below.
                if (propertiesFile.exists()) {
                    properties = PropertiesUtil.getProperties(propertiesFile);
                    String size = properties.getProperty(SIZE);
                    if (size.equals("0")) {
                        isRecache = true;
                    }
                }

                // The file hit sends the full body whatever If-Modified-Since says, then promotes
                // the entry into memory so the next request can be answered with 304.
                if (propertiesFile.exists() && !isRecache) {
                    properties = PropertiesUtil.getProperties(propertiesFile);
                    String cacheFileName = properties.getProperty(PATH);
                    File file = new File(cacheFileName);
                    logger.info("Cache entry " + APOS + name + APOS + " is in the file system cache.");
                    logger.info("Writing file: " + APOS + file + APOS + " to client using ServletOutputStream.");
                    logger.debug("file.lastModified() = " + file.lastModified());

                    String contentType = properties.getProperty(CONTENT_TYPE);
                    String size = properties.getProperty(SIZE);
                    // The array length comes from the stored size, which this filter wrote from
                    // the same bytes it put in the .gz file.
                    int contentLength = Integer.parseInt(size);
                    byte[] byteArray = new byte[contentLength];

                    String lastModifiedMillis = properties.getProperty(LAST_MODIFIED);
                    logger.debug("lastModifiedMillis = " + lastModifiedMillis);

                    // Rebuilding from the saved millis gives the same Last-Modified text as first
                    // sent, because those millis were cut to whole seconds before saving.
                    MemoryCacheEntry memoryCacheEntry = new MemoryCacheEntry(Long.parseLong(lastModifiedMillis));
                    String lastModified = memoryCacheEntry.getLastModified();

                    response.setHeader(LAST_MODIFIED, lastModified);
                    logger.debug("response.setHeader(" + APOS + LAST_MODIFIED + ", " + lastModified + APOS + ")");

                    String hash = properties.getProperty(HASH);
                    if (hash != null) {
                        response.setHeader(ETAG, hash);
                        logger.debug("response.setHeader(" + APOS + ETAG + ", " + hash + APOS + ")");
                    }

                    response.setContentType(contentType);
                    response.setHeader(CONTENT_ENCODING, GZIP);

                    FileInputStream fis = new FileInputStream(cacheFileName);

                    ServletOutputStream sos = response.getOutputStream();

                    int byteIndex = 0;
                    try {
                        // Copies one byte at a time, sending each to the client and keeping it for
                        // the memory entry in the same pass.
                        for (int i = fis.read(); i != -1; i = fis.read()) {
                            sos.write((byte) i);
                            byteArray[byteIndex++] = (byte) i;
                        }
                    } finally {
                        fis.close();
                    }

                    sos.flush();
                    sos.close();

                    // The stored name is the hyphenated key written when the entry was built, so
                    // the memory key matches the one computed above.
                    name = properties.getProperty(NAME);

                    memoryCacheEntry.setByteArray(byteArray);
                    memoryCacheEntry.setName(name);
                    memoryCacheEntry.setContentLength(contentLength);
                    memoryCacheEntry.setContentType(contentType);
                    memoryCacheEntry.setHash(hash);
                    if (memoryCacheMap == null) {
                        memoryCacheMap = new HashMap<>();
                    }
                    memoryCacheMap.put(name, memoryCacheEntry);
                } else {
                    logger.info(name + " not in cache or recache request. Cacheing...");
                    String cacheFileName = baseFileName + DOT_GZ;
                    File file = new File(cacheFileName);

                    // The absolute path is stored so later reads don't depend on the working
                    // directory. The substring then cuts at the last separator to leave the
                    // parent, e.g. /t/cache/97-98.gz gives /t/cache.
                    String filePath = file.getAbsolutePath();

                    properties = new Properties();
                    properties.setProperty(NAME, name);
                    properties.setProperty(PATH, filePath);

                    filePath = filePath.substring(0, ((filePath.lastIndexOf(File.separatorChar) == -1) ? 0 : filePath.lastIndexOf(File.separatorChar)));

                    // Creates the cache directory on first use; the false result for a directory
                    // that already exists is ignored.
                    new File(filePath).mkdirs();

                    FileOutputStream fos = null;

                    ByteArrayOutputStream baos = null;

                    String contentType = null;
                    String contentEncoding = null;
                    boolean isGzipped = false;

                    // The no-arg constructor stamps the current time cut to whole seconds. The
                    // header is set before the chain runs, so it goes out with the generated body.
                    MemoryCacheEntry memoryCacheEntry = new MemoryCacheEntry();
                    String lastModified = memoryCacheEntry.getLastModified();
                    logger.debug("lastModified = " + APOS + lastModified);
                    response.setHeader(LAST_MODIFIED, lastModified);
                    logger.debug("response.setHeader(" + APOS + LAST_MODIFIED + APOS + ", " + APOS + lastModified + APOS + ")");

                    try {
                        baos = new ByteArrayOutputStream();

                        fos = new FileOutputStream(file);

                        // With autoflush on, each byte-array write is flushed on to the file; the
                        // UTF-8 charset applies only to text printing, so raw bytes pass through
                        // unchanged.
                        final PrintStream printStream = new PrintStream(fos, true, "UTF-8");

                        final OutputStream[] outputStreams = {
                            // memory byte cache.
                            baos,
                            // file cache.
                            printStream,
                        };

                        // Construct the GzipCacheResponseWrapper.
                        GzipCacheResponseWrapper gzipResponse = new GzipCacheResponseWrapper(response, outputStreams);
                        gzipResponse.setHeader(CONTENT_ENCODING, GZIP);

                        // The downstream servlet gets the wrapper, built with both cache streams,
                        // in place of the real response.
                        chain.doFilter(request, gzipResponse);

                        // Only a whole script is cached; a 304 or an error response is not.
                        if (gzipResponse.getStatus() != HttpServletResponse.SC_OK) {
                            // Returning here writes no properties file and adds no memory entry
                            // for this response.
                            fos.close();
                            return;
                        }

                        contentType = gzipResponse.getContentType();
                    } catch (IOException IOE) {
                        StringWriter sr = new StringWriter();
                        PrintWriter pw = new PrintWriter(sr);
                        IOE.printStackTrace(pw);
                        logger.error(sr.toString());
                        // A response cut short by an I/O error is not cached.
                        throw IOE;
                    }

                    // A null content type is not recorded, so neither the entry nor the properties
                    // file holds one.
                    if (contentType != null) {
                        memoryCacheEntry.setContentType(contentType);
                        properties.setProperty(CONTENT_TYPE, contentType);
                    }

                    byte[] byteArray = baos.toByteArray();

                    // The hash of the stored bytes becomes the ETag on later memory and file hits,
                    // but is not sent on this first response.
                    String hash = HashGenerator.generate(byteArray);

                    int byteArrayLength = byteArray.length;
                    memoryCacheEntry.setByteArray(byteArray);

                    memoryCacheEntry.setHash(hash);
                    memoryCacheEntry.setContentLength(byteArrayLength);

                    long lastModifiedMillis = memoryCacheEntry.getLastModifiedMillis();
                    logger.debug("lastModifiedMillis = " + lastModifiedMillis);

                    properties.setProperty(HASH, hash);
                    // Size is saved as text; a value of "0" makes the next file lookup rebuild the
                    // entry.
                    properties.setProperty(SIZE, String.valueOf(byteArrayLength));
                    properties.setProperty(LAST_MODIFIED, String.valueOf(lastModifiedMillis));

                    if (memoryCacheMap == null) {
                        memoryCacheMap = new HashMap<>();
                    }
                    memoryCacheMap.put(name, memoryCacheEntry);

                    // Saving the properties last means a file lookup finds them only after the .gz
                    // data and the memory entry are in place.
                    PropertiesUtil.savePropertiesToFile(propertiesFile, properties);
                }
            }
        } else {
            logger.debug("Continue the chain and exit the filter.");
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // Only drops these references; the static tempDir and the memory entries remain.
        servletContext = null;
        filterConfig = null;
    }
}
