package com.dorbevel.server;

import java.rmi.RemoteException;

/**
 * A call that waited for a bean another transaction holds, where the wait would never end.
 */
public class DeadlockException
  extends RemoteException
{
  public DeadlockException( String message )
  {
    super( message );
  }
}
