package com.dorbevel.server.administration;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.ClientModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.server.mbeans.deploy.Deployer;
import oracle.oc4j.admin.jmx.server.mbeans.deploy.Uploader;
import oracle.oc4j.admin.jmx.shared.deploy.Constants;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEWebSiteCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;
import oracle.oc4j.admin.management.mbeans.AppClientModule;
import oracle.oc4j.admin.management.mbeans.Constant;
import oracle.oc4j.admin.management.mbeans.J2EEApplication;
import oracle.oc4j.admin.management.mbeans.J2EEManagedObjectBase;
import oracle.oc4j.admin.management.mbeans.J2EEServer;
import oracle.oc4j.admin.management.mbeans.J2EEWebSite;
import oracle.oc4j.admin.management.mbeans.JDBCResource;
import oracle.oc4j.admin.management.mbeans.JMSResource;
import oracle.oc4j.admin.management.mbeans.JVM;
import oracle.oc4j.admin.management.mbeans.JavaMailResource;
import oracle.oc4j.admin.management.mbeans.ResourceAdapterModule;
import oracle.oc4j.admin.management.mbeans.Servlet;

/**
 * Puts the JSR-77 managed objects of the running server in the server's MBean server
 * (Oc4jMBeanServerFactory, domain "oc4j", J2EEServer "standalone"): as the server starts its
 * J2EEServer and JVM, its web sites, and the Deployer and Uploader services; as an application
 * starts its J2EEApplication, its web modules with their servlets, its client modules, its data
 * sources and its mail sessions (the bean modules and beans register themselves with the EJB
 * container); its resource adapters as it starts them; the JMS server as it starts. Each managed
 * object asks the running object it describes for its values. An application's objects go when it
 * stops, the server's when it ends.
 */
public class ManagedObjects
{
  /**
   * Registers the server's objects, replacing those of a server started before in this JVM.
   */
  public static void registerServer( ApplicationServer server )
    throws InstantiationException
  {
    try
    {
      register( new J2EEServer( server ) );
      register( new JVM( server ) );
      Oc4jMBeanServerFactory.registerMBean( new Deployer( server ), Constants.DEPLOYER_OBJECT_NAME );
      Oc4jMBeanServerFactory.registerMBean( new Uploader(), Constants.UPLOADER_OBJECT_NAME );

      HttpServer httpServer = server.getHttpServer();
      if ( httpServer != null )
        for ( Iterator i = httpServer.getSites().iterator(); i.hasNext(); )
        {
          HttpSite site = (HttpSite) i.next();
          register( new J2EEWebSite( new WebSiteState( server, site ), ObjectName.quote( site.getName() ) ) );
        }
    }
    catch ( RuntimeException e )
    {
      throw new InstantiationException( "Error registering the managed objects of the server: " + e );
    }
  }

  public static void unregisterServer()
  {
    unregister( "oc4j:j2eeType=J2EEServer,name=" + Constant.OC4JJ2eeServerName );
    unregister( "oc4j:j2eeType=JVM,name=" + Constant.OC4JJvmName + ",J2EEServer=" + Constant.OC4JJ2eeServerName );
    unregister( "oc4j:j2eeType=J2EEWebSite,J2EEServer=" + Constant.OC4JJ2eeServerName + ",*" );
    Oc4jMBeanServerFactory.unregisterMBean( Constants.DEPLOYER_OBJECT_NAME );
    Oc4jMBeanServerFactory.unregisterMBean( Constants.UPLOADER_OBJECT_NAME );
  }

  /**
   * Registers the objects of an application that has started.
   */
  public static void registerApplication( Application application )
    throws InstantiationException
  {
    String name = application.getName();
    EnterpriseArchive archive = (EnterpriseArchive) application.getConfig();

    try
    {
      register( new J2EEApplication( application, name ) );

      for ( Iterator i = archive.getWebApplications().iterator(); i.hasNext(); )
      {
        WebModuleState module = new WebModuleState( application, (WebModule) i.next() );
        register( new oracle.oc4j.admin.management.mbeans.WebModule( module, name, module.getName() ) );
        for ( Iterator j = module.getConfig().getLocallyDefinedServlets().iterator(); j.hasNext(); )
          register( new Servlet( module, name, module.getName(), ( (ServletDescriptor) j.next() ).getName() ) );
      }

      for ( Iterator i = archive.getClientModules().iterator(); i.hasNext(); )
      {
        ClientModule module = (ClientModule) i.next();
        ApplicationClientArchive client = new ApplicationClientArchive( EJBContainer.getEJBModuleName( module ),
          ContextUtils.getContext( ConfigUtils.getURL( archive.getURL(), module.getPath() ), false ), application.getLibraryClassLoader() );
        client.init();
        register( new AppClientModule( client, name, client.getName() ) );
      }

      for ( Iterator i = archive.getDataSourceConfigs().iterator(); i.hasNext(); )
      {
        DataSourceConfig dataSource = (DataSourceConfig) i.next();
        // the XA, pooled and EJB forms derived from a <data-source> are locations of its resource
        if ( !dataSource.isImplicit() )
          register( new JDBCResource( dataSource, getName( dataSource ), name ) );
      }

      for ( Iterator i = archive.getAllMailSessions().iterator(); i.hasNext(); )
      {
        MailSessionState session = new MailSessionState( (Map.Entry) i.next() );
        register( new JavaMailResource( session, ObjectName.quote( session.getLocation() ), name ) );
      }
    }
    catch ( IOException e )
    {
      unregisterApplication( application );
      throw new InstantiationException( "Error reading a client module of " + application + ": " + e.getMessage() );
    }
    catch ( RuntimeException e )
    {
      unregisterApplication( application );
      throw new InstantiationException( "Error registering the managed objects of " + application + ": " + e );
    }
  }

  /**
   * Removes the application's object and every object of its modules and resources.
   */
  public static void unregisterApplication( Application application )
  {
    String name = application.getName();
    unregister( "oc4j:J2EEApplication=" + name + ",*" );
    unregister( "oc4j:j2eeType=J2EEApplication,name=" + name + ",J2EEServer=" + Constant.OC4JJ2eeServerName );
  }

  /**
   * Registers a resource adapter of an application as the application starts it (with the
   * application, or deployed into the running server).
   */
  public static void registerConnector( Application application, ConnectorArchive connector )
  {
    register( new ResourceAdapterModule( connector, application.getName(), connector.getName() ) );
  }

  public static void unregisterConnector( Application application, String name )
  {
    unregister( "oc4j:j2eeType=ResourceAdapterModule,name=" + name + ",J2EEApplication=" + application.getName() + ",*" );
  }

  /**
   * Registers the JMS server of jms.xml as it starts, named by where it listens.
   */
  public static void registerJMSServer( JMSServer server )
  {
    register( new JMSResource( server, ObjectName.quote( server.getLocation() ) ) );
  }

  public static void unregisterJMSServer( JMSServer server )
  {
    unregister( "oc4j:j2eeType=JMSResource,name=" + ObjectName.quote( server.getLocation() ) + ",J2EEServer=" + Constant.OC4JJ2eeServerName );
  }

  /**
   * Registers the JDBCResource of a data source added to the running application.
   */
  public static void registerDataSource( Application application, DataSourceConfig dataSource )
  {
    register( new JDBCResource( dataSource, getName( dataSource ), application.getName() ) );
  }

  /**
   * Removes the JDBCResource of the data source and its JDBCDataSources.
   */
  public static void unregisterDataSource( Application application, DataSourceConfig dataSource )
  {
    String keys = ObjectName.quote( getName( dataSource ) ) + ",J2EEApplication=" + application.getName() + ",*";
    unregister( "oc4j:j2eeType=JDBCDataSource,JDBCResource=" + keys );
    unregister( "oc4j:j2eeType=JDBCResource,name=" + keys );
  }

  private static String getName( DataSourceConfig dataSource )
  {
    return dataSource.getName() == null ? dataSource.getLocation() : dataSource.getName();
  }

  private static void register( J2EEManagedObjectBase object )
  {
    try
    {
      Oc4jMBeanServerFactory.registerMBean( object, object.getobjectName() );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new IllegalArgumentException( e.getMessage() );
    }
  }

  /**
   * Unregisters the objects of that name or pattern.
   */
  private static void unregister( String pattern )
  {
    MBeanServer mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
    for ( Iterator i = mbeanServer.queryNames( ObjectNameFactory.create( pattern ), null ).iterator(); i.hasNext(); )
      Oc4jMBeanServerFactory.unregisterMBean( (ObjectName) i.next() );
  }

  private static String write( HttpApplicationConfig config, boolean proprietary )
  {
    if ( !( config instanceof HttpApplicationDescriptor ) )
      return null;
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter( text );
    try
    {
      if ( proprietary )
        ( (HttpApplicationDescriptor) config ).writeOrionConfig( out );
      else
        ( (HttpApplicationDescriptor) config ).writeConfig( out );
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( "Error writing the descriptor of " + config + ": " + e.getMessage() );
    }
    out.flush();
    return text.toString();
  }

  /**
   * A web module of a running application: its descriptors as the application reads them, and the
   * context root it is bound at. Its servlets' managed objects ask it too.
   */
  static class WebModuleState
    implements WebModuleCallBackIf, ServletCallBackIf
  {
    private final Application application;
    private final WebModule module;

    WebModuleState( Application application, WebModule module )
    {
      this.application = application;
      this.module = module;
    }

    String getName()
    {
      return module.getName();
    }

    HttpApplicationConfig getConfig()
    {
      try
      {
        return application.getHttpApplicationConfig( module.getName() );
      }
      catch ( InstantiationException e )
      {
        throw new IllegalStateException( e.getMessage() );
      }
    }

    public String getWebURL()
    {
      return module.getContextRoot();
    }

    public String getdeploymentDescriptor()
    {
      return write( getConfig(), false );
    }

    public String getproprietaryDeploymentDescriptor()
    {
      return write( getConfig(), true );
    }
  }

  /**
   * A web site of the running server: running while the server has it among its sites.
   */
  static class WebSiteState
    implements J2EEWebSiteCallBackIf
  {
    private final ApplicationServer server;
    private final HttpSite site;

    WebSiteState( ApplicationServer server, HttpSite site )
    {
      this.server = server;
      this.site = site;
    }

    /**
     * The text of the site's configuration file, when it has one.
     */
    public String getdescriptor()
    {
      if ( !( site.getConfig() instanceof XMLConfig ) || ( (XMLConfig) site.getConfig() ).getURL() == null )
        return null;
      try
      {
        return new String( IOUtils.getContent( ( (XMLConfig) site.getConfig() ).getURL() ), "UTF-8" );
      }
      catch ( IOException e )
      {
        throw new IllegalStateException( "Error reading the configuration of " + site + ": " + e.getMessage() );
      }
    }

    public String getdisplayName()
    {
      return site.getConfig().getDisplayName();
    }

    public int getstate()
    {
      HttpServer httpServer = server.getHttpServer();
      return httpServer != null && httpServer.getSites().contains( site ) ? 1 : 3;
    }

    public long getstartTime()
    {
      return server.getStarted();
    }

    public void start()
    {
      site.start();
    }

    public void startRecursive()
    {
      site.start();
    }

    public void stop()
    {
      site.destroy();
    }
  }

  /**
   * A mail session of an application (a location with its properties).
   */
  static class MailSessionState
    implements JavaMailResourceCallBackIf
  {
    private final Map.Entry session;

    MailSessionState( Map.Entry session )
    {
      this.session = session;
    }

    public String getLocation()
    {
      return (String) session.getKey();
    }

    public Properties getProperties()
    {
      return (Properties) session.getValue();
    }

    public String getXMLDescriptor()
    {
      StringWriter text = new StringWriter();
      PrintWriter out = new PrintWriter( text );
      out.println( "<mail-session location=\"" + XMLUtils.encode( getLocation() ) + "\">" );
      XMLUtils.writeCompressedMap( getProperties(), "property", out, "name", "value", "\t" );
      out.println( "</mail-session>" );
      out.flush();
      return text.toString();
    }
  }
}
