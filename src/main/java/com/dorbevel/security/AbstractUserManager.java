package com.dorbevel.security;

import com.dorbevel.util.ObjectUtils;

import java.io.IOException;
import java.util.Set;

/**
 * Base of the user managers: a manager without groups, without default groups and with nothing to
 * save, whose users cannot be removed. Subclasses create and find the users.
 */
public abstract class AbstractUserManager
  implements UserManager
{
  public static final String ANONYMOUS_USER = "anonymous";

  public Group getGroup( String name )
  {
    return null;
  }

  /**
   * The user named "anonymous"; null when the manager has no such user.
   */
  public User getAnonymousUser()
  {
    return getUser( ANONYMOUS_USER );
  }

  public Set getDefaultGroups()
  {
    return ObjectUtils.getEmptySet();
  }

  public void remove( User user )
  {
    throw new UnsupportedOperationException( getClass().getName() + " cannot remove users" );
  }

  public void store()
    throws IOException
  {
  }
}
