// Stands in for the monitoring library's reader (oracle.dms.spy.Spy): reads the metrics that
// oracle.dms.instrument keeps in memory. The "/JVM" nouns are sampled from the running JVM on each
// read: upTime (ms, Long), totalMemory and freeMemory (KB, Integer), activeThreads (Integer).
package oracle.dms.spy;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class Spy
{
  /** Returns the metric at path, e.g. "/JMS/Store.1/port.value", or null if there is none. */
  public static Object getMetricValue( String path )
  {
    if( path.startsWith( "/JVM/" ) )
      sampleJVM();
    return Noun.getMetricValue( path );
  }

  /** Writes every noun and its metrics. The callers always pass false; flag selects nothing here. */
  public static void dump( PrintWriter out, boolean flag )
  {
    sampleJVM();
    Noun.dump( out );
  }

  private static void sampleJVM()
  {
    Runtime runtime = Runtime.getRuntime();
    State.create( "/JVM/upTime", "ms", "", null ).update( Long.valueOf( ManagementFactory.getRuntimeMXBean().getUptime() ) );
    State.create( "/JVM/totalMemory", "KB", "", null ).update( Integer.valueOf( (int)( runtime.totalMemory() / 1024 ) ) );
    State.create( "/JVM/freeMemory", "KB", "", null ).update( Integer.valueOf( (int)( runtime.freeMemory() / 1024 ) ) );
    State.create( "/JVM/activeThreads", "", "", null ).update( Integer.valueOf( Thread.activeCount() ) );
  }
}
