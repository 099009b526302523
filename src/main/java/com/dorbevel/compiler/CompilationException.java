package com.dorbevel.compiler;

/**
 * A generated or on-demand source could not be compiled, generated or loaded.
 */
public class CompilationException extends Exception
{
  public CompilationException( String message )
  {
    super( message );
  }
}
