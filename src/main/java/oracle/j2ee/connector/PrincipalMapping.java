package oracle.j2ee.connector;

import java.util.Map;
import java.util.Properties;

import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Maps the caller of a resource adapter to the identity the adapter signs on to its system with.
 * The connection manager creates one from the class its deployment settings name, then calls init
 * with the settings' properties, setManagedConnectionFactory and setAuthenticationMechanisms (type
 * of each mechanism of ra.xml to its credential interface), before mapping any subject.
 */
public interface PrincipalMapping
{
  public void init( Properties properties );

  public void setManagedConnectionFactory( ManagedConnectionFactory mcf );

  public void setAuthenticationMechanisms( Map authMechanisms );

  /**
   * The subject to sign on with for the caller's subject (which holds an InitiatingPrincipal for
   * each of the caller's users), or null when there is none.
   */
  public Subject mapping( Subject subject );
}
