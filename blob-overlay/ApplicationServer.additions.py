# Builds blob-overlay/com/dorbevel/server/ApplicationServer.java from the tree's ApplicationServer
# plus the members that only the whole server (the blob) can compile. Re-run after the tree file
# changes: python3 blob-overlay/ApplicationServer.additions.py
import re
tree='001_com/src/main/java/com/dorbevel/server/ApplicationServer.java'
out='blob-overlay/com/dorbevel/server/ApplicationServer.java'
p=open(tree).read()
imports='''import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;
'''
p=p.replace('import com.dorbevel.util.AttributeContainer;\n', imports+'import com.dorbevel.util.AttributeContainer;\n',1)
p=p.replace('import java.io.File;\n','import java.io.File;\nimport java.io.FileOutputStream;\nimport java.io.IOException;\nimport java.io.InputStream;\nimport java.io.OutputStream;\nimport java.io.ObjectInputStream;\nimport java.io.PrintStream;\nimport java.io.PrintWriter;\nimport java.net.InetAddress;\n',1)
p=p.replace('import java.util.ArrayList;\n','import java.util.ArrayList;\nimport java.util.Enumeration;\n',1)
p=p.replace('import java.util.Map;\n','import java.util.Map;\nimport java.util.zip.ZipEntry;\nimport java.util.zip.ZipFile;\n',1)
statics='''
  /**
   * Whether generated bean code puts the descriptor's timeouts on its queries and updates.
   */
  public static final boolean QUERY_TIMEOUT = SystemUtils.getSystemBoolean( "QueryTimeout", true );
  public static final boolean EXECUTE_TIMEOUT = SystemUtils.getSystemBoolean( "ExecuteTimeout", true );

  /**
   * The server's own packages, which application code may not load from a restricted class
   * loader.
   */
  public static final ByteString[] RESTRICTED_ORION_PACKAGES = { new ByteString( "com/dorbevel/" ), new ByteString( "com/oracle/server/" ) };

  /**
   * The user that calls made during setEntityContext and setSessionContext run as: it is in no
   * role.
   */
  public static User NO_PERMISSIONS_USER;

  /**
   * In milliseconds; 0 takes the transaction manager's default.
   */
  public long transactionTimeout;

  public RMIServer rmiServer;
  private HttpServer httpServer;
  private JMSServer jmsServer;
  private ApplicationServerTransactionManager transactionManager;
  private Map clusterListeners = new HashMap();
  private int securityLayers;
  private Object deploymentArea = new Object();
  private boolean inDeployment;
  private PrintWriter errorWriter = new PrintWriter( System.err, true );
'''
p=p.replace('  static final int SHUTDOWN_TIMEOUT = 30000;\n','  static final int SHUTDOWN_TIMEOUT = 30000;\n'+statics,1)
members='''  public static boolean isServerEnvironment()
  {
    return instance != null;
  }

  /**
   * The serialVersionUID that generated classes declare: derived from the class name alone, so it
   * stays the same across regenerations of the same class.
   */
  public static long computeSerialVersionUID( String className )
  {
    long hash = 1125899906842597L;

    for ( int i = 0; i < className.length(); i++ )
      hash = 31 * hash + className.charAt( i );

    return hash;
  }

  public static Object readSimpleObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    return in.readObject();
  }

  /**
   * Unpacks an archive (an EAR) next to itself, into a folder of the archive's name without its
   * extension, and returns that folder's URL; a folder is returned as it is. The folder is unpacked
   * again when the archive is newer than it, or when always is set.
   */
  public static URL autoUnpack( URL archive, boolean always, ErrorHandler errorHandler )
    throws IOException
  {
    File file = new File( archive.getFile() );

    if ( file.isDirectory() )
      return archive;

    String name = file.getName();
    int dot = name.lastIndexOf( '.' );
    File directory = new File( file.getParentFile(), dot > 0 ? name.substring( 0, dot ) : name + ".unpacked" );

    if ( always || !directory.exists() || directory.lastModified() < file.lastModified() )
    {
      ZipFile zip = new ZipFile( file );
      try
      {
        for ( Enumeration entries = zip.entries(); entries.hasMoreElements(); )
        {
          ZipEntry entry = (ZipEntry) entries.nextElement();
          File target = new File( directory, entry.getName() );

          if ( !target.getCanonicalPath().startsWith( directory.getCanonicalPath() ) )
            throw new IOException( "Entry outside the archive's folder: " + entry.getName() );

          if ( entry.isDirectory() )
            target.mkdirs();
          else
          {
            IOUtils.makePath( target );
            InputStream in = zip.getInputStream( entry );
            OutputStream out = new FileOutputStream( target );
            try
            {
              IOUtils.pipe( in, out );
            }
            finally
            {
              in.close();
              out.close();
            }
          }
        }
      }
      finally
      {
        zip.close();
      }
    }

    return directory.toURI().toURL();
  }

  public ApplicationServerTransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public RMIServer getRMIServer()
  {
    return rmiServer;
  }

  public HttpServer getHttpServer()
  {
    return httpServer;
  }

  public JMSServer getJMSServer()
  {
    return jmsServer;
  }

  public PrintWriter getErrorWriter()
  {
    return errorWriter;
  }

  public long getClusterID()
  {
    return OC4JServer.getNodeId();
  }

  /**
   * Whether stateful session beans may be passivated to disk when their container is full.
   */
  public boolean getSFSBEnablePassivation()
  {
    return SystemUtils.getSystemBoolean( "sfsb.passivation", true );
  }

  /**
   * The listener of the cluster on that multicast group and port, started on first use.
   */
  public synchronized ClusterListener getClusterListener( InetAddress address, int port, long id )
    throws InstantiationException
  {
    String key = address.getHostAddress() + ":" + port;
    ClusterListener listener = (ClusterListener) clusterListeners.get( key );

    if ( listener == null )
    {
      try
      {
        listener = new ClusterListener( this, address, port, id );
      }
      catch ( Exception e )
      {
        throw new InstantiationException( "Error joining the cluster at " + key + ": " + e.getMessage() );
      }
      clusterListeners.put( key, listener );
      new ApplicationServerThread( null, listener, "ClusterListener" ).start();
    }

    return listener;
  }

  /**
   * The application of that name, or null when there is none.
   */
  public Application getApplication( String name, ErrorHandler errorHandler )
    throws InstantiationException
  {
    return (Application) applications.get( name );
  }

  /**
   * The applications by name.
   */
  public Map getApplications( ErrorHandler errorHandler )
  {
    synchronized ( applications )
    {
      return new LinkedHashMap( applications );
    }
  }

  public Collection getApplicationNames()
  {
    synchronized ( applications )
    {
      return new ArrayList( applications.keySet() );
    }
  }

  /**
   * Makes a deployed application one of the server's.
   */
  public void addApplication( EnterpriseArchive archive, Application application, ErrorHandler errorHandler )
  {
    applications.put( application.getName(), application );
  }

  /**
   * Stops an application and forgets it.
   */
  public void uninstall( Application application )
  {
    applications.remove( application.getName() );
    application.destroy();
  }

  /**
   * Deployments run one at a time; enterDeploymentArea waits for the one in progress to end. An
   * interrupt does not end the wait (the caller leaves the area in any case); the thread keeps it.
   */
  public void enterDeploymentArea()
  {
    boolean interrupted = false;
    synchronized ( deploymentArea )
    {
      while ( inDeployment )
      {
        try
        {
          deploymentArea.wait();
        }
        catch ( InterruptedException e )
        {
          interrupted = true;
        }
      }
      inDeployment = true;
    }
    if ( interrupted )
      Thread.currentThread().interrupt();
  }

  public void exitDeploymentArea()
  {
    synchronized ( deploymentArea )
    {
      inDeployment = false;
      deploymentArea.notifyAll();
    }
  }

  /**
   * Counts the compilations of application code in progress, during which the server's streams
   * and permissions are shielded from that code.
   */
  public synchronized void addSecurityLayer()
  {
    securityLayers++;
  }

  public synchronized void removeSecurityLayer()
  {
    securityLayers--;
  }

  /**
   * Sends System.out and System.err to the stream while code runs that prints (a compiler), and
   * returns the stream to give back to popSystemStream.
   */
  public synchronized PrintStream pushSystemStream( PrintStream stream )
  {
    PrintStream previous = System.out;
    System.setOut( stream );
    System.setErr( stream );
    return previous;
  }

  public synchronized void popSystemStream( PrintStream previous )
  {
    System.setOut( previous );
    System.setErr( previous );
  }

'''
p=p.replace('  public void log( String message )\n', members+'  public void log( String message )\n',1)
# The RMI server (rmi.xml from <rmi-config>): started before the applications, so that their
# contexts bind for remote use, and stopped with the server.
p=p.replace('import com.dorbevel.server.rmi.RMIServer;\n','import com.dorbevel.server.rmi.RMIServer;\nimport com.dorbevel.server.rmi.RMIServerConfig;\n',1)
p=p.replace('  public RMIServer rmiServer;\n','  public RMIServer rmiServer;\n  private boolean launchRMI;\n',1)
p=p.replace('    this.shutdownTimeoutMillis = shutdownTimeoutMillis;\n','    this.shutdownTimeoutMillis = shutdownTimeoutMillis;\n    this.launchRMI = launchRMI;\n',1)
anchor='    initUserManager( xmlConfig );\n' if '    initUserManager( xmlConfig );\n' in p else '    XMLApplicationServerConfig xmlConfig = (XMLApplicationServerConfig) config;\n'
p=p.replace(anchor,anchor+'''
    if ( launchRMI )
      startRMIServer( xmlConfig );
''',1)
p=p.replace('  public void log( String message )\n','''  /**
   * Listens for RMI on the host and port of the rmi.xml server.xml names (port.rmi overrides the
   * port); without one the server has no RMI server.
   */
  private void startRMIServer( XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    RMIServerConfig rmiConfig = xmlConfig.getRMIServerConfig();

    if ( rmiConfig == null )
      return;

    try
    {
      rmiServer = new RMIServer( this, rmiConfig );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error starting the RMI server on port " + rmiConfig.getPort() + ": " + e.getMessage() );
    }
    log( "RMI server listening on port " + rmiServer.port );
  }

  public void log( String message )
''',1)
p=p.replace('    if ( instance == this )\n      instance = null;\n','''    if ( rmiServer != null )
      rmiServer.destroy();

    if ( instance == this )
      instance = null;
''',1)
# The web server (the web sites of server.xml's <web-site> elements): started once the
# applications are, since the sites' web applications belong to them; stopped with the server.
p=p.replace('    shutdownHook = new Thread( new Runnable()\n','''    if ( !xmlConfig.getWebSiteConfigs().isEmpty() )
    {
      httpServer = new HttpServer( this, xmlConfig );
      httpServer.start();
    }

    shutdownHook = new Thread( new Runnable()
''',1)
p=p.replace('    if ( instance == this )\n      instance = null;\n','''    if ( httpServer != null )
      httpServer.destroy();

    if ( instance == this )
      instance = null;
''',1)
# The JMS server (jms.xml from <jms-config>): started once the default application exists, whose
# context gets the factories and destinations at their locations, and before the other
# applications, whose message-driven beans use it; stopped with the server.
p=p.replace('    applications.put( defaultApplication.getName(), defaultApplication );\n','''    applications.put( defaultApplication.getName(), defaultApplication );

    startJMSServer( xmlConfig );
''',1)
p=p.replace('  public void log( String message )\n','''  /**
   * Listens for JMS clients on the host and port of the jms.xml server.xml names (port.jms
   * overrides the port under OPMN) and binds its connection factories and destinations in the
   * default application's context; without one the server has no JMS server.
   */
  private void startJMSServer( XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    com.dorbevel.server.jms.XMLJMSServerConfig jmsConfig = xmlConfig.getJMSServerConfig();

    if ( jmsConfig == null )
      return;

    jmsServer = new JMSServer( jmsConfig, getUserManager() );
    try
    {
      jmsServer.bind( defaultApplication.getContext() );
    }
    catch ( javax.naming.NamingException e )
    {
      jmsServer.close();
      jmsServer = null;
      throw new InstantiationException( "Error binding the JMS factories and destinations: " + e.getMessage() );
    }
    log( "JMS server listening on port " + jmsServer.getSocket().getLocalPort() );
  }

  public void log( String message )
''',1)
p=p.replace('    if ( instance == this )\n      instance = null;\n','''    if ( jmsServer != null )
      jmsServer.close();

    if ( instance == this )
      instance = null;
''',1)
open(out,'w').write(p)
