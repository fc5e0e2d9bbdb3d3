/*
 * Answers GET requests carrying an extra path by including one CSS view, so every such path gets
 * the same style sheet.
 */
package com.calderen.js.control;

import com.calderen.js.servlet.ParentServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Generate the Base Style Sheet for the application.
 *
 */
public class CssControl extends ParentServlet
{
	private static final Logger logger=LogManager.getLogger();

	public void doGet(HttpServletRequest request,HttpServletResponse response)
	throws IOException,ServletException
	{
		logger.debug("doGet(request, response)");
		String pathInfo=request.getPathInfo();
		// Without an extra path nothing is written.
		if (pathInfo==null)
			return;
		
		// The leading slash is dropped: '/site.css' is passed on as 'site.css'.
		pathInfo(request,response,pathInfo.substring(1,pathInfo.length()));
	}

	public void pathInfo(HttpServletRequest request,HttpServletResponse response,String pathInfo)
	throws ServletException,IOException
	{
		logger.debug("pathInfo(request, response, '"+pathInfo+"')");
        // The content type text/css with UTF-8 is passed alongside the view path.
        super.includeUtf8(request,response,"/view/css/css.jsp","text/css;charset=UTF-8");
	}
	
}
