package com.dorbevel.server.connector.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * An authentication mechanism a resource adapter supports (ra.xml):
 * &lt;authentication-mechanism&gt;&lt;description/&gt;&lt;authentication-mechanism-type&gt;BasicPassword&lt;/authentication-mechanism-type&gt;
 * &lt;credential-interface&gt;javax.resource.spi.security.PasswordCredential&lt;/credential-interface&gt;&lt;/authentication-mechanism&gt;
 */
public class AuthenticationMechanism extends AbstractDescribable
{
  private String type;
  private String credentialInterface;

  public AuthenticationMechanism( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "authentication-mechanism-type" ) )
        type = XMLUtils.getStringValue( child );
      else if ( tag.equals( "credential-interface" ) )
        credentialInterface = XMLUtils.getStringValue( child );
      else
        throw new InstantiationException( "Unknown authentication-mechanism subtag: " + tag );
    }
  }

  /**
   * BasicPassword, Kerbv5 or another name the adapter gives.
   */
  public String getAuthenticationMechanismType()
  {
    return type;
  }

  public String getCredentialInterface()
  {
    return credentialInterface;
  }
}
