package com.dorbevel.compiler;

/**
 * A source text that does not have the form the parser expects.
 */
public class SyntaxError extends CompilationException
{
  public SyntaxError( String message )
  {
    super( message );
  }
}
