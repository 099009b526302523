package com.dorbevel.server;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

/**
 * A servlet for the tests that begins a transaction, enlists a recording resource in it and
 * returns without ending it; the calls the resource gets are in CALLS.
 */
public class OpenTransactionServlet
  extends HttpServlet
{
  static final List CALLS = new ArrayList();

  protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws ServletException
  {
    try
    {
      TransactionManager manager = (TransactionManager) new InitialContext().lookup( "java:comp/pm/TransactionManager" );
      manager.begin();
      manager.getTransaction().enlistResource( new RecordingXAResource( "A", CALLS, false ) );
    }
    catch ( Exception e )
    {
      throw new ServletException( e );
    }
  }
}
