package com.dorbevel.server.http.administration;

import com.dorbevel.server.http.DorbevelHttpSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an administrator sees of a session at one moment: its id, user, times and attributes (as
 * text, so that it can travel to a remote client).
 */
public class HttpSessionRuntimeInfo
  implements Serializable
{
  private String id;
  private String user;
  private long creationTime;
  private long lastAccessedTime;
  private int maxInactiveInterval;
  private Map attributes = new LinkedHashMap();

  public HttpSessionRuntimeInfo( DorbevelHttpSession session )
  {
    id = session.getId();
    user = session.user == null ? null : session.user.getName();
    creationTime = session.getCreationTime();
    lastAccessedTime = session.getLastAccessedTime();
    maxInactiveInterval = session.getMaxInactiveInterval();
    for ( Enumeration names = session.getAttributeNames(); names.hasMoreElements(); )
    {
      String name = (String) names.nextElement();
      attributes.put( name, String.valueOf( session.getAttribute( name ) ) );
    }
  }

  public String getId()
  {
    return id;
  }

  /**
   * The name of the user logged in to the session; null before a login.
   */
  public String getUser()
  {
    return user;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  /**
   * Attribute names and the text of their values.
   */
  public Map getAttributes()
  {
    return attributes;
  }

  public String toString()
  {
    return "session " + id + ( user == null ? "" : " of " + user );
  }
}
