/*
 * Remote home through which a Tally is created, given the starting total.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TallyHome
  extends EJBHome
{
  Tally create( int start )
    throws CreateException, RemoteException;
}
