package oracle.oc4j.admin.jmx.shared;

/**
 * The tracing of the JMX code: on when the system property oc4j.jmx.debug is true; lines go to
 * standard error.
 */
public final class Debug
{
  private static final boolean DEBUG = Boolean.getBoolean( "oc4j.jmx.debug" );

  private Debug()
  {
  }

  public static boolean isDebug()
  {
    return DEBUG;
  }

  public static void log( String message )
  {
    System.err.println( "[JMX] " + message );
  }

  public static void log( Throwable throwable )
  {
    System.err.print( "[JMX] " );
    throwable.printStackTrace( System.err );
  }
}
