package com.dorbevel.security;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * An application's view of its users by security role (java:comp/RoleManager): who is in which
 * role, logging a user in on the current thread, and creating and removing users.
 */
public interface RoleManager
{
  public Principal getPrincipal( String name );

  public boolean isPrincipalInRole( Principal principal, String role );

  public void addToRole( Principal principal, String role );

  public void removeFromRole( Principal principal, String role );

  public Principal createPrincipal( String name, String password )
    throws InstantiationException, UserAlreadyExistsException;

  public Principal createPrincipal( String name, String password, String role )
    throws InstantiationException, UserAlreadyExistsException;

  public Principal createPrincipal( String name, String password, X509Certificate certificate )
    throws InstantiationException, UserAlreadyExistsException;

  public void remove( Principal principal );

  /**
   * Makes the user of that name and password the user of the current thread.
   */
  public void login( String username, String password )
    throws SecurityException;

  public void store()
    throws IOException;
}
