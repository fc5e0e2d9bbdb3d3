/*
 * Serves JSP views under /view/app for the request's extra path, after setting a cross-origin
 * header and refusing any path that could climb out of that folder.
 */
package com.calderen.js.control;

import com.calderen.js.servlet.ParentServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppControl
extends
	ParentServlet
{
	static private final String className=AppControl.class.getName();
	static private final Logger logger=LogManager.getLogger();
	
	public void doGet(HttpServletRequest request,
					  HttpServletResponse response)
	throws ServletException,IOException
	{
		logger.debug("doGet(request, response)");
		String pathInfo=request.getPathInfo();
		// A request with no extra path gets nothing written by this method.
		if (pathInfo!=null)
			pathInfo(request,response,pathInfo);
	}
	
	public void pathInfo(HttpServletRequest request,
						 HttpServletResponse response,
						 String pathInfo)
	throws IOException,ServletException
	{
		logger.debug("pathInfo(request, response, '"+pathInfo+"')");
		response.setHeader("Access-Control-Allow-Origin","https://connect.humanapi.co");
		response.setHeader("Access-Control-Allow-Origin","https://connect-api.humanapi.co");
		// Any '..' segment, split on either slash kind, gets a 404; '/a/../b' yields '', 'a',
		// '..', 'b' and is refused, while '/a..b' passes.
		if (!staysInsideBase(pathInfo))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// '/main' becomes '/view/app/main.jsp'.
		includeUtf8(request,response,"/view/app"+pathInfo+".jsp");
	}	

	private static boolean staysInsideBase(String pathInfo)
	{
		for (String segment : pathInfo.split("[/\\\\]"))
		{
			if (segment.equals(".."))
				return false;
		}
		return true;
	}
	
}
