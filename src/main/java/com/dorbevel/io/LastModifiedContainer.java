package com.dorbevel.io;

import java.io.IOException;

/**
 * A container of named entries that keeps a modification time for each, in milliseconds; 0 means
 * unknown.
 */
public interface LastModifiedContainer
{
  public long getLastModified( String name ) throws IOException;

  /**
   * Returns false when the container cannot record the time.
   */
  public boolean setLastModified( String name, long time ) throws IOException;
}
