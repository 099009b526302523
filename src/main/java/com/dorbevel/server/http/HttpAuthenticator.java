package com.dorbevel.server.http;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * How a web application asks a client who it is (the auth-method of its login-config).
 */
public interface HttpAuthenticator
{
  /**
   * The name of the method, as getAuthType reports it.
   */
  public String getAuthType();

  /**
   * The user name and password the request carries, checked against the application's users; null
   * when it carries none or they are wrong.
   */
  public PasswordAuthentication getAuthentication( HttpServletRequest request );

  /**
   * Answers a request that needs a user it has not given: asks the client to log in.
   */
  public void reject( HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException;
}
