/*
 * Callbacks that receive an RMIConnectionEvent on connect and on disconnect.
 */
package com.dorbevel.server.rmi;

public interface RMIConnectionEventListener
{
  public void connected  (RMIConnectionEvent anEvent);

  public void disconnected(RMIConnectionEvent anEvent);
}
