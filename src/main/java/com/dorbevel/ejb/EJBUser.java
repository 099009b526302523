package com.dorbevel.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A user entity bean, see EJBUserHome.
 */
public interface EJBUser extends EJBObject
{
  public String getName()
    throws RemoteException;
}
