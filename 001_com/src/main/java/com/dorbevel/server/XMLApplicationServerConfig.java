package com.dorbevel.server;

import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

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
 * server.xml: the document <application-server> with the attributes application-directory and
 * deployment-directory (relative to server.xml), and the elements
 * <global-application name="" path=""/> (the default application, which every other one inherits
 * from), <application name="" path="" parent="" auto-start=""/>,
 * <metric-collector class=""><property name="" value=""/></metric-collector>, <log>,
 * <rmi-config path=""/> (the RMI server's rmi.xml, relative to server.xml; read on first use) and
 * <principals path=""/> (the principals file of the server's users and groups),
 * <web-site path=""/> (a *-web-site.xml the web server runs, relative to server.xml; each read on
 * first use) and <global-web-app-config path=""/> (the web application every web application
 * inherits from, relative to the default application's folder).
 */
public class XMLApplicationServerConfig
  extends XMLServerConfig
  implements ApplicationServerConfig
{
  private String applicationDirectory;
  private String deploymentDirectory;
  private String globalApplicationName;
  private String globalApplicationPath;
  private List applications;
  private String metricCollectorClassName;
  private Map metricCollectorParams;
  private String rmiConfigPath;
  private XMLRMIServerConfig rmiConfig;
  private UserManagerInfo userManagerInfo;
  private Map webSites;
  private String globalWebAppConfigPath;

  public XMLApplicationServerConfig( URL url )
    throws InstantiationException, IOException
  {
    super( null, null );
    init( url );
  }

  protected void reset()
  {
    applicationDirectory = "../applications";
    deploymentDirectory = "../application-deployments";
    globalApplicationName = "default";
    globalApplicationPath = null;
    applications = new ArrayList();
    metricCollectorClassName = null;
    metricCollectorParams = new HashMap();
    rmiConfigPath = null;
    rmiConfig = null;
    userManagerInfo = null;
    webSites = new LinkedHashMap();
    globalWebAppConfigPath = null;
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
    else if ( name.equals( "deployment-directory" ) )
      deploymentDirectory = value;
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

      applications.add( new ApplicationConfigReference( getURL( path ), applicationName, path, !"false".equals( XMLUtils.getNodeAttribute( node, "auto-start" ) ), null, XMLUtils.getNodeAttribute( node, "parent" ) ) );
    }
    else if ( name.equals( "metric-collector" ) )
    {
      metricCollectorClassName = XMLUtils.getNodeAttribute( node, "class" );

      for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        if ( child.getNodeName().equals( "property" ) )
          metricCollectorParams.put( XMLUtils.getNodeAttribute( child, "name" ), XMLUtils.getNodeAttribute( child, "value" ) );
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
    out.println( "<application-server application-directory=\"" + XMLUtils.encode( applicationDirectory ) + "\" deployment-directory=\"" + XMLUtils.encode( deploymentDirectory ) + "\">" );

    if ( metricCollectorClassName != null )
    {
      out.println( "\t<metric-collector class=\"" + XMLUtils.encode( metricCollectorClassName ) + "\">" );
      XMLUtils.writeCompressedMap( metricCollectorParams, "property", out, "name", "value", "\t\t" );
      out.println( "\t</metric-collector>" );
    }

    writeElements( out, "\t" );

    if ( rmiConfigPath != null )
      out.println( "\t<rmi-config path=\"" + XMLUtils.encode( rmiConfigPath ) + "\" />" );

    if ( userManagerInfo != null )
      userManagerInfo.writeXML( out, "\t" );

    if ( globalWebAppConfigPath != null )
      out.println( "\t<global-web-app-config path=\"" + XMLUtils.encode( globalWebAppConfigPath ) + "\" />" );
    for ( Iterator i = webSites.keySet().iterator(); i.hasNext(); )
      out.println( "\t<web-site path=\"" + XMLUtils.encode( (String) i.next() ) + "\" />" );

    out.print( "\t<global-application name=\"" + XMLUtils.encode( globalApplicationName ) + "\"" );
    if ( globalApplicationPath != null )
      out.print( " path=\"" + XMLUtils.encode( globalApplicationPath ) + "\"" );
    out.println( " />" );

    XMLUtils.writeAll( applications, out, "\t" );

    out.println( "</application-server>" );
  }
}
