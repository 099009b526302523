package com.dorbevel.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the EJBUser entity bean: users kept in the database, keyed by name.
 */
public interface EJBUserHome extends EJBHome
{
  public EJBUser create( String name, String password )
    throws CreateException, RemoteException;

  public EJBUser findByPrimaryKey( String name )
    throws FinderException, RemoteException;
}
