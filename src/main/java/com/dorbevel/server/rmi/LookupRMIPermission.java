package com.dorbevel.server.rmi;

import java.security.Permission;

public class LookupRMIPermission
        extends RMIPermission {
  private String path;

  public LookupRMIPermission(String path) {
    super("lookup");
    this.path = path;
  }

  /**
   * Implies another lookup permission whose path starts with this path.
   */
  public boolean implies(Permission permission) {
    return permission instanceof LookupRMIPermission &&
            ((LookupRMIPermission) permission).path.startsWith(path);
  }
}
