// Stands in for the monitoring library's request trace interface
// (oracle.dms.instrument.TransTraceIntf).
package oracle.dms.instrument;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TransTraceIntf
{
  /** Names the server instance and port that execution context ids are made from. */
  void init( String instanceId, String port );

  /** Gives the current thread a new execution context id for this request. */
  void servletRequestStart( HttpServletRequest request, HttpServletResponse response );
}
