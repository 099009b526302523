// Stands in for the logging library's exception (oracle.core.ojdl.BusStopLogWriterException).
package oracle.core.ojdl;

public class BusStopLogWriterException extends Exception
{
  public BusStopLogWriterException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
