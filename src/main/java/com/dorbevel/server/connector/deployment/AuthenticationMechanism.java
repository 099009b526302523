/*
 * Parses one authentication-mechanism element of a resource adapter's ra.xml into a mechanism
 * type, a credential interface and an inherited description, and writes it back as XML. The
 * constructor takes the values from the element's children, and writeXML emits the same subtags in
 * a fixed order.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An authentication mechanism a resource adapter supports (ra.xml):
 * &lt;authentication-mechanism&gt;&lt;description/&gt;&lt;authentication-mechanism-type&gt;BasicPassword&lt;/authentication-mechanism-type&gt;
 * &lt;credential-interface&gt;javax.resource.spi.security.PasswordCredential&lt;/credential-interface&gt;&lt;/authentication-mechanism&gt;
 */
public class AuthenticationMechanism extends AbstractDescribable
  implements XMLizable
{
  private String type;
  private String credentialInterface;

  public AuthenticationMechanism( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      // DOM names starting with "#" (such as #text and #comment) are not elements, so whitespace
      // and comments between tags are skipped; any other tag not listed here fails the parse
      // instead of being ignored.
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

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<authentication-mechanism>" );
    // Only the description is optional on output; the type and credential interface are written
    // unconditionally, whatever the element held.
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    out.println( indention + "\t<authentication-mechanism-type>" + XMLUtils.encode( type ) + "</authentication-mechanism-type>" );
    out.println( indention + "\t<credential-interface>" + XMLUtils.encode( credentialInterface ) + "</credential-interface>" );
    out.println( indention + "</authentication-mechanism>" );
  }
}
