package com.dorbevel.security;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * A user that lives only in memory (MemoryUserManager): a name, a password and the groups it was
 * added to.
 */
public class MemoryUser
  implements User
{
  private String name;
  private String password;
  private Set groups = new HashSet();

  public MemoryUser( String name, String password )
  {
    this.name = name;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * A user without a password accepts none.
   */
  public boolean authenticate( String password )
  {
    return this.password != null && this.password.equals( password );
  }

  public boolean isMemberOf( Group group )
  {
    return groups.contains( group );
  }

  public void addToGroup( Group group )
  {
    groups.add( group );
  }

  public void removeFromGroup( Group group )
  {
    groups.remove( group );
  }

  public Set getGroups()
  {
    return groups;
  }

  public void setCertificate( X509Certificate certificate )
  {
    throw new UnsupportedOperationException( "A memory user keeps no certificate" );
  }

  public String toString()
  {
    return name;
  }
}
