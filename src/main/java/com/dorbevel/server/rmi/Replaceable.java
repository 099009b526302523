package com.dorbevel.server.rmi;

/**
 * An object that is sent as another one (a container-managed collection as a plain copy).
 */
public interface Replaceable
{
  public Object getReplacement();
}
