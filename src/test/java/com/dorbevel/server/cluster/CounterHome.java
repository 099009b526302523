package com.dorbevel.server.cluster;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home of ClusterNamespaceTest's stateful bean.
 */
public interface CounterHome
  extends EJBHome
{
  public Counter create()
    throws RemoteException, CreateException;
}
