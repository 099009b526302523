/*
 * Immutable pair of an RMIConnection and a message string, the argument type of
 * RMIConnectionEventListener's connected and disconnected callbacks.
 */
package com.dorbevel.server.rmi;

public class RMIConnectionEvent
{
  private RMIConnection connection;
  private String message;
  
  public  RMIConnectionEvent(RMIConnection connection, String message)
  {
    this.connection = connection;
    this.message = message;
  }

  public RMIConnection  getConnection()
  {
    return this.connection;
  }

  public String         getMessage()
  {
    return this.message;
  }
}
