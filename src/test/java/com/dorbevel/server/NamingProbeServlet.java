package com.dorbevel.server;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for the tests: it answers with what new InitialContext() finds under the name the
 * request gives (parameter name), as code of a web application looks things up.
 */
public class NamingProbeServlet
  extends HttpServlet
{
  protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws IOException
  {
    try
    {
      response.getWriter().print( new InitialContext().lookup( request.getParameter( "name" ) ) );
    }
    catch ( NamingException e )
    {
      response.sendError( HttpServletResponse.SC_NOT_FOUND, e.toString() );
    }
  }
}
