/*
 * Stands in for the SQLJ translator's command line (sqlj.tools.Sqlj) as DBJarGenerator drives it:
 * statusMain compiles the given .java files with the JDK's compiler, -d=DIR giving the output
 * directory and each -C-OPTION[=VALUE] handed to the compiler as -OPTION [VALUE]; -status prints
 * what is being done; annotation processors on the classpath are not run. Translating .sqlj files
 * is not part of this stand-in: they are reported and make the status 1.
 */
package sqlj.tools;

import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

public class Sqlj
{
  private static boolean status;
  private static List compilerArgs;
  private static List javaFiles;
  private static List sqljFiles;

  static
  {
    resetStaticVariables();
  }

  /**
   * forgets the options and files of an earlier run.
   */
  public static void resetStaticVariables()
  {
    status = false;
    compilerArgs = new ArrayList();
    javaFiles = new ArrayList();
    sqljFiles = new ArrayList();
  }

  /**
   * runs with the given command line and returns 0 when all went well, else 1.
   */
  public static int statusMain( String[] args )
  {
    for( int i = 0; i < args.length; i++ )
    {
      String arg = args[i];
      if( arg.equals( "-status" ) )
        status = true;
      else if( arg.startsWith( "-d=" ) )
      {
        compilerArgs.add( "-d" );
        compilerArgs.add( arg.substring( 3 ) );
      }
      else if( arg.startsWith( "-C-" ) )
      {
        int eq = arg.indexOf( '=' );
        compilerArgs.add( arg.substring( 2, eq < 0 ? arg.length() : eq ) );
        if( eq >= 0 )
          compilerArgs.add( arg.substring( eq + 1 ) );
      }
      else if( arg.endsWith( ".sqlj" ) )
        sqljFiles.add( arg );
      else
        javaFiles.add( arg );
    }
    int result = 0;
    for( int i = 0; i < sqljFiles.size(); i++ )
    {
      System.err.println( "Sqlj: not translated (no SQLJ translator here): " + sqljFiles.get( i ) );
      result = 1;
    }
    if( javaFiles.isEmpty() )
      return result;
    if( status )
      System.out.println( "[Compiling " + javaFiles.size() + " Java files]" );
    List command = new ArrayList( compilerArgs );
    command.add( "-proc:none" );
    command.addAll( javaFiles );
    if( ToolProvider.getSystemJavaCompiler().run( null, null, null,
                                                   (String[])command.toArray( new String[0] ) ) != 0 )
      result = 1;
    return result;
  }
}
