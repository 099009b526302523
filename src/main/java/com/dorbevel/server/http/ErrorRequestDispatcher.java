package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands for a resource that answers with an error: a path nothing serves (404), or a login page
 * that cannot be found.
 */
public class ErrorRequestDispatcher
  implements RequestDispatcher
{
  private int status;
  private String message;

  public ErrorRequestDispatcher( int status, String message )
  {
    this.status = status;
    this.message = message;
  }

  public void forward( ServletRequest request, ServletResponse response )
    throws ServletException, IOException
  {
    ( (HttpServletResponse) response ).sendError( status, message );
  }

  /**
   * Once the including page has sent its headers, the error can no longer be sent and is dropped.
   */
  public void include( ServletRequest request, ServletResponse response )
    throws ServletException, IOException
  {
    if ( !response.isCommitted() )
      ( (HttpServletResponse) response ).sendError( status, message );
  }

  public String toString()
  {
    return "Error " + status + ": " + message;
  }
}
