// Stands in for the logging library's exception (oracle.core.ojdl.LogManagerInitException).
package oracle.core.ojdl;

public class LogManagerInitException extends Exception
{
  public LogManagerInitException( String message )
  {
    super( message );
  }
}
