package com.dorbevel.server.deployment;

import java.util.List;

/**
 * A descriptor that declares security roles (an EJB jar, an enterprise archive).
 */
public interface SecurityRoleContainer
{
  public List getSecurityRoles();

  /**
   * The role of that name, or null.
   */
  public SecurityRole getSecurityRole( String name );

  public void addSecurityRole( SecurityRole role );

  public void removeSecurityRole( SecurityRole role );
}
