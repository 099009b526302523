package com.dorbevel.server.jms.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A <connection-factory> or <xa-connection-factory> of jms.xml: the JNDI location it is bound
 * at (required), the host and port of the JMS server its connections reach (the server's own when
 * absent), the user and password they log in as and the client ID they get. The administration
 * gives the same values as a map, where the key "xa" asks for an XA factory.
 */
public class ConnectionFactoryConfig
  implements XMLizable
{
  public ConnectionFactoryConfig( Node node, boolean isXA )
    throws InstantiationException
  {
    this( XMLUtils.getNodeAttribute( node, LOCATION ), XMLUtils.getNodeAttribute( node, HOST ), XMLUtils.getNodeAttribute( node, PORT ), XMLUtils.getNodeAttribute( node, USERNAME ), XMLUtils.getNodeAttribute( node, PASSWORD ), XMLUtils.getNodeAttribute( node, CLIENT_ID ), isXA );
  }

  public ConnectionFactoryConfig( Map info )
    throws InstantiationException
  {
    this( (String) info.get( LOCATION ), (String) info.get( HOST ), (String) info.get( PORT ), (String) info.get( USERNAME ), (String) info.get( PASSWORD ), (String) info.get( CLIENT_ID ), info.containsKey( "xa" ) );
  }

  private ConnectionFactoryConfig( String location, String host, String port, String username, String password, String clientID, boolean isXA )
    throws InstantiationException
  {
    if ( location == null || location.length() == 0 )
      throw new InstantiationException( "A JMS connection factory needs a location" );
    this.location = location;
    this.host = host;
    this.username = username;
    this.password = password;
    this.clientID = clientID;
    this.isXA = isXA;
    this.port = port == null || port.length() == 0 ? 0 : XMLUtils.parseInt( PORT, port );
  }

  /**
   * The element name without the "xa-" prefix.
   */
  protected String getElementName()
  {
    return "connection-factory";
  }

  public String toString()
  {
    return ( isXA ? "xa-" : "" ) + getElementName() + "[" + location + "]";
  }

  public String getLocation()
  {
    return location;
  }

  public String getHost()
  {
    return host;
  }

  /**
   * 0 for the server's port.
   */
  public int getPort()
  {
    return port;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public String getClientID()
  {
    return clientID;
  }

  public boolean isXA()
  {
    return isXA;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<" + ( isXA ? "xa-" : "" ) + getElementName() );
    attribute( out, indention, LOCATION, location );
    attribute( out, indention, HOST, host );
    attribute( out, indention, PORT, port == 0 ? null : "" + port );
    attribute( out, indention, USERNAME, username );
    attribute( out, indention, PASSWORD, password );
    attribute( out, indention, CLIENT_ID, clientID );
    out.println( indention + "/>" );
  }

  private static void attribute( PrintWriter out, String indention, String name, String value )
  {
    if ( value != null )
      out.println( indention + "    " + name + "=\"" + XMLUtils.encode( value ) + "\"" );
  }

  private final String location;
  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final String clientID;
  private final boolean isXA;

  private static final String LOCATION = "location";
  private static final String HOST = "host";
  private static final String PORT = "port";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  private static final String CLIENT_ID = "clientID";
}
