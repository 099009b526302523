package com.dorbevel.security;

/**
 * A user known to a UserManager.
 */
public interface User
{
  public String getPassword();
}
