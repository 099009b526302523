package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.util.ObjectUtils;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * The identity code runs as when it runs as a security role (run-as): a user named after the role,
 * in the groups the role is mapped to, who cannot log in.
 */
public class RoleUser
  implements User
{
  private SecurityRole role;

  public RoleUser( SecurityRole role )
  {
    this.role = role;
  }

  public SecurityRole getRole()
  {
    return role;
  }

  public String getName()
  {
    return role.getName();
  }

  public String getPassword()
  {
    return null;
  }

  public boolean authenticate( String password )
  {
    return false;
  }

  public boolean isMemberOf( Group group )
  {
    return role.getGroups().contains( group.getName() );
  }

  public void addToGroup( Group group )
  {
    throw new UnsupportedOperationException( "The groups of a role user are those of its role" );
  }

  public void removeFromGroup( Group group )
  {
    throw new UnsupportedOperationException( "The groups of a role user are those of its role" );
  }

  /**
   * Empty: the user was added to no group; isMemberOf answers by the role's mapping.
   */
  public Set getGroups()
  {
    return ObjectUtils.getEmptySet();
  }

  public void setCertificate( X509Certificate certificate )
  {
    throw new UnsupportedOperationException( "A role user has no certificate" );
  }

  public String toString()
  {
    return getName();
  }
}
