package com.dorbevel.security;

import java.io.IOException;
import java.util.Set;

/**
 * Knows the users and groups of the server or of an application.
 */
public interface UserManager
{
  /**
   * The user of that name, or null.
   */
  public User getUser( String name );

  /**
   * The group of that name, or null.
   */
  public Group getGroup( String name );

  /**
   * The user that stands for callers who did not log in, or null when the manager has none.
   */
  public User getAnonymousUser();

  /**
   * The groups every user of this manager belongs to.
   */
  public Set getDefaultGroups();

  public User createUser( String name, String password )
    throws UserAlreadyExistsException;

  public void remove( User user );

  /**
   * Saves the users and groups where the manager keeps them.
   */
  public void store()
    throws IOException;
}
