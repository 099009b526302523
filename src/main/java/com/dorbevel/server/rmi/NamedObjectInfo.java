package com.dorbevel.server.rmi;

/**
 * An ObjectInfo for the object a lookup returned: it also carries the name it was looked up
 * under.
 */
public class NamedObjectInfo
  extends ObjectInfo
{
  public String contextName;
}
