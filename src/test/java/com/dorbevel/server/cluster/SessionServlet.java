/*
 * Sets a session attribute or prints one, depending on the request's parameters, so the session
 * alone carries a value from one request to the next.
 */
package com.dorbevel.server.cluster;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of ClusterNamespaceTest's web module: ?set=NAME&value=V sets a session
 * attribute, ?get=NAME prints one.
 */
public class SessionServlet
  extends HttpServlet
{
  protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws IOException
  {
    // With set present, the response stays empty. Otherwise the attribute named by get is printed,
    // and a missing attribute prints "null". Both branches create a session if none exists.
    if ( request.getParameter( "set" ) != null )
      request.getSession( true ).setAttribute( request.getParameter( "set" ), request.getParameter( "value" ) );
    else
      response.getWriter().print( request.getSession( true ).getAttribute( request.getParameter( "get" ) ) );
  }
}
