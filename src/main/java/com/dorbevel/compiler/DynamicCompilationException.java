package com.dorbevel.compiler;

/**
 * An on-demand compile of a class failed; the message holds the compiler's output.
 */
public class DynamicCompilationException extends Exception
{
  private String className;

  public DynamicCompilationException( String message, String className )
  {
    super( message );
    this.className = className;
  }

  public String getClassName()
  {
    return className;
  }
}
