// Stands in for the monitoring library's correlation context
// (oracle.dms.instrument.CorrelationContext): the execution context id that TransTrace gives the
// thread serving a request.
package oracle.dms.instrument;

import oracle.core.ojdl.LogMessage;

public class CorrelationContext
{
  static final ThreadLocal CURRENT = new ThreadLocal();

  /** Returns the current thread's execution context id, or null outside a traced request. */
  public static LogMessage.InstanceId getExecContextId()
  {
    return (LogMessage.InstanceId)CURRENT.get();
  }
}
