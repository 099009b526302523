package com.dorbevel.server.ejb;

/**
 * An EJB object that has a key of its own, under which the IIOP layer exports it.
 */
public interface EJBObjectKey
{
  public byte[] getEjbObjectKey();
}
