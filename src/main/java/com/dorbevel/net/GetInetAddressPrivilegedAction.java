package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Resolves a host name with the caller's privileges set aside. An unknown host gives null.
 */
public class GetInetAddressPrivilegedAction implements PrivilegedAction
{
  private final String host;

  public GetInetAddressPrivilegedAction( String host )
  {
    this.host = host;
  }

  public Object run()
  {
    try
    {
      return InetAddress.getByName( host );
    }
    catch ( UnknownHostException e )
    {
      return null;
    }
  }
}
