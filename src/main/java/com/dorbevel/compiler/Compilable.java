package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

/**
 * A Java source to compile: its full class name and its text.
 */
public interface Compilable
{
  /**
   * The fully qualified class name, which also gives the source's path.
   */
  public String getName();

  public ByteString getSource();

  /**
   * Frees the source text once it has been written out.
   */
  public void cleanSource();
}
