/*
 * Collects permissions in a hash set and grants a requested permission when any stored permission
 * implies it.
 */
package com.dorbevel.server;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ApplicationPermissionCollection    extends PermissionCollection
{
  /**
   * A hash set, so permissions that are equal are stored only once.
   */
  private Set permissions = new HashSet();

  public ApplicationPermissionCollection(Application application)
  {
  }

  public void add(Permission permission)
  {
    permissions.add(permission);
  }

  public boolean implies(Permission permission)
  {
    // This is a linear scan that stops at the first match; an empty collection implies nothing, so
    // the method returns false.
    for (Iterator i = permissions.iterator(); i.hasNext();)
    {
      Permission p = (Permission) i.next();
      if (p.implies(permission))
        return true;
    }

    return false;
  }

  public Enumeration elements()
  {
    return Collections.enumeration(permissions);
  }
}
