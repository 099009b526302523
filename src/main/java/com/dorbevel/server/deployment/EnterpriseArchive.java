package com.dorbevel.server.deployment;

import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLConnectorsConfig;
import com.dorbevel.server.XMLDataSourcesConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.ejb.EJBContainerConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The configuration of an application. Either an unpacked enterprise archive (EAR), whose
 * META-INF/application.xml lists its modules and security roles and whose server settings are kept
 * in orion-application.xml in the deployment directory, or a configuration file in the server's
 * own format alone (the default application's application.xml). The server's format:
 * <pre>
 * &lt;orion-application autocreate-tables="true" autodelete-tables="false"
 *     default-data-source="jdbc/X" treat-zero-as-null="false" prepend-deployment-name="false"&gt;
 *   &lt;web-module id="" path="" /&gt; &lt;ejb-module path="" remote="false" /&gt; &lt;client-module path="" /&gt;
 *   &lt;library path="" /&gt; &lt;persistence path="" /&gt; &lt;principals path="" /&gt;
 *   &lt;data-sources path="" /&gt; &lt;connectors path="" /&gt;
 *   &lt;security-role-mapping name=""&gt;...&lt;/security-role-mapping&gt;
 *   &lt;namespace-access&gt;...&lt;/namespace-access&gt;
 *   &lt;commit-coordinator&gt;&lt;commit-class class="" /&gt;&lt;property name="" value="" /&gt;&lt;/commit-coordinator&gt;
 *   &lt;mail-session location="" smtp-host=""&gt;&lt;property name="" value="" /&gt;&lt;/mail-session&gt;
 *   &lt;log&gt;...&lt;/log&gt;
 * &lt;/orion-application&gt;
 * </pre>
 * Paths are relative to the archive folder or to the configuration file. Roles, the commit
 * coordinator, the namespace access rules, mail sessions and the defaults of the table and data
 * source settings are inherited from the parent configuration (the default application's).
 * Connectors deployed into the server are kept in their own file (the connectors path, else
 * oc4j-connectors.xml beside the configuration).
 */
public class EnterpriseArchive
  extends ServerComponent
  implements ApplicationConfig, EJBContainerConfig, SecurityRoleContainer
{
  private boolean packaged;
  private URL archiveURL;
  private Map extraParams;
  private IconDescriptor icon;

  private List modules;
  private List deploymentModules;
  private List connectors;
  private List libraryPaths;
  private List securityRoles;
  private List mailSessions;

  private String persistencePath;
  private String principalsPath;
  private String dataSourcesPath;
  private String connectorsPath;

  private Boolean autoCreateTables;
  private Boolean autoDeleteTables;
  private Boolean treatZeroAsNull;
  private boolean prependDeploymentName;
  private String defaultDataSource;

  private String commitClass;
  private Properties commitProperties;
  private NamespaceAccessController namespaceAccess;

  private List dataSourceConfigs;
  private UserManager userManager;

  public EnterpriseArchive( XMLServerConfig parent )
  {
    super( parent );
    reset();
  }

  /**
   * A new configuration named name: with packaged, of the enterprise archive unpacked at url; else
   * of the configuration file at url (none when url is null). It is read by init and
   * initDeployment.
   */
  public static EnterpriseArchive getArchive( String name, URL url, XMLServerConfig parent, boolean packaged )
    throws InstantiationException
  {
    EnterpriseArchive archive = new EnterpriseArchive( parent );
    archive.setName( name );
    archive.packaged = packaged;

    if ( packaged && url != null && !url.getFile().endsWith( "/" ) )
    {
      try
      {
        url = new URL( url, url.getFile().substring( url.getFile().lastIndexOf( '/' ) + 1 ) + "/" );
      }
      catch ( MalformedURLException e )
      {
        throw new InstantiationException( "Invalid archive URL " + url + ": " + e.getMessage() );
      }
    }
    archive.setURL( url );
    return archive;
  }

  protected void reset()
  {
    modules = new ArrayList();
    deploymentModules = new ArrayList();
    connectors = new ArrayList();
    libraryPaths = new ArrayList();
    securityRoles = new ArrayList();
    mailSessions = new ArrayList();
    dataSourceConfigs = Collections.EMPTY_LIST;
    commitProperties = new Properties();
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/application.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "orion-application.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  /**
   * Reads application.xml of the archive, or the configuration file.
   */
  public void init()
    throws InstantiationException
  {
    if ( packaged )
    {
      super.init();
      return;
    }
    if ( getURL() == null )
      return;
    try
    {
      init( getURL() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + getURL() + ": " + e.getMessage() );
    }
  }

  /**
   * Reads the server settings of the archive and the files they name. A configuration file has
   * been read whole by init already.
   */
  public String initDeployment()
    throws InstantiationException
  {
    if ( !packaged )
      return getName();

    String found = super.initDeployment();
    if ( found == null )
      readReferencedFiles();
    return found;
  }

  public String initDeployment( byte[] data )
    throws InstantiationException
  {
    String found = super.initDeployment( data );
    readReferencedFiles();
    return found;
  }

  /**
   * After a configuration file has been read.
   */
  protected void postInit()
    throws InstantiationException
  {
    super.postInit();
    readReferencedFiles();
  }

  /**
   * Reads the users, data sources and deployed connectors the settings point to.
   */
  private void readReferencedFiles()
    throws InstantiationException
  {
    try
    {
      userManager = principalsPath == null ? null : new XMLUserManager( resolve( principalsPath ) );
      dataSourceConfigs = dataSourcesPath == null ? Collections.EMPTY_LIST : new XMLDataSourcesConfig( resolve( dataSourcesPath ) ).getDataSources();

      connectors = new ArrayList();
      URL connectorsURL = getConnectorsURL();
      if ( connectorsURL != null && ( connectorsPath != null || new File( connectorsURL.getFile() ).exists() ) )
        connectors.addAll( new XMLConnectorsConfig( connectorsURL ).getConnectors() );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading the files named by " + getName() + ": " + e.getMessage() );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing the files named by " + getName() + ": " + e.getMessage() );
    }
  }

  public void verifyDocumentType( String type )
    throws InstantiationException
  {
    String expected = packaged && !inDeploymentMode ? "application" : "orion-application";
    if ( !type.equals( expected ) )
      throw new InstantiationException( expected + " document expected in " + getName() + ", not " + type );
  }

  protected void parseMainNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "icon" ) )
      icon = new IconDescriptor( node );
    else if ( tag.equals( "module" ) )
      addModule( createModule( node ), false );
    else if ( tag.equals( "security-role" ) )
      addSecurityRole( new SecurityRole( node ) );
    else
      super.parseMainNode( node );
  }

  private static Module createModule( Node node )
    throws InstantiationException
  {
    if ( XMLUtils.getSubnode( node, "web" ) != null )
      return new WebModule( node );
    if ( XMLUtils.getSubnode( node, "ejb" ) != null )
      return new EJBModule( node );
    if ( XMLUtils.getSubnode( node, "java" ) != null )
      return new ClientModule( node );
    if ( XMLUtils.getSubnode( node, "connector" ) != null )
      return new ConnectorModule( node );
    throw new InstantiationException( "<module> tag without a web, ejb, java or connector subtag" );
  }

  protected void parseDeploymentRootNodeValue( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "autocreate-tables" ) )
      autoCreateTables = Boolean.valueOf( value );
    else if ( name.equals( "autodelete-tables" ) )
      autoDeleteTables = Boolean.valueOf( value );
    else if ( name.equals( "treat-zero-as-null" ) )
      treatZeroAsNull = Boolean.valueOf( value );
    else if ( name.equals( "prepend-deployment-name" ) )
      prependDeploymentName = "true".equals( value );
    else if ( name.equals( "default-data-source" ) )
      defaultDataSource = value;
    else
      super.parseDeploymentRootNodeValue( name, value );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "display-name" ) )
      setDisplayName( XMLUtils.getStringValue( node ) );
    else if ( tag.equals( "web-module" ) )
      addModule( new WebModule( node ), true );
    else if ( tag.equals( "ejb-module" ) )
      addModule( new EJBModule( node ), true );
    else if ( tag.equals( "client-module" ) )
      addModule( new ClientModule( node ), true );
    else if ( tag.equals( "library" ) )
      libraryPaths.add( getPathAttribute( node ) );
    else if ( tag.equals( "persistence" ) )
      persistencePath = getPathAttribute( node );
    else if ( tag.equals( "principals" ) )
      principalsPath = getPathAttribute( node );
    else if ( tag.equals( "data-sources" ) )
      dataSourcesPath = getPathAttribute( node );
    else if ( tag.equals( "connectors" ) )
      connectorsPath = getPathAttribute( node );
    else if ( tag.equals( "security-role-mapping" ) )
    {
      String name = XMLUtils.getNodeAttribute( node, "name" );
      if ( name == null )
        throw new InstantiationException( "security-role-mapping tag with missing 'name' attribute" );

      SecurityRole role = getOwnSecurityRole( name );
      if ( role == null )
        addSecurityRole( new SecurityRole( node ) );
      else
        role.readNode( node );
    }
    else if ( tag.equals( "namespace-access" ) )
      namespaceAccess = new NamespaceAccessController( node );
    else if ( tag.equals( "commit-coordinator" ) )
      parseCommitCoordinator( node );
    else if ( tag.equals( "mail-session" ) )
      parseMailSession( node );
    else
      super.parseDeploymentMainNode( node );
  }

  private static String getPathAttribute( Node node )
    throws InstantiationException
  {
    String path = XMLUtils.getNodeAttribute( node, "path" );
    if ( path == null )
      throw new InstantiationException( "<" + node.getNodeName() + "> tag with missing 'path' attribute" );
    return path;
  }

  private void parseCommitCoordinator( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "commit-class" ) )
        commitClass = XMLUtils.getNodeAttribute( child, "class" );
      else if ( tag.equals( "property" ) )
        putProperty( commitProperties, child );
      else
        throw new InstantiationException( "Unknown commit-coordinator subtag: " + tag );
    }
    if ( commitClass == null )
      throw new InstantiationException( "commit-coordinator tag without a commit-class class" );
  }

  /**
   * A mail session is kept as an entry of its JNDI location and its mail properties.
   */
  private void parseMailSession( Node node )
    throws InstantiationException
  {
    String location = XMLUtils.getNodeAttribute( node, "location" );
    if ( location == null )
      throw new InstantiationException( "mail-session tag with missing 'location' attribute" );

    Properties properties = new Properties();
    if ( XMLUtils.getNodeAttribute( node, "smtp-host" ) != null )
      properties.setProperty( "mail.smtp.host", XMLUtils.getNodeAttribute( node, "smtp-host" ) );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "property" ) )
        putProperty( properties, child );
      else
        throw new InstantiationException( "Unknown mail-session subtag: " + tag );
    }
    mailSessions.add( new AbstractMap.SimpleImmutableEntry( location, properties ) );
  }

  private static void putProperty( Properties properties, Node property )
    throws InstantiationException
  {
    String name = XMLUtils.getNodeAttribute( property, "name" );
    String value = XMLUtils.getNodeAttribute( property, "value" );
    if ( name == null || value == null )
      throw new InstantiationException( "property tag needs the name and value attributes" );
    properties.setProperty( name, value );
  }

  /**
   * The configuration this one inherits from, or null.
   */
  private EnterpriseArchive getParentArchive()
  {
    return parentUserManager instanceof EnterpriseArchive ? (EnterpriseArchive) parentUserManager : null;
  }

  private URL resolve( String path )
    throws InstantiationException
  {
    try
    {
      return ConfigUtils.getURL( getURL(), path );
    }
    catch ( MalformedURLException e )
    {
      throw new InstantiationException( "Invalid path '" + path + "' in " + getName() + ": " + e.getMessage() );
    }
  }

  /**
   * The archive file the application was deployed from.
   */
  public void setArchiveURL( URL archiveURL )
  {
    this.archiveURL = archiveURL;
  }

  /**
   * The options a deployment was given (module deployment descriptors keyed by module path).
   */
  public void setExtraParams( Map extraParams )
  {
    this.extraParams = extraParams;
  }

  public Object getExtraParam( String name )
  {
    return extraParams == null ? null : extraParams.get( name );
  }

  /**
   * The display name, else the name.
   */
  public String getDisplayName()
  {
    return super.getDisplayName() != null ? super.getDisplayName() : getName();
  }

  /**
   * Adds a module: one of application.xml, or with deployment one of the server's settings (a
   * connector thus joins the connectors deployed into the server).
   */
  public void addModule( Module module, boolean deployment )
  {
    if ( deployment && module instanceof ConnectorModule )
      connectors.add( module );
    else if ( deployment )
      deploymentModules.add( module );
    else
      modules.add( module );
    firePropertyChangeEvent( "modules", null, module );
  }

  public void removeModule( Module module )
  {
    if ( modules.remove( module ) || deploymentModules.remove( module ) || connectors.remove( module ) )
      firePropertyChangeEvent( "modules", module, null );
  }

  private List getModules( Class type )
  {
    List result = new ArrayList();
    for ( Iterator i = modules.iterator(); i.hasNext(); )
    {
      Object module = i.next();
      if ( type.isInstance( module ) )
        result.add( module );
    }
    for ( Iterator i = deploymentModules.iterator(); i.hasNext(); )
    {
      Object module = i.next();
      if ( type.isInstance( module ) )
        result.add( module );
    }
    return result;
  }

  /**
   * The web modules (WebModule).
   */
  public Collection getWebApplications()
  {
    return getModules( WebModule.class );
  }

  /**
   * The application client modules (ClientModule).
   */
  public List getClientModules()
  {
    return getModules( ClientModule.class );
  }

  /**
   * The EJB modules (EJBModule).
   */
  public Set getEJBPackages()
  {
    return new LinkedHashSet( getModules( EJBModule.class ) );
  }

  /**
   * The resource adapters: those of the archive, then those deployed into the server.
   */
  public List getConnectorModules()
  {
    List result = getModules( ConnectorModule.class );
    result.addAll( connectors );
    return result;
  }

  /**
   * The resource adapters deployed into the server (kept in the connectors file).
   */
  public List getDeployedConnectors()
  {
    return connectors;
  }

  public ConnectorModule getConnectorModuleByName( String name )
  {
    for ( Iterator i = getConnectorModules().iterator(); i.hasNext(); )
    {
      ConnectorModule module = (ConnectorModule) i.next();
      if ( module.getName().equals( name ) )
        return module;
    }
    return null;
  }

  public void removeConnectorModule( ConnectorModule module )
  {
    removeModule( module );
  }

  private URL getConnectorsURL()
    throws InstantiationException
  {
    if ( connectorsPath != null )
      return resolve( connectorsPath );
    return getURL() == null || packaged ? null : resolve( "oc4j-connectors.xml" );
  }

  /**
   * Writes the connectors deployed into the server to their file.
   */
  public void storeConnectors()
    throws IOException, InstantiationException
  {
    XMLConnectorsConfig config = new XMLConnectorsConfig( connectors );
    config.setURL( getConnectorsURL() );
    config.store();
  }

  public List getLibraryPaths()
  {
    return libraryPaths;
  }

  public URL[] getLibraryURLs()
  {
    URL[] urls = new URL[libraryPaths.size()];
    for ( int i = 0; i < urls.length; i++ )
    {
      try
      {
        urls[i] = resolve( (String) libraryPaths.get( i ) );
      }
      catch ( InstantiationException e )
      {
        throw new IllegalStateException( e.getMessage() );
      }
    }
    return urls;
  }

  /**
   * Where stateful session beans are kept over a restart; null when not set.
   */
  public URL getPersistenceURL()
  {
    try
    {
      return persistencePath == null ? null : resolve( persistencePath + ( persistencePath.endsWith( "/" ) ? "" : "/" ) );
    }
    catch ( InstantiationException e )
    {
      return null;
    }
  }

  /**
   * The users of the principals file the settings name; null when they name none.
   */
  public UserManager getUserManager()
  {
    return userManager;
  }

  /**
   * The data sources of the data-sources file the settings name (DataSourceConfig).
   */
  public List getDataSourceConfigs()
  {
    return dataSourceConfigs;
  }

  /**
   * This configuration's mail sessions, then the inherited ones: entries of JNDI location and
   * mail properties.
   */
  public List getAllMailSessions()
  {
    List all = new ArrayList( mailSessions );
    if ( getParentArchive() != null )
      all.addAll( getParentArchive().getAllMailSessions() );
    return all;
  }

  public String getCommitClass()
  {
    if ( commitClass == null && getParentArchive() != null )
      return getParentArchive().getCommitClass();
    return commitClass;
  }

  /**
   * The properties of the commit coordinator.
   */
  public Properties getProperties()
  {
    if ( commitClass == null && getParentArchive() != null )
      return getParentArchive().getProperties();
    return commitProperties;
  }

  public NamespaceAccessController getNamespaceAccessController()
  {
    if ( namespaceAccess == null )
      return getParentArchive() != null ? getParentArchive().getNamespaceAccessController() : new NamespaceAccessController();
    return namespaceAccess;
  }

  public List getSecurityRoles()
  {
    return securityRoles;
  }

  private SecurityRole getOwnSecurityRole( String name )
  {
    for ( Iterator i = securityRoles.iterator(); i.hasNext(); )
    {
      SecurityRole role = (SecurityRole) i.next();
      if ( name.equals( role.getName() ) )
        return role;
    }
    return null;
  }

  /**
   * The role of that name declared or mapped here, else the inherited one.
   */
  public SecurityRole getSecurityRole( String name )
  {
    SecurityRole role = getOwnSecurityRole( name );
    if ( role == null && getParentArchive() != null )
      return getParentArchive().getSecurityRole( name );
    return role;
  }

  public void addSecurityRole( SecurityRole role )
  {
    securityRoles.add( role );
    firePropertyChangeEvent( "securityRoles", null, role );
  }

  public void removeSecurityRole( SecurityRole role )
  {
    if ( securityRoles.remove( role ) )
      firePropertyChangeEvent( "securityRoles", role, null );
  }

  /**
   * The alternate descriptor path of a module as a file path, resolved against the archive folder.
   */
  public String absoluteAltDD( String relativeAltDD )
  {
    if ( getURL() == null || new File( relativeAltDD ).isAbsolute() )
      return relativeAltDD;
    return new File( getURL().getFile(), relativeAltDD ).getPath();
  }

  public boolean getAutoCreateTables()
  {
    if ( autoCreateTables == null )
      return getParentArchive() != null && getParentArchive().getAutoCreateTables();
    return autoCreateTables.booleanValue();
  }

  public void setAutoCreateTables( boolean autoCreateTables )
  {
    this.autoCreateTables = Boolean.valueOf( autoCreateTables );
  }

  public boolean getAutoDeleteTables()
  {
    if ( autoDeleteTables == null )
      return getParentArchive() != null && getParentArchive().getAutoDeleteTables();
    return autoDeleteTables.booleanValue();
  }

  public boolean getTreatZeroAsNull()
  {
    if ( treatZeroAsNull == null )
      return getParentArchive() != null && getParentArchive().getTreatZeroAsNull();
    return treatZeroAsNull.booleanValue();
  }

  public boolean prependDeploymentName()
  {
    return prependDeploymentName;
  }

  /**
   * The data source entity beans use when they name none.
   */
  public String getDefaultDataSource()
  {
    if ( defaultDataSource == null && getParentArchive() != null )
      return getParentArchive().getDefaultDataSource();
    return defaultDataSource;
  }

  /**
   * The settings a first deployment takes from the parent configuration where its own descriptor
   * gives none, so they are written into its deployment descriptor.
   */
  public void initDefaultSettings()
  {
    if ( getParentArchive() == null )
      return;
    if ( autoCreateTables == null )
      autoCreateTables = Boolean.valueOf( getParentArchive().getAutoCreateTables() );
    if ( autoDeleteTables == null )
      autoDeleteTables = Boolean.valueOf( getParentArchive().getAutoDeleteTables() );
    if ( defaultDataSource == null )
      defaultDataSource = getParentArchive().getDefaultDataSource();
  }

  /**
   * The task interval of the settings, else the inherited one.
   */
  public long getTaskManagerInterval()
  {
    if ( super.getTaskManagerInterval() <= 0 && getParentArchive() != null )
      return getParentArchive().getTaskManagerInterval();
    return super.getTaskManagerInterval();
  }

  /**
   * application.xml for an archive; the server's format for a configuration file.
   */
  public void writeConfig( PrintWriter out )
    throws IOException
  {
    if ( !packaged )
    {
      writeOrionConfig( out );
      return;
    }

    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">" );
    out.println( "<application>" );
    if ( icon != null )
      icon.writeXML( out, "\t" );
    if ( super.getDisplayName() != null )
      out.println( "\t<display-name>" + XMLUtils.encode( super.getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    XMLUtils.writeAll( modules, out, "\t" );
    for ( Iterator i = securityRoles.iterator(); i.hasNext(); )
      ( (SecurityRole) i.next() ).writeXML( out, "\t" );
    out.println( "</application>" );
  }

  public void writeOrionConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\" encoding=\"" + getDocumentEncoding() + "\"?>" );
    out.print( "<orion-application" );
    if ( deploymentVersion != null )
      out.print( " deployment-version=\"" + XMLUtils.encode( deploymentVersion ) + "\"" );
    if ( autoCreateTables != null )
      out.print( " autocreate-tables=\"" + autoCreateTables + "\"" );
    if ( autoDeleteTables != null )
      out.print( " autodelete-tables=\"" + autoDeleteTables + "\"" );
    if ( treatZeroAsNull != null )
      out.print( " treat-zero-as-null=\"" + treatZeroAsNull + "\"" );
    if ( prependDeploymentName )
      out.print( " prepend-deployment-name=\"true\"" );
    if ( defaultDataSource != null )
      out.print( " default-data-source=\"" + XMLUtils.encode( defaultDataSource ) + "\"" );
    out.println( ">" );

    if ( !packaged && super.getDisplayName() != null )
      out.println( "\t<display-name>" + XMLUtils.encode( super.getDisplayName() ) + "</display-name>" );
    for ( Iterator i = deploymentModules.iterator(); i.hasNext(); )
      ( (Module) i.next() ).writeOrionXML( out, "\t" );
    writePath( out, "library", libraryPaths );
    writePath( out, "persistence", persistencePath );
    writePath( out, "principals", principalsPath );
    writePath( out, "data-sources", dataSourcesPath );
    writePath( out, "connectors", connectorsPath );
    writeElements( out, "\t" );
    for ( Iterator i = securityRoles.iterator(); i.hasNext(); )
      ( (SecurityRole) i.next() ).writeOrionXML( out, "\t" );
    if ( namespaceAccess != null )
      namespaceAccess.writeXML( out, "\t" );
    if ( commitClass != null )
    {
      out.println( "\t<commit-coordinator>" );
      out.println( "\t\t<commit-class class=\"" + XMLUtils.encode( commitClass ) + "\" />" );
      XMLUtils.writeCompressedMap( commitProperties, "property", out, "name", "value", "\t\t" );
      out.println( "\t</commit-coordinator>" );
    }
    for ( Iterator i = mailSessions.iterator(); i.hasNext(); )
    {
      Map.Entry session = (Map.Entry) i.next();
      out.println( "\t<mail-session location=\"" + XMLUtils.encode( (String) session.getKey() ) + "\">" );
      XMLUtils.writeCompressedMap( (Map) session.getValue(), "property", out, "name", "value", "\t\t" );
      out.println( "\t</mail-session>" );
    }
    out.println( "</orion-application>" );
  }

  private static void writePath( PrintWriter out, String tag, Object paths )
  {
    List list = paths instanceof List ? (List) paths : paths == null ? Collections.EMPTY_LIST : Collections.singletonList( paths );
    XMLUtils.writeAttributeTags( list, tag, "path", out, "\t" );
  }

  public String toString()
  {
    return getName() == null ? "enterprise archive" : getName();
  }
}
