/*
 * Runs an in-process Java compiler that is found by reflection through the class loader given to
 * the constructor. The public compile removes duplicate file names, returns an empty list when
 * none remain, confirms that a compiler class can be loaded, and then defers to the superclass
 * compile. getJavacCompiler maps the _compiler setting to a class, falls back to the classic
 * compiler, and rewrites _compiler to the kind it actually found. The protected compile then
 * branches on that rewritten value. The static class caches are filled lazily and shared by every
 * instance.
 */
package com.dorbevel.compiler;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Javac extends FileLinkedCompiler
{
  /**
   * Every compiler lookup in getJavacCompiler goes through this loader with initialization
   * enabled, so the compiler classes come from the loader's classpath rather than from this
   * class's own loader.
   */
  private ClassLoader loader;

  public Javac( ClassLoader loader )
  {
    this.loader = loader;
    super.init();
  }

  /**
   * Going through a HashSet drops repeats but loses the caller's order; for example [A.java,
   * B.java, A.java] becomes two names in unspecified order. An empty list returns the shared
   * immutable EMPTY_LIST before any lookup, so a missing compiler only fails when there is work to
   * do.
   */
  public Collection compile( List inputFilenames, Map properties ) throws InstantiationException,
                                                                          CompilationException
  {
    // First nuke duplicates

    inputFilenames = new ArrayList( new HashSet( inputFilenames ) );

    if ( inputFilenames.isEmpty() )
    {
      return Collections.EMPTY_LIST;
    }

    // Then check for Javac

    getJavacCompiler();

    // Proceed

    return super.compile( inputFilenames, properties );
  }

  /**
   * The size is 2 for the classpath pair, plus 2 for each non-null source, target and encoding,
   * plus 1 for the final -g or -O. With all three set this gives 9 slots; with none set it gives
   * 3: -classpath, the path, and -O.
   */
  protected String[] getCompilerArgs( String sourceDirectory, String targetDirectory, String encoding, String classpath )
  {
    int pos = 0;
    // initialize size of args array
    int size = 2;

    if ( sourceDirectory != null )
    {
      size += 2;
    }

    if ( targetDirectory != null )
    {
      size += 2;
    }
    
    if ( encoding != null )
    {
        size += 2;
    }

    size += 1;

    String args[] = new String[size];

    args[pos++] = "-classpath";
    // The current directory is always appended, so on Unix a classpath of "lib/a.jar" becomes
    // "lib/a.jar:.".
    args[pos++] = new StringBuffer().append( classpath ).append( File.pathSeparatorChar ).append( '.' ).toString();
    
    if ( encoding != null )
    {
        args[pos++] = "-encoding";
        args[pos++] = encoding;
    }
    if ( sourceDirectory != null )
    {
      args[pos++] = "-sourcepath";
      args[pos++] = sourceDirectory;
    }

    if ( targetDirectory != null )
    {
      args[pos++] = "-d";
      args[pos++] = targetDirectory;
    }

    // Exactly one of -g or -O is written here, which uses up the single slot reserved by the final
    // size += 1.
    if ( ApplicationServer.WRAPPER_DEBUG )
    {
      args[pos++] = "-g";
    }
    else
    {
      args[pos++] = "-O";
    }
    return args;
  }

  // Cached classes for the reflective compiler lookups
  static Class outputStreamClass;
  static Class stringClass;
  static Class stringArrayClass;

  /**
   * Looking the class up again may rewrite _compiler, and the branches then pick the call by that
   * value. Modern uses a no-arg instance and compile(String[]). Classic uses a constructor taking
   * (OutputStream, String) with the inherited outputStream, and compile(String[]). Ojc uses
   * main(String[]). The firstFileName parameter is not read here.
   */
  protected void compile( String[] compilerArgs, String firstFileName ) throws InstantiationException, CompilationException
  {
	  try
	  {
		  try
		  {
			Class javac = getJavacCompiler();

			if ( _compiler.equalsIgnoreCase( "modern" ) )
			{
				if( DEBUG ) { System.out.println("Using Modern Compiler..."); }
				if( DEBUG ) { System.out.println( "Args: " + Arrays.asList( compilerArgs ) ); }
				   
				// newInstance needs an accessible no-arg constructor; its InstantiationException
				// propagates as declared and its IllegalAccessException is rewrapped below.
				Object compiler = javac.newInstance();
				Method compile = javac.getMethod( "compile", new Class[]{ new String[]{}.getClass() } );
				int result = ((Integer)compile.invoke( compiler, new Object[]{ compilerArgs } )).intValue();
				System.gc();
			} 
			else if ( _compiler.equalsIgnoreCase( "classic" ) )
			{
				if( DEBUG ) { System.out.println( "Using Classic Compiler..." ); }
				if( DEBUG ) { System.out.println( "Args: " + Arrays.asList( compilerArgs ) ); }
				   
				// The constructor parameter types are resolved with classForName, so they come
				// from this class's loader rather than from loader. These are core types, so they
				// match the ones the compiler class sees.
				Constructor constructor = javac.getConstructor( new Class[] { 
					outputStreamClass == null
						? outputStreamClass = classForName("java.io.OutputStream")
						: outputStreamClass, 
					stringClass == null
						? stringClass = classForName("java.lang.String")
						: stringClass 
				} );
				Object javac_inst = constructor.newInstance( 
					new Object[]{ outputStream, "javac" } );
				Method compile = javac.getMethod( "compile",
					new Class[]{ stringArrayClass == null
							? stringArrayClass = classForName("[Ljava.lang.String;")
							: stringArrayClass } );
				Boolean result = (Boolean)compile.invoke( javac_inst,
					new Object[]{ compilerArgs } );
			} 
			else if ( _compiler.equalsIgnoreCase( "ojc" ) )
			{
				if( DEBUG ) { System.out.println( "Using OJC Compiler..." ); }
				if( DEBUG ) { System.out.println( "Args: " + Arrays.asList( compilerArgs ) ); }
				   
				Object compiler = javac.newInstance();
				Method compile = javac.getMethod( "main", new Class[]{ stringArrayClass == null
							? stringArrayClass = classForName("[Ljava.lang.String;")
							: stringArrayClass } );
				// If main is static, Method.invoke ignores the instance passed here.
				compile.invoke( compiler, new Object[]{ compilerArgs } );
			}
		} 
		catch ( IllegalAccessException e )
		{
			throw new InstantiationException( "Error calling javac, access error: " + e.getMessage() );
		}
		catch ( NoSuchMethodException e )
		{
			throw new InstantiationException( "Error calling javac, main method not found: " + e.getMessage() );
		}
		catch ( InvocationTargetException e )
		{
			// AccessControlException is a SecurityException, so it must be tested first to get the
			// policy message instead of being swallowed by the branch below.
			if ( e.getTargetException() instanceof AccessControlException )
			{
				throw new InstantiationException( "Error calling javac, tools.jar does not have sufficient security permissions, change your JRE/lib/security/java.policy settings: " + e.getTargetException() ); 
			}
			// Any other SecurityException thrown inside the compiler is dropped, and compile
			// returns normally.
			if ( e.getTargetException() instanceof SecurityException )
			{
				// Security exceptions raised by the compiler are ignored
			}
			else
			{
				throw new InstantiationException( "Error calling javac, internal error in the compiler: " + e.getTargetException() );
			}
		}
	}
	catch ( NoClassDefFoundError e )
	{
		// This covers a NoClassDefFoundError from classForName and one raised while the compiler
		// classes link.
		throw new CompilationException( "Javac not found (" + e.getMessage() + ")" );
	}
  }

	/**
	 * The lookups are tried in the order modern, ojc, classic. For example, "modern" with tools
	 * classes missing leaves javac null, so classic is tried, and on success _compiler becomes
	 * "classic". An unrecognized value such as "jikes" skips the first two lookups and lands on
	 * classic. A value such as "MODERN" is normalized to "modern". If every lookup fails, an
	 * InstantiationException is thrown.
	 */
	private Class getJavacCompiler() throws InstantiationException
    {
		Class javac = null;

		if( DEBUG ) { System.out.println( "Getting " + _compiler + " ..." ); }
   
		if ( _compiler.equalsIgnoreCase( "modern" ) )
		{
			try
			{
				javac = Class.forName( "com.sun.tools.javac.Main", true, loader );
	
				// Enforce the use of the detected compiler
				_compiler = "modern";
			}
			catch ( ClassNotFoundException cnfe )
			{
				if( DEBUG ) { System.out.println( "Lookup " + _compiler + " com.sun.tools.javac.Main error:" + cnfe ); }
				javac = null;
			}
		}
		
		// After a successful modern lookup _compiler is "modern" and javac is non-null, so both
		// the ojc and the classic blocks are skipped.
		if ( _compiler.equalsIgnoreCase( "ojc" ) )
		{
			try
			{
				javac = Class.forName( "oracle.ojc.frontend.Main", true, loader );
				
				// Enforce the use of the detected compiler
				_compiler = "ojc";
			}
			catch ( ClassNotFoundException cnfe )
			{
				if( DEBUG ) { System.out.println( "Lookup " + _compiler + " oracle.ojc.frontend.Main error:" + cnfe ); }
				javac = null;
			}
		}
		
		if ( _compiler.equalsIgnoreCase( "classic" ) || javac == null )
		{
			try
			{
				javac = Class.forName( "sun.tools.javac.Main", true, loader );
				
				// Enforce the use of the detected compiler
				_compiler = "classic";
			}
			catch ( ClassNotFoundException cnfe )
			{
				if( DEBUG ) { System.out.println( "Lookup " + _compiler + " sun.tools.javac.Main:" + cnfe ); }
				javac = null;
			}
		}
		
		if ( javac == null )
		{
			throw new InstantiationException ("Javac (classic, modern or ojc compiler)"
				+ " not installed, copy tools.jar or ojc.jar from your sun or oracle JDK"
				+ " dir's lib dir to the oc4j dir or add a"
				+ " <library path=\"the/path/to/<tools|ojc>.jar\" /> and restart" ); 
		}

		if( DEBUG ) { System.out.println( "Got " + _compiler + " ." ); }
       
		return javac;
    }
    
	public boolean needsSecurityManager()
	{
		return true;
	}
	
	public boolean usesClassLoader()
	{
		return false;
	}
	
	/**
	 * This only runs the lookup and discards the class, but it can still rewrite _compiler as a
	 * side effect.
	 */
	public void checkIfValid() throws InstantiationException
	{
		getJavacCompiler();
	}
   
	// Loads a class by name, rethrowing a missing class as NoClassDefFoundError
	static Class classForName(String className) {
		try {
			// The single-argument forName resolves through this class's own loader, not through
			// the loader field.
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
