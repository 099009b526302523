/*
 * Remote home of the account bean: create inserts a row, findByPrimaryKey requires an existing
 * owner, and findRich returns accounts with at least the minimum balance.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface AccountHome
  extends EJBHome
{
  Account create( String owner, int balance )
    throws CreateException, RemoteException;

  Account findByPrimaryKey( String owner )
    throws FinderException, RemoteException;

  /**
   * The accounts holding at least minimum.
   */
  Collection findRich( int minimum )
    throws FinderException, RemoteException;
}
