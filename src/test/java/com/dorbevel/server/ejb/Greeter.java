package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the stateless bean SessionBeanDeploymentTest deploys.
 */
public interface Greeter
  extends EJBObject
{
  String greet( String name )
    throws RemoteException;

  /**
   * Only the role "boss", which no user has, may call it.
   */
  String secret()
    throws RemoteException;

  /**
   * Uses the stateful bean through its local home (java:comp/env/ejb/TallyLocal).
   */
  String countLocally()
    throws RemoteException;
}
