package com.dorbevel.server.rmi;

import java.rmi.Remote;

/**
 * Implemented by every stand-in for an object of another JVM that an RMIConnection makes: its
 * handler tells the connection and the id of the object.
 */
public interface DorbevelRemote
  extends Remote
{
  public RemoteInvocationHandler getInvocationHandler();
}
