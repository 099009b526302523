package com.dorbevel.net;

import java.net.InetAddress;

/**
 * Something that knows the network address a request came from.
 */
public interface AddressContainer
{
  public InetAddress getInetAddress();
}
