package com.dorbevel.naming;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A local copy of a context held elsewhere; storeToParent writes the copy back.
 */
public interface RemoteContext extends Context
{
  public void storeToParent() throws NamingException;
}
