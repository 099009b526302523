package com.dorbevel.security;

import java.security.Permission;

/**
 * A named group of users; a role is mapped to groups, and a group grants its members permissions.
 */
public interface Group
{
  public String getName();

  /**
   * Whether one of the group's permissions implies the permission.
   */
  public boolean hasPermission( Permission permission );
}
