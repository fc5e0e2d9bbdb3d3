/*
 * Answers GET requests by including a JSP named by the path info. doGet passes any non-null path
 * info to pathInfo, which answers 404 for a path with a '..' segment. Otherwise it includes
 * /view/app<path>.jsp as UTF-8 HTML through the inherited includeUtf8.
 */
package com.calderen.js.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppServlet extends ParentServlet {

  private static final String className        = AppServlet.class.getName();
  private static final Logger logger           = LogManager.getLogger();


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
    // A request to the bare servlet path has null path info and gets no body.
    if (pathInfo != null) {
      pathInfo(request, response, pathInfo);
    }
  }
  
  
  /**
   * Includes the app JSP named by the path info.
   * 
   * @param request
   * @param response
   * @param pathInfo
   * @throws IOException
   * @throws ServletException
   */
  public void pathInfo (
      HttpServletRequest  request, 
      HttpServletResponse response, 
      String              pathInfo
      )
  throws IOException, ServletException {
    logger.debug("pathInfo(request, response, '" + pathInfo + "')");
    // Checked before the path is built, so '/../admin/x' cannot reach /view/admin/x.jsp.
    if (hasParentSegment(pathInfo)) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    includeUtf8(request, response, "/view/app" + pathInfo + ".jsp");
  }


  private static boolean hasParentSegment (String path) {
    // Splits on both slash and backslash, so '/a/../b' yields '', 'a', '..', 'b' and the method
    // returns true.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment)) {
        return true;
      }
    }
    return false;
  }
  

}
