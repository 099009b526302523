package com.dorbevel.compiler;

/**
 * Told of the errors of an on-demand compile run on its thread.
 */
public interface DynamicCompilationHandler
{
  public void exceptionOccurred( DynamicCompilationException exception );
}
