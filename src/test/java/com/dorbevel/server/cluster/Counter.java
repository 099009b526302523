package com.dorbevel.server.cluster;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The stateful bean of ClusterNamespaceTest: it keeps one value.
 */
public interface Counter
  extends EJBObject
{
  public void setValue( String value )
    throws RemoteException;

  public String getValue()
    throws RemoteException;
}
