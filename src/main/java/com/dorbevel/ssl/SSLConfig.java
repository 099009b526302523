package com.dorbevel.ssl;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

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
  private URL documentURL;

  /**
   * The settings an administrator gives for a new secure site; clientAuth "true" asks clients
   * for certificates.
   */
  public SSLConfig( String provider, String factory, String keyStore, String keyStorePassword, String clientAuth )
  {
    this.provider = provider;
    this.factory = factory;
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
    needsClientAuth = "true".equalsIgnoreCase( clientAuth );
  }

  public SSLConfig( Node node, URL documentURL )
  {
    this.documentURL = documentURL;
    keyStore = XMLUtils.getNodeAttribute( node, "keystore" );
    keyStorePassword = XMLUtils.getNodeAttribute( node, "keystore-password" );
    provider = XMLUtils.getNodeAttribute( node, "provider" );
    factory = XMLUtils.getNodeAttribute( node, "factory" );
    needsClientAuth = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "needs-client-auth" ) );
  }

  /**
   * A server socket speaking TLS with the key of the keystore (JKS or PKCS12, with the keystore
   * password as the key's password), through the named security provider when one is given.
   */
  public ServerSocket createServerSocket( InetAddress address, int port, int backlog )
    throws IOException
  {
    try
    {
      File file = new File( keyStore );
      if ( !file.isAbsolute() && documentURL != null && "file".equals( documentURL.getProtocol() ) )
        file = new File( new File( documentURL.getFile() ).getParentFile(), keyStore );

      char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
      KeyStore store = KeyStore.getInstance( file.getName().toLowerCase().endsWith( ".p12" ) ? "PKCS12" : KeyStore.getDefaultType() );
      InputStream in = new FileInputStream( file );
      try
      {
        store.load( in, password );
      }
      finally
      {
        in.close();
      }

      KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      keys.init( store, password );
      SSLContext context = provider == null ? SSLContext.getInstance( "TLS" ) : SSLContext.getInstance( "TLS", provider );
      context.init( keys.getKeyManagers(), null, null );

      SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket( port, backlog, address );
      socket.setNeedClientAuth( needsClientAuth );
      return socket;
    }
    catch ( GeneralSecurityException e )
    {
      throw new IOException( "SSL setup with keystore " + keyStore + " failed: " + e.getMessage() );
    }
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
