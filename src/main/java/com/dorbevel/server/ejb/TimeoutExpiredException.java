package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

/**
 * A call waited longer than the bean's call timeout for a free instance.
 */
public class TimeoutExpiredException
  extends OrionRemoteException
{
  public TimeoutExpiredException( String message )
  {
    super( message );
  }
}
