/*
 * Handles a GET by looking up the EJBUser home through the default InitialContext, printing it to
 * the response, and then running an EJBTester loop on the request thread itself. The request
 * blocks until the tester's doTest throws. Any Throwable it throws is printed to standard error,
 * not sent to the client.
 */
package com.dorbevel.sql.test;

import com.dorbevel.ejb.EJBUserHome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EJBTestServlet extends HttpServlet
{
    protected boolean running = false;

    protected List threads = new ArrayList();


    public void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException, ServletException
    {
        response.getOutputStream().println("Starting test threads");

        response.getOutputStream().println("Starting test threads");
        
        EJBUserHome home = null;
        
        try {
            // A failed lookup is wrapped in a ServletException, so the test is never started.
            home = (EJBUserHome) new InitialContext().lookup("com.dorbevel.ejb.EJBUser");
            response.getOutputStream().println("Home: "+ home);
            response.getOutputStream().flush();
        }
        catch( NamingException e ) {
            throw new ServletException("NamingException", e);
        }
        
        try {
            // doTest loops until the shared endTest flag is set.
            new EJBTester(home).doTest();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }
}
