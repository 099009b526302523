package com.dorbevel.util;

import java.io.IOException;

/**
 * Tells the length in bytes of a named entry.
 */
public interface LengthContainer
{
  public long getLength( String name ) throws IOException;
}
