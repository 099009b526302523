/*
 * Read-only PermissionCollection whose implies grants only what one of three fixed permissions
 * covers, and then defers to the application permissions when they are set.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationPermissionCollection;

import java.net.SocketPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.PropertyPermission;

/**
 * Fixed permission collection for EJBs: grants property reads, socket connects
 * and print jobs, further restricted by the application permissions when those
 * are set.
 *
 * @see Permission
 * @see PermissionCollection
 * @see SocketPermission
 * @see PropertyPermission
 *
 */
public class EJBPermissionCollection extends PermissionCollection
{

  private static final Permission PRINTJOB_PERMISSION  = new RuntimePermission("queuePrintJob");
  private static final Permission CONNECT_PERMISSION   = new SocketPermission("*", "connect");
  private static final Permission PROPERTY_PERMISSION  = new PropertyPermission("*", "read");

  private ApplicationPermissionCollection applicationPermissions;


  public void add(Permission permission)
  {
    // Always throws, so the granted set can never grow past the three fixed permissions.
    throw new SecurityException("Cannot add permissions to the EJB-permission collection");
  }

  public boolean implies(Permission permission)
  {
    // Example: PropertyPermission("user.home", "read") is covered by the "*" read permission, but
    // a "write" request matches none of the three and is false whatever the application allows.
    if (PROPERTY_PERMISSION.implies(permission) || CONNECT_PERMISSION.implies(permission)
        || PRINTJOB_PERMISSION.implies(permission))
    {
      if (applicationPermissions != null)
      {
        // The application permissions can only narrow what the fixed set grants, never widen it.
        return applicationPermissions.implies(permission);
      }
      return true;
    }
    return false;
  }

  public Enumeration elements()
  {
    // A new list is built on each call, and it lists only the fixed permissions, not the
    // application ones.
    Collection collection = new ArrayList();

    collection.add(CONNECT_PERMISSION);
    collection.add(PRINTJOB_PERMISSION);
    collection.add(PROPERTY_PERMISSION);

    return Collections.enumeration(collection);
  }
}
