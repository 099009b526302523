package com.dorbevel.server;

import com.dorbevel.util.Logger;
import com.dorbevel.util.ODLLogger;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Base of the configuration documents of the server and its services. The root tag may carry
 * host, port and taskmanager-interval (milliseconds); a <log> element with an <odl path=""
 * max-file-size="" max-directory-size=""/> makes the service log through an ODLLogger in that
 * folder (relative to the document). Without a host the service listens on all addresses; without
 * a port it takes getDefaultPort().
 */
public abstract class XMLServerConfig
  extends XMLConfig
  implements ServerConfig
{
  protected XMLApplicationServerConfig applicationServerConfig;
  protected XMLServerConfig parentUserManager;

  protected InetAddress address;
  protected int port;
  protected long taskManagerInterval;
  protected int serverConnectionTimeout;
  protected Logger logger;
  protected String displayName;

  public XMLServerConfig( XMLApplicationServerConfig parent )
  {
    this( parent, parent );
  }

  public XMLServerConfig( XMLApplicationServerConfig parent, XMLServerConfig parentUserManager )
  {
    super( parent );
    this.applicationServerConfig = parent;
    this.parentUserManager = parentUserManager;
  }

  protected int getDefaultPort()
  {
    return 0;
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "host" ) )
    {
      try
      {
        address = InetAddress.getByName( value );
      }
      catch ( UnknownHostException e )
      {
        throw new InstantiationException( "Unknown host '" + value + "' in " + getName() );
      }
    }
    else if ( name.equals( "port" ) )
      port = XMLUtils.parseInt( name, value );
    else if ( name.equals( "taskmanager-interval" ) )
      taskManagerInterval = XMLUtils.parseInt( name, value );
    else if ( name.equals( "server-connection-timeout" ) )
      serverConnectionTimeout = XMLUtils.parseInt( name, value );
    else if ( name.equals( "display-name" ) )
      displayName = value;
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    if ( node.getNodeName().equals( "log" ) )
      parseLogNode( node );
    else if ( node.getNodeName().equals( "display-name" ) )
      displayName = XMLUtils.getStringValue( node );
    else
      super.parseDeploymentMainNode( node );
  }

  private void parseLogNode( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( !child.getNodeName().equals( "odl" ) )
        continue;

      String path = XMLUtils.getNodeAttribute( child, "path" );
      if ( path == null )
        throw new InstantiationException( "<odl> tag is missing the path attribute in " + getName() );

      String fileSize = XMLUtils.getNodeAttribute( child, "max-file-size" );
      String directorySize = XMLUtils.getNodeAttribute( child, "max-directory-size" );
      ODLLogger odl = new ODLLogger( path, fileSize == null ? 1000 : XMLUtils.parseInt( "max-file-size", fileSize ), directorySize == null ? 10000 : XMLUtils.parseInt( "max-directory-size", directorySize ) );

      File directory = new File( path );
      if ( !directory.isAbsolute() && getURL() != null )
        directory = new File( new File( getURL().getFile() ).getParentFile(), path );
      odl.setCanonicalPath( directory.getAbsolutePath() );
      odl.init( new Properties() );

      logger = odl;
    }
  }

  protected void postInit()
    throws InstantiationException
  {
    if ( port <= 0 )
      port = getDefaultPort();
  }

  /**
   * Writes the elements this class reads (the log), for the subclasses' writeConfig.
   */
  protected void writeElements( PrintWriter out, String indention )
    throws IOException
  {
    if ( logger instanceof ODLLogger )
    {
      out.println( indention + "<log>" );
      ( (ODLLogger) logger ).writeXML( out, indention );
      out.println( indention + "</log>" );
    }
  }

  /**
   * The address to listen on; the wildcard address when the document names no host.
   */
  public InetAddress getAddress()
  {
    return address == null ? new InetSocketAddress( 0 ).getAddress() : address;
  }

  public void setAddress( InetAddress address )
  {
    this.address = address;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort( int port )
  {
    this.port = port;
  }

  public long getTaskManagerInterval()
  {
    return taskManagerInterval;
  }

  public int getServerConnectionTimeout()
  {
    return serverConnectionTimeout;
  }

  public Logger getLogger()
  {
    return logger;
  }

  /**
   * The display-name attribute of the root tag or the <display-name> element; null without one.
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * The document the configuration is read from and stored to.
   */
  public URL getDeploymentURL()
  {
    return getURL();
  }

  /**
   * Writes the configuration back to its document.
   */
  public void storeDeployment()
    throws IOException, InstantiationException
  {
    store();
  }
}
