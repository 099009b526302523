package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A bean-managed account of the shop application of EntityApplication.
 */
public interface Account
  extends EJBObject
{
  int getBalance()
    throws RemoteException;

  void deposit( int amount )
    throws RemoteException;
}
