package com.dorbevel.server.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A home that keeps sessions: a session is found again by its id and the checksum handed out with
 * it (in a handle or a reference), so that an id alone is not enough to reach someone's session.
 */
public interface SessionContainer
  extends Remote
{
  /**
   * The session as the home's own view (remote or local) sees it.
   */
  public Object getSession( long id, long checksum )
    throws RemoteException;

  public EJBObject getRemoteSession( long id, long checksum )
    throws RemoteException;
}
