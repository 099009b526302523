package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the stateful bean SessionBeanDeploymentTest deploys: a running total.
 */
public interface Tally
  extends EJBObject
{
  int add( int amount )
    throws RemoteException;

  /**
   * Greets through the stateless bean's local and remote homes and an env-entry of java:comp/env.
   */
  String greetVia( String name )
    throws RemoteException;

  /**
   * The transactions the bean took part in (SessionSynchronization): "begin", then "commit" or
   * "rollback", space-separated.
   */
  String events()
    throws RemoteException;
}
