package com.dorbevel.security;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * A user known to a UserManager. As a Principal it can stand in a Subject and be handed to a
 * RoleManager; getName is the user name.
 */
public interface User
  extends Principal
{
  public String getPassword();

  /**
   * Whether the password is this user's.
   */
  public boolean authenticate( String password );

  /**
   * Whether the user belongs to the group, directly or as one of the manager's default groups.
   */
  public boolean isMemberOf( Group group );

  public void addToGroup( Group group );

  public void removeFromGroup( Group group );

  /**
   * The groups the user was added to; null or empty when there are none.
   */
  public Set getGroups();

  /**
   * Lets the holder of this certificate log in as the user; null forgets it.
   */
  public void setCertificate( X509Certificate certificate );
}
