package com.dorbevel.security;

/**
 * Knows the users of the server or of an application.
 */
public interface UserManager
{
  /**
   * The user of that name, or null.
   */
  public User getUser( String name );
}
