/*
 * Keeps users in memory in a map from name to MemoryUser, with every access synchronized on the
 * map. Creating a name already present throws UserAlreadyExistsException, and getUser returns null
 * for unknown names.
 */
package com.dorbevel.security;

import java.util.HashMap;
import java.util.Map;

public class MemoryUserManager
  extends AbstractUserManager
{
  private Map users = new HashMap();

  public User createUser(
    String name,
    String password
  ) throws UserAlreadyExistsException
  {
    synchronized (users)
    {
      if (users.keySet().contains(name))
      {
        throw (new UserAlreadyExistsException(name));
      }
      User ret = new MemoryUser(name, password);
      users.put(name, ret);
      return ret;
    }
  }

  public User getUser(String name)
  {
    synchronized (users)
    {
      return (User) users.get(name);
    }
  }

  public void remove(User user)
  {
    synchronized (users)
    {
      users.remove(user.getName());
    }
  }
}
