package com.dorbevel.util;

/**
 * Something that holds a resource (such as a database connection) it can be asked to let go of.
 */
public interface ReleasableResource
{
  public void releaseResource();
}
