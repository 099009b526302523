/*
 * Maps a caller's subject to resource credentials using entries loaded from the configuration
 * named by the xmlconfig property. mapping takes the name of the subject's first principal and
 * looks up an entry for it. On a match it adds a PasswordCredential, with the entry's user and
 * password and tied to the managed connection factory, to the subject's private credentials. It
 * returns null when BasicPassword is not among the mechanisms, or when no entry is found.
 */
package oracle.j2ee.connector;

import com.dorbevel.server.connector.deployment.PrincipalMappingEntries;

import java.security.Principal;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class PrincipalMappingImpl extends AbstractPrincipalMapping
{
  PrincipalMappingEntries m_mapping;

  public void init(Properties properties)
  {
    if (properties != null)
    {
      String config = properties.getProperty("xmlconfig");

      try
      {
        // If loading fails, or properties are null, m_mapping stays null and every mapping call
        // returns null.
        this.m_mapping = new PrincipalMappingEntries(config);
      }
      catch (InstantiationException e)
      {
        Logger.getLogger(PrincipalMappingImpl.class.getName()).log(Level.SEVERE,
            "Unable to load principal mapping configuration", e);
      }
    }
  }

  public Subject mapping(Subject initiatingSubject)
  {
    String user = null;
    String resUser = null;
    String resPassword = null;
    PrincipalMappingEntries.Entry entry = null;

    if (!isBasicPasswordSupported()) {
      return null;
    }
    Principal principal = getPrincipal(initiatingSubject);
    // A subject without principals leaves user null, and the lookup is still made with that null
    // name.
    if (principal != null) user = principal.getName();

    if (this.m_mapping != null) {
      entry = this.m_mapping.getResourceEntry(user);
    }
    if (entry == null) {
      return null;
    }
    resUser = entry.getUser();
    resPassword = entry.getPassword();
    // A null password from the entry becomes an empty char array, so the credential is always
    // built.
    char[] passwordChars = null;
    if (resPassword != null)
    {
      passwordChars = resPassword.toCharArray();
    }
    else {
      passwordChars = new char[0];
    }
    PasswordCredential credential = new PasswordCredential(resUser, passwordChars);

    credential.setManagedConnectionFactory(this.m_mcf);

    // The caller's subject is changed in place and returned, rather than a new Subject being
    // built.
    initiatingSubject.getPrivateCredentials().add(credential);

    return initiatingSubject;
  }
}
