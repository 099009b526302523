// Stands in for the logging library's manager (oracle.core.ojdl.LogManager). Records are written
// through the JDK's logging (see BusStopLogWriter), which needs no set-up here.
package oracle.core.ojdl;

import java.util.Properties;

public class LogManager
{
  private static final LogManager INSTANCE = new LogManager();

  public static LogManager getLogManager()
  {
    return INSTANCE;
  }

  /** Nothing to set up: the JDK's logging reads none of these properties. */
  public void init( Properties properties ) throws LogManagerInitException
  {
  }
}
