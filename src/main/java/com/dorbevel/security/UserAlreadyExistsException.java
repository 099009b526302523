package com.dorbevel.security;

/**
 * Thrown when a user is created under a name the manager already has.
 */
public class UserAlreadyExistsException
  extends Exception
{
  public UserAlreadyExistsException( String name )
  {
    super( "User '" + name + "' already exists" );
  }
}
