package com.dorbevel.compiler;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A Java compiler the server compiles generated and on-demand sources with.
 */
public interface LinkedCompiler
{
  /**
   * Writes out the Compilable sources, compiles them and returns the CompiledObject list.
   */
  public Collection compile( List sources, Map properties ) throws InstantiationException, CompilationException;

  /**
   * Compiles the named sources of sourceDirectory into targetDirectory.
   */
  public void compile( List sourceFiles, String sourceDirectory, String targetDirectory, Map properties )
    throws InstantiationException, CompilationException;

  public void setCallback( SpecialCompilation callback );

  /**
   * Where the compiler's messages go.
   */
  public void setOutputStream( OutputStream out );

  public void reset();

  public boolean needsSecurityManager();

  public boolean usesClassLoader();

  /**
   * Throws InstantiationException when the compiler cannot be found.
   */
  public void checkIfValid() throws InstantiationException;
}
