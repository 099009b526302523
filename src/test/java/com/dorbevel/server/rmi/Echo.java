package com.dorbevel.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the object the test server binds.
 */
public interface Echo
  extends Remote
{
  public String echo( String text )
    throws RemoteException;

  /**
   * Whether the call runs in a transaction at the server.
   */
  public boolean inTransaction()
    throws RemoteException;

  public void fail( String message )
    throws RemoteException, EchoException;
}
