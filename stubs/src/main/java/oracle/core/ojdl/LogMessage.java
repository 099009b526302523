// Stands in for the logging library's message (oracle.core.ojdl.LogMessage): one log record made
// from a copy of the message properties (COMPONENT_ID, MSG_TYPE, MSG_LEVEL, MSG_TEXT).
package oracle.core.ojdl;

import java.util.Properties;

public class LogMessage
{
  /** An execution context id that ties the records of one request together. */
  public static class InstanceId
  {
    private final String id;

    public InstanceId( String id )
    {
      this.id = id;
    }

    public String toString()
    {
      return id;
    }
  }

  final Properties properties;
  long timestamp = System.currentTimeMillis();
  InstanceId execContextId;

  public LogMessage( Properties properties )
  {
    this.properties = (Properties)properties.clone();
  }

  public void setTimestamp( long timestamp )
  {
    this.timestamp = timestamp;
  }

  public void setExecContextId( InstanceId execContextId )
  {
    this.execContextId = execContextId;
  }
}
