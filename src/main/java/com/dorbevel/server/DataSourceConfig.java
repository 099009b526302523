package com.dorbevel.server;

import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;

/**
 * One data source of a data-sources file: the class to instantiate and the JNDI locations to bind
 * it at, the driver, URL and login it connects with, and the pool settings. A &lt;data-source&gt;
 * element gives the declared one; XMLDataSourcesConfig derives the implicit XA, pooled and EJB
 * ones from its xa-location, pooled-location and ejb-location. The element's attributes:
 * class, name, location, xa-location, pooled-location, ejb-location, source-location,
 * xa-source-location, connection-driver, url, username, password, schema, min-connections,
 * max-connections (0: no limit), max-connect-attempts, connection-retry-interval,
 * inactivity-timeout, wait-timeout (-1: wait for ever, 0: fail at once) and
 * clean-available-connections-threshold in seconds, rac-enabled and taskmanager-interval (the
 * pool cleanup's period in milliseconds); its children: &lt;property name value&gt; (set on the
 * data source) and &lt;fatal-error-codes&gt;.
 */
public class DataSourceConfig implements Serializable, JDBCResourceCallBackIf
{
  private boolean implicit;
  private boolean isDefault;
  private String className;
  private String name;
  private String location;
  private String xaLocation;
  private String pooledLocation;
  private String ejbLocation;
  private String sourceLocation;
  private String xaSourceLocation;
  private String connectionDriver;
  private String url;
  private String username;
  /**
   * As written in the file, possibly naming a user whose password it stands for.
   */
  private String password;
  private String schema;
  private int minConnections;
  private int maxConnections;
  private int maxConnectionAttempts = 3;
  private long connectionRetryInterval = 1000;
  private int inactivityTimeout = 60;
  private long waitTimeout = 60000;
  private int cleanAvailableConnectionsThreshold = 30;
  private boolean racEnabled;
  private long taskManagerInterval;
  private Properties properties = new Properties();
  private FatalErrorCodesConfig fatalErrorCodes;

  /**
   * A config built in code; implicit ones are derived from a declared one and not written back.
   */
  public DataSourceConfig( boolean implicit )
  {
    this.implicit = implicit;
  }

  /**
   * The config of a &lt;data-source&gt; element, which must name its class and location.
   */
  public DataSourceConfig( Node node ) throws InstantiationException
  {
    className = XMLUtils.getNodeAttribute( node, "class" );
    name = XMLUtils.getNodeAttribute( node, "name" );
    location = XMLUtils.getNodeAttribute( node, "location" );
    xaLocation = XMLUtils.getNodeAttribute( node, "xa-location" );
    pooledLocation = XMLUtils.getNodeAttribute( node, "pooled-location" );
    ejbLocation = XMLUtils.getNodeAttribute( node, "ejb-location" );
    sourceLocation = XMLUtils.getNodeAttribute( node, "source-location" );
    xaSourceLocation = XMLUtils.getNodeAttribute( node, "xa-source-location" );
    connectionDriver = XMLUtils.getNodeAttribute( node, "connection-driver" );
    url = XMLUtils.getNodeAttribute( node, "url" );
    username = XMLUtils.getNodeAttribute( node, "username" );
    password = XMLUtils.getNodeAttribute( node, "password" );
    schema = XMLUtils.getNodeAttribute( node, "schema" );
    if ( className == null || location == null )
      throw new InstantiationException( "A data-source needs a class and a location (" + ( name == null ? location : name ) + ")" );

    minConnections = intAttribute( node, "min-connections", minConnections );
    maxConnections = intAttribute( node, "max-connections", maxConnections );
    maxConnectionAttempts = intAttribute( node, "max-connect-attempts", maxConnectionAttempts );
    connectionRetryInterval = intAttribute( node, "connection-retry-interval", (int) ( connectionRetryInterval / 1000 ) ) * 1000L;
    inactivityTimeout = intAttribute( node, "inactivity-timeout", inactivityTimeout );
    int wait = intAttribute( node, "wait-timeout", (int) ( waitTimeout / 1000 ) );
    waitTimeout = wait < 0 ? -1 : wait * 1000L;
    cleanAvailableConnectionsThreshold = intAttribute( node, "clean-available-connections-threshold", cleanAvailableConnectionsThreshold );
    racEnabled = "true".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "rac-enabled" ) );
    taskManagerInterval = intAttribute( node, "taskmanager-interval", 0 );

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      if ( child.getNodeName().equals( "property" ) )
        properties.setProperty( XMLUtils.getNodeAttribute( child, "name" ), XMLUtils.getNodeAttribute( child, "value" ) );
      else if ( child.getNodeName().equals( FatalErrorCodesConfig.ROOT_NODE_NAME ) )
        fatalErrorCodes = new FatalErrorCodesConfig( child );
    }
  }

  private static int intAttribute( Node node, String name, int defaultValue ) throws InstantiationException
  {
    String value = XMLUtils.getNodeAttribute( node, name );
    return value == null ? defaultValue : XMLUtils.parseInt( name, value );
  }

  /**
   * Writes the &lt;data-source&gt; element: the attributes that are set or differ from their
   * defaults, then the properties and fatal error codes.
   */
  public void writeXML( PrintWriter pw, String indent )
  {
    pw.print( indent + "<data-source" );
    writeAttribute( pw, "class", className );
    writeAttribute( pw, "name", name );
    writeAttribute( pw, "location", location );
    writeAttribute( pw, "xa-location", xaLocation );
    writeAttribute( pw, "pooled-location", pooledLocation );
    writeAttribute( pw, "ejb-location", ejbLocation );
    writeAttribute( pw, "source-location", sourceLocation );
    writeAttribute( pw, "xa-source-location", xaSourceLocation );
    writeAttribute( pw, "connection-driver", connectionDriver );
    writeAttribute( pw, "url", url );
    writeAttribute( pw, "username", username );
    writeAttribute( pw, "password", password );
    writeAttribute( pw, "schema", schema );
    if ( minConnections != 0 )
      writeAttribute( pw, "min-connections", String.valueOf( minConnections ) );
    if ( maxConnections != 0 )
      writeAttribute( pw, "max-connections", String.valueOf( maxConnections ) );
    if ( maxConnectionAttempts != 3 )
      writeAttribute( pw, "max-connect-attempts", String.valueOf( maxConnectionAttempts ) );
    if ( connectionRetryInterval != 1000 )
      writeAttribute( pw, "connection-retry-interval", String.valueOf( connectionRetryInterval / 1000 ) );
    if ( inactivityTimeout != 60 )
      writeAttribute( pw, "inactivity-timeout", String.valueOf( inactivityTimeout ) );
    if ( waitTimeout != 60000 )
      writeAttribute( pw, "wait-timeout", String.valueOf( waitTimeout < 0 ? -1 : waitTimeout / 1000 ) );
    if ( cleanAvailableConnectionsThreshold != 30 )
      writeAttribute( pw, "clean-available-connections-threshold", String.valueOf( cleanAvailableConnectionsThreshold ) );
    if ( racEnabled )
      writeAttribute( pw, "rac-enabled", "true" );
    if ( taskManagerInterval != 0 )
      writeAttribute( pw, "taskmanager-interval", String.valueOf( taskManagerInterval ) );

    if ( properties.isEmpty() && fatalErrorCodes == null )
    {
      pw.println( " />" );
      return;
    }
    pw.println( ">" );
    for ( Iterator i = properties.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry property = (Map.Entry) i.next();
      pw.println( indent + "\t<property name=\"" + XMLUtils.encode( (String) property.getKey() ) + "\" value=\"" + XMLUtils.encode( (String) property.getValue() ) + "\" />" );
    }
    if ( fatalErrorCodes != null )
      pw.println( indent + "\t" + fatalErrorCodes.createXML() );
    pw.println( indent + "</data-source>" );
  }

  private static void writeAttribute( PrintWriter pw, String name, String value )
  {
    if ( value != null )
      pw.print( " " + name + "=\"" + XMLUtils.encode( value ) + "\"" );
  }

  public boolean isImplicit()
  {
    return implicit;
  }

  /**
   * Whether this is the application's default data source.
   */
  public boolean isDefault()
  {
    return isDefault;
  }

  public void setDefault( boolean isDefault )
  {
    this.isDefault = isDefault;
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName( String className )
  {
    this.className = className;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The name its JDBCResource managed object shows.
   */
  public String getDisplayName()
  {
    return name;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation( String location )
  {
    this.location = location;
  }

  public String getXALocation()
  {
    return xaLocation;
  }

  public String getPooledLocation()
  {
    return pooledLocation;
  }

  public void setPooledLocation( String pooledLocation )
  {
    this.pooledLocation = pooledLocation;
  }

  public String getEJBLocation()
  {
    return ejbLocation;
  }

  /**
   * The location of the data source this one is built on (the declared one, for the XA and
   * pooled ones).
   */
  public String getSourceLocation()
  {
    return sourceLocation;
  }

  public void setSourceLocation( String sourceLocation )
  {
    this.sourceLocation = sourceLocation;
  }

  /**
   * The location of the XA data source an EJB (container-managed) data source takes its
   * connections from.
   */
  public String getXASourceLocation()
  {
    return xaSourceLocation;
  }

  public void setXASourceLocation( String xaSourceLocation )
  {
    this.xaSourceLocation = xaSourceLocation;
  }

  /**
   * The class name of the JDBC driver, or null to connect through DriverManager.
   */
  public String getConnectionDriver()
  {
    return connectionDriver;
  }

  public String getURL()
  {
    return url;
  }

  public void setURL( String url )
  {
    this.url = url;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername( String username )
  {
    this.username = username;
  }

  /**
   * The password in clear: a password written as "->user" (or "->!literal") is decoded through
   * the server's SecuritySensitive once the server has set it up.
   */
  public String getPassword()
  {
    SecuritySensitive decoder = SecuritySensitive.global();
    return decoder == null ? password : decoder.decode( password );
  }

  /**
   * The password as written in the file.
   */
  public String getObfuscatedPassword()
  {
    return password;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  /**
   * The database schema file (column types, key syntax) for container-managed beans, or null.
   */
  public String getSchema()
  {
    return schema;
  }

  public int getMinConnections()
  {
    return minConnections;
  }

  public void setMinConnections( int minConnections )
  {
    this.minConnections = minConnections;
  }

  public int getMaxConnections()
  {
    return maxConnections;
  }

  public void setMaxConnections( int maxConnections )
  {
    this.maxConnections = maxConnections;
  }

  public int getMaxConnectionAttempts()
  {
    return maxConnectionAttempts;
  }

  public void setMaxConnectionAttempts( int maxConnectionAttempts )
  {
    this.maxConnectionAttempts = maxConnectionAttempts;
  }

  /**
   * Milliseconds between attempts to connect.
   */
  public long getConnectionRetryInterval()
  {
    return connectionRetryInterval;
  }

  public void setConnectionRetryInterval( long connectionRetryInterval )
  {
    this.connectionRetryInterval = connectionRetryInterval;
  }

  /**
   * Seconds a free pooled connection may stay unused.
   */
  public int getInactivityTimeout()
  {
    return inactivityTimeout;
  }

  public void setInactivityTimeout( int inactivityTimeout )
  {
    this.inactivityTimeout = inactivityTimeout;
  }

  /**
   * Milliseconds to wait for a connection when the pool is at its maximum; -1 waits for ever,
   * 0 fails at once.
   */
  public long getWaitTimeout()
  {
    return waitTimeout;
  }

  public void setWaitTimeout( long waitTimeout )
  {
    this.waitTimeout = waitTimeout;
  }

  public int getCleanAvailableConnectionsThreshold()
  {
    return cleanAvailableConnectionsThreshold;
  }

  public void setCleanAvailableConnectionsThreshold( int cleanAvailableConnectionsThreshold )
  {
    this.cleanAvailableConnectionsThreshold = cleanAvailableConnectionsThreshold;
  }

  public boolean isRacEnabled()
  {
    return racEnabled;
  }

  public void setRacEnabled( boolean racEnabled )
  {
    this.racEnabled = racEnabled;
  }

  /**
   * Milliseconds between the pool's cleanups; 0 takes the server's task manager interval.
   */
  public long getTaskManagerInterval()
  {
    return taskManagerInterval;
  }

  public void setTaskManagerInterval( long taskManagerInterval )
  {
    this.taskManagerInterval = taskManagerInterval;
  }

  /**
   * The &lt;property&gt; values, by name, to set on the data source.
   */
  public Properties getProperties()
  {
    return properties;
  }

  /**
   * The error codes that mean the database connection is lost, or null.
   */
  public FatalErrorCodesConfig getFatalErrorCodes()
  {
    return fatalErrorCodes;
  }

  public void setFatalErrorCodes( FatalErrorCodesConfig fatalErrorCodes )
  {
    this.fatalErrorCodes = fatalErrorCodes;
  }
}
