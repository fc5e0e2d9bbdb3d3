<%-- Stands in for a site's own login: puts the user and the given settings in the session. --%>
<%
  session.setAttribute("userId", Integer.valueOf(1));
  session.setAttribute("groups", request.getParameter("groups"));
  for (String name : new String[] { "minify", "cache" })
    if (request.getParameter(name) != null)
      session.setAttribute(name, Boolean.valueOf(request.getParameter(name)));
%>
