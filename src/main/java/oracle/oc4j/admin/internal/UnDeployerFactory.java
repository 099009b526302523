package oracle.oc4j.admin.internal;

import com.dorbevel.server.ApplicationServer;

import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * Chooses the undeployer of a module: a resource adapter is removed from the default
 * application, anything else is an application of its own.
 */
public class UnDeployerFactory
{
  public static UnDeployerIF getInstance( ApplicationServer server, String deploymentName, SharedModuleType moduleType )
  {
    if ( deploymentName == null )
      throw new IllegalArgumentException( "UnDeployerFactory.getInstance(), deploymentName can not be null!" );
    if ( moduleType.isRar() )
      return new ConnectorModuleUnDeployer( server, deploymentName );
    return new ApplicationUnDeployer( server, deploymentName );
  }
}
