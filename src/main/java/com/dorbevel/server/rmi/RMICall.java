package com.dorbevel.server.rmi;

/**
 * A request sent on an RMIConnection that waits for its answer; the thread that made it waits on
 * this object until responded is set, by the connection's reader with the result or exception, or
 * by the tunnel or a disconnect with the error that ended it.
 */
public class RMICall
{
  public Throwable exception;
  public boolean   responded;

  /**
   * The type the result is read as, and the result.
   */
  Class  returnType = Object.class;
  Object result;

  /**
   * Whether the exception came from the other end, as the outcome of the request; otherwise it is
   * an error of the transport.
   */
  boolean remoteException;

  public RMICall()
  {
  }
}
