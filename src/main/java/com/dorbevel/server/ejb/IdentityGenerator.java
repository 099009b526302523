package com.dorbevel.server.ejb;

/**
 * Hands out the primary keys of entities whose key the container makes (automatic identity).
 */
public interface IdentityGenerator
{
  /**
   * A key no other entity of the bean has, and none will get.
   */
  public long getNext();
}
