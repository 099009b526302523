// Stands in for the security provider's response wrapper (oracle.security.jazn.oc4j.JAZNServletResponse):
// the response its security filter hands on, wrapping the server's own.
package oracle.security.jazn.oc4j;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JAZNServletResponse
  extends HttpServletResponseWrapper
{
  public JAZNServletResponse( HttpServletResponse response )
  {
    super( response );
  }
}
