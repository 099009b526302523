package com.dorbevel.compiler;

import com.dorbevel.util.SystemUtils;

/**
 * The Java compiler the server is set up to use, from the build.compiler system properties:
 * build.compiler (the compiler's name: modern or classic for the in-process compiler, javac, ojc
 * or jikes for an external one; default javac), build.compiler.dir (the directory the external
 * compiler is in), build.compiler.encoding, build.compiler.options, build.compiler.ext (the
 * extension directory for jikes) and build.debug. All but build.debug are read on each call.
 */
public class CompilerFactory
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean( "build.debug", false );

  private static final CompilerFactory instance = new CompilerFactory();

  public static CompilerFactory instance()
  {
    return instance;
  }

  /**
   * Whether a compiler has been chosen, that is build.compiler is set.
   */
  public boolean isConfigured()
  {
    return System.getProperty( "build.compiler" ) != null;
  }

  public String getName()
  {
    return System.getProperty( "build.compiler", "javac" );
  }

  /**
   * Whether the compiler is the JDK's javac run as a program.
   */
  public boolean isJavac()
  {
    return getName().equalsIgnoreCase( "javac" );
  }

  /**
   * The external compiler's program name, which is the compiler's name.
   */
  public String getCommand()
  {
    return getName();
  }

  public String getDir()
  {
    return System.getProperty( "build.compiler.dir" );
  }

  public String getEncoding()
  {
    return System.getProperty( "build.compiler.encoding" );
  }

  public String getOptions()
  {
    return System.getProperty( "build.compiler.options", FileLinkedCompiler.BUILD_COMPILER_OPTIONS_DEFAULT );
  }

  public String getExt()
  {
    return System.getProperty( "build.compiler.ext" );
  }

  public static boolean isDebug()
  {
    return DEBUG;
  }
}
