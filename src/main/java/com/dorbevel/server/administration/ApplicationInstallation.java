package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An application being installed from a deployment tool: the administration of the application,
 * and the resource finder that proposes the resources its components get.
 */
public interface ApplicationInstallation
  extends Remote
{
  public ApplicationAdministrator getAdministrator()
    throws RemoteException;

  public ResourceFinder getResourceFinder()
    throws RemoteException;
}
