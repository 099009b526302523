package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Written in place of a stateful session object (EJBObject): the reading end finds the session again
 * by the home bound at path, the session id and its checksum. remoteEnvironment, when set, holds
 * the JNDI environment of the server the session lives on.
 */
public class SessionBeanReferenceHolder
  implements Serializable
{
  public String path;
  public long id;
  public long checksum;
  public Hashtable remoteEnvironment;

  public String toString()
  {
    return "[session reference " + path + " " + id + "]";
  }
}
