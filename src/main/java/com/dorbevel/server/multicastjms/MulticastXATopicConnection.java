package com.dorbevel.server.multicastjms;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.XATopicConnection;

/**
 * A multicast topic connection that hands out XA sessions.
 */
public class MulticastXATopicConnection
  extends MulticastTopicConnection
  implements XATopicConnection
{
  public
  MulticastXATopicConnection(InetAddress group, int port, long vmid)
    throws IOException
  {
    super(group, port, vmid);
  }
}
