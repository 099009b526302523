/*
 * Declares a class holding one private RMIConnection and no methods.
 */
package com.dorbevel.server.rmi;

public class RemoteServerConnection
{
  private RMIConnection connection;
}
