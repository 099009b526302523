package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The administration of one application.
 */
public interface ApplicationAdministrator
  extends Remote
{
  /**
   * The names of the data sources the application's container-managed beans may use.
   */
  public Collection getCMPDataSourceNames()
    throws RemoteException;
}
