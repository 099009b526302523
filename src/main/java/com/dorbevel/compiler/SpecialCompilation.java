package com.dorbevel.compiler;

/**
 * Callback run after compiling and before loading, to generate further classes.
 */
public interface SpecialCompilation
{
  /**
   * Returns whether any classes were generated.
   */
  public boolean generateAnySpecialClasses() throws CompilationException;
}
