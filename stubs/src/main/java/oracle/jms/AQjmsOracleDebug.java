// Stands in for the database queue JMS provider's debug switches (oracle.jms.AQjmsOracleDebug).
package oracle.jms;

public class AQjmsOracleDebug
{
  public static boolean DEBUG = false;

  private static int traceLevel;

  public static void setTraceLevel( int level )
  {
    traceLevel = level;
  }
}
