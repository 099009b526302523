/*
 * Caches a DorbevelRemote and a list of RemoteObjectHolder entries.
 */
package com.dorbevel.server.rmi;

import java.util.ArrayList;
import java.util.List;

public class RemoteObjectHolderList
{
  private DorbevelRemote remote;
  
  private List holders;
  
  public RemoteObjectHolderList()
  {
    this.holders = new ArrayList();
  }
  
  /**
   * Returns the cached remote while its handler is active; an inactive one is dropped, and the
   * result is then null whether or not holders exist.
   */
  public synchronized Object getActiveBinding(String name, RMIServer server)
  {
    if (remote != null)
    {
      if (remote.getInvocationHandler().isActive())
      {
        return remote;
      }
      remote = null;
    }
    
    if (holders.isEmpty())
    {
      return null;
    }
    else 
    {
      return null;
    }
  }
}
