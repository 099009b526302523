/*
 * Base for principal mappings. It keeps the managed connection factory and the
 * authentication-mechanism map handed to it, and derives two support flags from that map's keys.
 * Subclasses supply init and mapping, and can use getPrincipal to pick the caller's principal.
 */
package oracle.j2ee.connector;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public abstract class AbstractPrincipalMapping
  implements PrincipalMapping
{
  ManagedConnectionFactory m_mcf;
  Map m_authMech;
  boolean m_isBasicPasswordSupported;
  boolean m_isKerbv5Supported;

  public abstract void init(Properties properties);

  public void setManagedConnectionFactory(ManagedConnectionFactory mcf)
  {
    this.m_mcf = mcf;
  }

  public void setAuthenticationMechanisms(Map authMechanisms)
  {
    this.m_authMech = authMechanisms;
    // Both flags are cleared first, so a null map leaves them false. Only the presence of the keys
    // counts, not their mapped values.
    this.m_isBasicPasswordSupported = false;
    this.m_isKerbv5Supported = false;
    if (this.m_authMech != null)
    {
      this.m_isBasicPasswordSupported = this.m_authMech.containsKey("BasicPassword");
      this.m_isKerbv5Supported = this.m_authMech.containsKey("Kerbv5");
    }
  }

  public abstract Subject mapping(Subject subject);

  public ManagedConnectionFactory getManagedConnectionFactory()
  {
    return this.m_mcf;
  }

  public Map getAuthenticationMechanisms()
  {
    return this.m_authMech;
  }

  public boolean isBasicPasswordSupported() {
    return this.m_isBasicPasswordSupported;
  }

  public boolean isKerbv5Supported() {
    return this.m_isKerbv5Supported;
  }

  public Principal getPrincipal(Subject subject)
  {
    // Returns null for a null subject, a null principal set or an empty set. With several
    // principals, the set's iteration order decides which one is returned.
    if (subject == null)
      return null;
    Set principals = subject.getPrincipals();
    if (principals != null)
    {
      Iterator iterator = principals.iterator();
      if (iterator.hasNext())
      {
        return (Principal)iterator.next();
      }
    }
    return null;
  }
}
