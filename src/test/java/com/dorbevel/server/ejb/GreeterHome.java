/*
 * Remote home through which a client creates a Greeter session bean.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GreeterHome
  extends EJBHome
{
  Greeter create()
    throws CreateException, RemoteException;
}
