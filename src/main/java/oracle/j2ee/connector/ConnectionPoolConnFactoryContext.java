/*
 * Bundles the connection factory, caller subject, login context and request info that a pool
 * passes to its factory when creating or matching connections. Each field is set once in the
 * constructor and never reassigned. The constructor performs no null checks, so any of the four
 * may be null.
 */
package oracle.j2ee.connector;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class ConnectionPoolConnFactoryContext
{
  private ConnectionRequestInfo m_cxRequestInfo;
  private Subject m_subject;
  private ManagedConnectionFactory m_mcf;
  private LoginContext m_loginContext;

  public ConnectionPoolConnFactoryContext(ManagedConnectionFactory mcf, Subject subject, LoginContext loginContext, ConnectionRequestInfo cxRequestInfo)
  {
    this.m_mcf = mcf;
    this.m_subject = subject;
    this.m_loginContext = loginContext;
    this.m_cxRequestInfo = cxRequestInfo;
  }

  public ManagedConnectionFactory getManagedConnectionFactory()
  {
    return this.m_mcf;
  }

  public Subject getSubject()
  {
    return this.m_subject;
  }

  public LoginContext getLoginContext()
  {
    return this.m_loginContext;
  }

  public ConnectionRequestInfo getConnectionRequestInfo()
  {
    return this.m_cxRequestInfo;
  }
}
