package com.dorbevel.ssl;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * The SSL settings of a secure listener, from an &lt;ssl-config keystore="" keystore-password=""
 * provider="" factory="" needs-client-auth=""/&gt; element. The keystore path is kept as written;
 * it is relative to the document at the given URL.
 */
public class SSLConfig
  implements XMLizable
{
  private String keyStore;
  private String keyStorePassword;
  private String provider;
  private String factory;
  private boolean needsClientAuth;

  public SSLConfig( Node node, URL documentURL )
  {
    keyStore = XMLUtils.getNodeAttribute( node, "keystore" );
    keyStorePassword = XMLUtils.getNodeAttribute( node, "keystore-password" );
    provider = XMLUtils.getNodeAttribute( node, "provider" );
    factory = XMLUtils.getNodeAttribute( node, "factory" );
    needsClientAuth = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "needs-client-auth" ) );
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.print( indention + "<ssl-config" );
    writeAttribute( out, "keystore", keyStore );
    writeAttribute( out, "keystore-password", keyStorePassword );
    writeAttribute( out, "provider", provider );
    writeAttribute( out, "factory", factory );
    if ( needsClientAuth )
      out.print( " needs-client-auth=\"true\"" );
    out.println( " />" );
  }

  private static void writeAttribute( PrintWriter out, String name, String value )
  {
    if ( value != null )
      out.print( " " + name + "=\"" + XMLUtils.encode( value ) + "\"" );
  }
}
