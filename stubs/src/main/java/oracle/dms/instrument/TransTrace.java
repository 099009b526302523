// Part of the stand-in for the monitoring library (oracle.dms.instrument): the request trace that
// DMSConsole.getTransTrace returns. Each traced request gets the id "<instance>:<port>:<n>".
package oracle.dms.instrument;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.core.ojdl.LogMessage;

public class TransTrace implements TransTraceIntf
{
  private String prefix = "";
  private long count;

  public synchronized void init( String instanceId, String port )
  {
    prefix = instanceId + ":" + port + ":";
  }

  public void servletRequestStart( HttpServletRequest request, HttpServletResponse response )
  {
    String id;
    synchronized( this )
    {
      id = prefix + ( ++count );
    }
    CorrelationContext.CURRENT.set( new LogMessage.InstanceId( id ) );
  }
}
