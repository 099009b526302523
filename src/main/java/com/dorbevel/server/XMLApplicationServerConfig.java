package com.dorbevel.server;

import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.server.http.HttpApplicationConfigContext;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * server.xml: the document <application-server> with the attributes application-directory,
 * deployment-directory and connector-directory (relative to server.xml) and auto-start-applications
 * (whether deployed applications start at once, true by default), and the elements
 * <global-application name="" path=""/> (the default application, which every other one inherits
 * from), <application name="" path="" parent="" auto-start=""/>,
 * <metric-collector class=""><property name="" value=""/></metric-collector>, <log>,
 * <rmi-config path=""/> (the RMI server's rmi.xml, relative to server.xml; read on first use),
 * <jms-config path=""/> (the JMS server's jms.xml, relative to server.xml; read on first use) and
 * <principals path=""/> (the principals file of the server's users and groups),
 * <web-site path=""/> (a *-web-site.xml the web server runs, relative to server.xml; each read on
 * first use) and <global-web-app-config path=""/> (the web application every web application
 * inherits from, relative to the default application's folder).
 * The AJP listeners of the web server take <ajp-max-connections> (handlers running at once; 0, the
 * default: no limit), <ajp-connection-limit-wait-timeout> (seconds a new connection waits for a
 * handler at the limit before it is refused; 0: none), <ajp-close-lru-connection> (true: at the
 * limit an idle connection is closed for the new one instead) and <ajp-socket-backlog> (the
 * connections waiting to be accepted, 50 by default).
 */
public class XMLApplicationServerConfig
  extends XMLServerConfig
  implements ApplicationServerConfig
{
  private String applicationDirectory;
  private String connectorDirectory;
  private String deploymentDirectory;
  private boolean autoStartApplications;
  private ApplicationConfig defaultApplicationConfig;
  private String globalApplicationName;
  private String globalApplicationPath;
  private List applications;
  private String metricCollectorClassName;
  private Map metricCollectorParams;
  private String rmiConfigPath;
  private XMLRMIServerConfig rmiConfig;
  private String jmsConfigPath;
  private XMLJMSServerConfig jmsConfig;
  private UserManagerInfo userManagerInfo;
  private Map webSites;
  private String globalWebAppConfigPath;
  private int ajpMaxConnections;
  private int ajpConnectionLimitWaitTimeout;
  private boolean ajpCloseLRUConnection;
  private int ajpSocketBacklog;
  private HttpApplicationConfigContext defaultHttpApplicationConfig;

  public XMLApplicationServerConfig( URL url )
    throws InstantiationException, IOException
  {
    super( null, null );
    init( url );
  }

  protected void reset()
  {
    applicationDirectory = "../applications";
    connectorDirectory = "../connectors";
    deploymentDirectory = "../application-deployments";
    autoStartApplications = true;
    globalApplicationName = "default";
    globalApplicationPath = null;
    applications = new ArrayList();
    metricCollectorClassName = null;
    metricCollectorParams = new HashMap();
    rmiConfigPath = null;
    rmiConfig = null;
    jmsConfigPath = null;
    jmsConfig = null;
    userManagerInfo = null;
    webSites = new LinkedHashMap();
    globalWebAppConfigPath = null;
    ajpMaxConnections = 0;
    ajpConnectionLimitWaitTimeout = 0;
    ajpCloseLRUConnection = false;
    ajpSocketBacklog = 50;
  }

  public void verifyDocumentType( String name )
    throws InstantiationException
  {
    if ( !name.equals( "application-server" ) )
      throw new InstantiationException( "application-server document type expected" );
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "application-directory" ) )
      applicationDirectory = value;
    else if ( name.equals( "connector-directory" ) )
      connectorDirectory = value;
    else if ( name.equals( "deployment-directory" ) )
      deploymentDirectory = value;
    else if ( name.equals( "auto-start-applications" ) )
      autoStartApplications = !"false".equals( value );
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    String name = node.getNodeName();

    if ( name.equals( "global-application" ) )
    {
      if ( XMLUtils.getNodeAttribute( node, "name" ) != null )
        globalApplicationName = XMLUtils.getNodeAttribute( node, "name" );
      globalApplicationPath = XMLUtils.getNodeAttribute( node, "path" );
    }
    else if ( name.equals( "application" ) )
    {
      String applicationName = XMLUtils.getNodeAttribute( node, "name" );
      String path = XMLUtils.getNodeAttribute( node, "path" );

      if ( applicationName == null || path == null )
        throw new InstantiationException( "<application> tag needs the name and path attributes in " + getName() );

      ApplicationConfigReference reference = new ApplicationConfigReference( getURL( path ), applicationName, path, !"false".equals( XMLUtils.getNodeAttribute( node, "auto-start" ) ), null, XMLUtils.getNodeAttribute( node, "parent" ) );
      if ( XMLUtils.getNodeAttribute( node, "deployment-directory" ) != null )
      {
        try
        {
          reference.setDeploymentDirectory( getURL(), XMLUtils.getNodeAttribute( node, "deployment-directory" ) );
        }
        catch ( IOException e )
        {
          throw new InstantiationException( "Invalid deployment-directory of application " + applicationName + " in " + getName() );
        }
      }
      applications.add( reference );
    }
    else if ( name.equals( "metric-collector" ) )
    {
      metricCollectorClassName = XMLUtils.getNodeAttribute( node, "class" );

      for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        if ( child.getNodeName().equals( "property" ) )
          metricCollectorParams.put( XMLUtils.getNodeAttribute( child, "name" ), XMLUtils.getNodeAttribute( child, "value" ) );
    }
    else if ( name.equals( "jms-config" ) )
    {
      jmsConfigPath = XMLUtils.getNodeAttribute( node, "path" );
      if ( jmsConfigPath == null )
        throw new InstantiationException( "<jms-config> tag needs the path attribute in " + getName() );
    }
    else if ( name.equals( "rmi-config" ) )
    {
      rmiConfigPath = XMLUtils.getNodeAttribute( node, "path" );
      if ( rmiConfigPath == null )
        throw new InstantiationException( "<rmi-config> tag needs the path attribute in " + getName() );
    }
    else if ( name.equals( "web-site" ) )
    {
      String path = XMLUtils.getNodeAttribute( node, "path" );
      if ( path == null )
        throw new InstantiationException( "<web-site> tag needs the path attribute in " + getName() );
      webSites.put( path, null );
    }
    else if ( name.equals( "global-web-app-config" ) )
      globalWebAppConfigPath = XMLUtils.getNodeAttribute( node, "path" );
    else if ( name.equals( "ajp-max-connections" ) )
      ajpMaxConnections = XMLUtils.parseInt( name, XMLUtils.getStringValue( node ) );
    else if ( name.equals( "ajp-connection-limit-wait-timeout" ) )
      ajpConnectionLimitWaitTimeout = XMLUtils.parseInt( name, XMLUtils.getStringValue( node ) );
    else if ( name.equals( "ajp-close-lru-connection" ) )
      ajpCloseLRUConnection = "true".equals( XMLUtils.getStringValue( node ) );
    else if ( name.equals( "ajp-socket-backlog" ) )
      ajpSocketBacklog = XMLUtils.parseInt( name, XMLUtils.getStringValue( node ) );
    else if ( name.equals( "principals" ) )
    {
      String path = XMLUtils.getNodeAttribute( node, "path" );
      if ( path == null )
        throw new InstantiationException( "<principals> tag needs the path attribute in " + getName() );

      userManagerInfo = new UserManagerInfo();
      userManagerInfo.setPrincipals();
      userManagerInfo.setProperty( "path", path );
    }
    else
      super.parseDeploymentMainNode( node );
  }

  /**
   * A path of this document resolved against its folder.
   */
  URL getURL( String path )
    throws InstantiationException
  {
    try
    {
      return ConfigUtils.getURL( getURL(), path );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Invalid path '" + path + "' in " + getName() );
    }
  }

  /**
   * The default application's configuration file, or null when server.xml names none.
   */
  public URL getGlobalApplicationURL()
    throws InstantiationException
  {
    return globalApplicationPath == null ? null : getURL( globalApplicationPath );
  }

  /**
   * The folder of the applications' deployment files (each in a folder of its name), as
   * server.xml gives it, relative to server.xml.
   */
  public String getDeploymentDirectory()
  {
    return deploymentDirectory;
  }

  /**
   * The folder deployed archives are copied to; made when missing.
   */
  public String getApplicationDirectory()
    throws InstantiationException
  {
    return makeDirectory( applicationDirectory );
  }

  /**
   * The folder at the path, relative to server.xml, made when missing.
   */
  private String makeDirectory( String path )
    throws InstantiationException
  {
    String file = getURL( path ).getFile();
    new File( file ).mkdirs();
    return file;
  }

  public String getApplicationDirectoryString()
  {
    return applicationDirectory;
  }

  public boolean getAutoStartApplications()
  {
    return autoStartApplications;
  }

  /**
   * The default application's configuration, once the server has started it.
   */
  public ApplicationConfig getDefaultApplicationConfig()
  {
    return defaultApplicationConfig;
  }

  public void setDefaultApplicationConfig( ApplicationConfig config )
  {
    defaultApplicationConfig = config;
  }

  public synchronized void addApplicationConfigReference( ApplicationConfigReference reference )
  {
    removeApplicationConfigReference( reference.getName() );
    applications.add( reference );
  }

  public synchronized void removeApplicationConfigReference( String name )
  {
    for ( Iterator i = applications.iterator(); i.hasNext(); )
      if ( ( (ApplicationConfigReference) i.next() ).getName().equals( name ) )
        i.remove();
  }

  /**
   * The folder the resource adapters deployed into the server are kept in, each in a folder of its
   * name; made when missing.
   */
  public String getConnectorDirectory()
    throws InstantiationException
  {
    return makeDirectory( connectorDirectory );
  }

  public String getGlobalApplicationName()
  {
    return globalApplicationName;
  }

  /**
   * The entries of the applications the server deploys, in document order.
   */
  public List getApplications()
  {
    return applications;
  }

  /**
   * The server's user manager setting, or null when server.xml names none.
   */
  public UserManagerInfo getUserManagerInfo()
  {
    return userManagerInfo;
  }

  public synchronized RMIServerConfig getRMIServerConfig()
    throws InstantiationException
  {
    if ( rmiConfig == null && rmiConfigPath != null )
    {
      XMLRMIServerConfig config = new XMLRMIServerConfig( this );
      try
      {
        config.init( getURL( rmiConfigPath ) );
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error reading " + rmiConfigPath + " of " + getName() + ": " + e.getMessage() );
      }
      rmiConfig = config;
    }

    return rmiConfig;
  }

  /**
   * The JMS server's configuration, or null when server.xml names none.
   */
  public synchronized XMLJMSServerConfig getJMSServerConfig()
    throws InstantiationException
  {
    if ( jmsConfig == null && jmsConfigPath != null )
    {
      XMLJMSServerConfig config = new XMLJMSServerConfig( this );
      try
      {
        config.init( getURL( jmsConfigPath ) );
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error reading " + jmsConfigPath + " of " + getName() + ": " + e.getMessage() );
      }
      jmsConfig = config;
    }

    return jmsConfig;
  }

  /**
   * The configurations of the web sites, in document order.
   */
  public synchronized List getWebSiteConfigs()
    throws InstantiationException
  {
    List result = new ArrayList();
    for ( Iterator i = webSites.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      if ( entry.getValue() == null )
      {
        try
        {
          entry.setValue( new XMLHttpSiteConfig( getURL( (String) entry.getKey() ), this ) );
        }
        catch ( IOException e )
        {
          throw new InstantiationException( "Error reading web-site " + entry.getKey() + " of " + getName() + ": " + e.getMessage() );
        }
      }
      result.add( entry.getValue() );
    }
    return result;
  }

  /**
   * Adds a web site with its configuration; path is where the site's document is, relative to
   * this one.
   */
  public synchronized void addHttpSite( String path, XMLHttpSiteConfig config )
  {
    webSites.put( path, config );
  }

  public String getGlobalWebAppConfigPath()
  {
    return globalWebAppConfigPath;
  }

  /**
   * Where the configuration of the global web application comes from; the web server sets it
   * when it starts.
   */
  public HttpApplicationConfigContext getDefaultHttpApplicationConfig()
  {
    return defaultHttpApplicationConfig;
  }

  public void setDefaultHttpApplicationConfig( HttpApplicationConfigContext config )
  {
    defaultHttpApplicationConfig = config;
  }

  public int getAjpMaxConnections()
  {
    return ajpMaxConnections;
  }

  public int getAjpConnectionLimitWaitTimeout()
  {
    return ajpConnectionLimitWaitTimeout;
  }

  public boolean getAjpCloseLRUConnection()
  {
    return ajpCloseLRUConnection;
  }

  public int getAjpSocketBacklog()
  {
    return ajpSocketBacklog;
  }

  public long getNodeID()
  {
    return OC4JServer.getNodeId();
  }

  public String getMetricCollectorClassName()
  {
    return metricCollectorClassName;
  }

  public Map getMetricCollectorParams()
  {
    return metricCollectorParams;
  }

  protected void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<application-server application-directory=\"" + XMLUtils.encode( applicationDirectory ) + "\" deployment-directory=\"" + XMLUtils.encode( deploymentDirectory ) + "\" connector-directory=\"" + XMLUtils.encode( connectorDirectory ) + "\"" + ( autoStartApplications ? "" : " auto-start-applications=\"false\"" ) + ">" );

    if ( metricCollectorClassName != null )
    {
      out.println( "\t<metric-collector class=\"" + XMLUtils.encode( metricCollectorClassName ) + "\">" );
      XMLUtils.writeCompressedMap( metricCollectorParams, "property", out, "name", "value", "\t\t" );
      out.println( "\t</metric-collector>" );
    }

    writeElements( out, "\t" );

    if ( rmiConfigPath != null )
      out.println( "\t<rmi-config path=\"" + XMLUtils.encode( rmiConfigPath ) + "\" />" );

    if ( jmsConfigPath != null )
      out.println( "\t<jms-config path=\"" + XMLUtils.encode( jmsConfigPath ) + "\" />" );

    if ( userManagerInfo != null )
      userManagerInfo.writeXML( out, "\t" );

    if ( globalWebAppConfigPath != null )
      out.println( "\t<global-web-app-config path=\"" + XMLUtils.encode( globalWebAppConfigPath ) + "\" />" );
    for ( Iterator i = webSites.keySet().iterator(); i.hasNext(); )
      out.println( "\t<web-site path=\"" + XMLUtils.encode( (String) i.next() ) + "\" />" );
    if ( ajpMaxConnections != 0 )
      out.println( "\t<ajp-max-connections>" + ajpMaxConnections + "</ajp-max-connections>" );
    if ( ajpConnectionLimitWaitTimeout != 0 )
      out.println( "\t<ajp-connection-limit-wait-timeout>" + ajpConnectionLimitWaitTimeout + "</ajp-connection-limit-wait-timeout>" );
    if ( ajpCloseLRUConnection )
      out.println( "\t<ajp-close-lru-connection>true</ajp-close-lru-connection>" );
    if ( ajpSocketBacklog != 50 )
      out.println( "\t<ajp-socket-backlog>" + ajpSocketBacklog + "</ajp-socket-backlog>" );

    out.print( "\t<global-application name=\"" + XMLUtils.encode( globalApplicationName ) + "\"" );
    if ( globalApplicationPath != null )
      out.print( " path=\"" + XMLUtils.encode( globalApplicationPath ) + "\"" );
    out.println( " />" );

    XMLUtils.writeAll( applications, out, "\t" );

    out.println( "</application-server>" );
  }
}
