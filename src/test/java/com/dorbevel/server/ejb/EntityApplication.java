/*
 * A JUnit rule that builds a complete server home in a temporary folder, starts the server there
 * and takes everything down again. before() creates the two tables the beans fill themselves,
 * writes the server configuration and application descriptors, copies the compiled classes into
 * the unpacked modules, then launches the server. If any step fails, before() undoes the tables,
 * system properties and folder itself; otherwise after() does this. Tests reach the running server
 * over HTTP with front and get, over RMI with remoteContext, and reach the database directly with
 * rows and update. Every table name carries suffix.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.rules.ExternalResource;

/**
 * A server started from its command line in a temporary folder, on free loopback ports (the rule
 * of a test class: from before its first test to after its last), with the
 * application "ejbsamples": an unpacked EAR whose ejb-jar holds the container-managed entities
 * Customer and Order (a one-to-many relation, an EJB QL finder, an ejbSelect of an int), the
 * bean-managed Account and the message-driven Recorder (listening on jms/shopQueue) and
 * TopicRecorder (on jms/shopTopic), whose web
 * module "shop-web" at /shop maps ShopFrontServlet (/front), and with the application client
 * module "shop-client". The
 * entities live on the PostgreSQL of this machine (data source jdbc/test, tables made by the
 * container), in tables named with a suffix of this run, dropped at the end. Only the role clerk
 * may remove orders; a customer's setCity runs in its caller's transaction, or without one.
 * principals.xml has the user admin (password welcome, group administrators) and no anonymous
 * user.
 */
public class EntityApplication
  extends ExternalResource
{
  /**
   * The only user in principals.xml. The message-driven beans log in to their connection factories
   * as this user, and remoteContext logs in as this user too.
   */
  public static final String USER = "admin";
  public static final String PASSWORD = "welcome";
  /**
   * The same URL serves the server's data source and the direct connections of rows and update.
   */
  public static final String DATABASE = "jdbc:postgresql://127.0.0.1:5432/test";

  /**
   * before() replaces every "P." with this class's package and both table names with the suffixed
   * names. Account and both message-driven beans read their table from the env-entry table. The
   * selector keeps messages whose kind property is 'skip' away from Recorder. Under the EJB rules,
   * setCity's explicit Supports entry takes precedence over Customer's wildcard Required entry.
   * Order's EJB QL uses its schema name Ordr, not its ejb-name.
   */
  private static final String EJB_JAR = "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
    + "<ejb-jar><enterprise-beans>"
    + "<entity><ejb-name>Customer</ejb-name><local-home>P.CustomerLocalHome</local-home><local>P.CustomerLocal</local><ejb-class>P.CustomerBean</ejb-class>"
    + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>"
    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Customer</abstract-schema-name>"
    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>city</field-name></cmp-field><primkey-field>id</primkey-field>"
    + "<query><query-method><method-name>findByCity</method-name><method-params><method-param>java.lang.String</method-param></method-params></query-method>"
    + "<ejb-ql>SELECT OBJECT(c) FROM Customer c WHERE c.city = ?1</ejb-ql></query></entity>"
    + "<entity><ejb-name>Order</ejb-name><local-home>P.OrderLocalHome</local-home><local>P.OrderLocal</local><ejb-class>P.OrderBean</ejb-class>"
    + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>"
    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Ordr</abstract-schema-name>"
    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>amount</field-name></cmp-field><primkey-field>id</primkey-field>"
    + "<query><query-method><method-name>ejbSelectAmount</method-name><method-params><method-param>java.lang.String</method-param></method-params></query-method>"
    + "<ejb-ql>SELECT o.amount FROM Ordr o WHERE o.id = ?1</ejb-ql></query></entity>"
    + "<entity><ejb-name>Account</ejb-name><home>P.AccountHome</home><remote>P.Account</remote><ejb-class>P.AccountBean</ejb-class>"
    + "<persistence-type>Bean</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant>"
    + "<env-entry><env-entry-name>table</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>ENT_ACCOUNT</env-entry-value></env-entry>"
    + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></entity>"
    + "<message-driven><ejb-name>Recorder</ejb-name><ejb-class>P.RecorderBean</ejb-class><transaction-type>Container</transaction-type>"
    + "<message-selector>kind IS NULL OR kind &lt;&gt; 'skip'</message-selector>"
    + "<message-driven-destination><destination-type>javax.jms.Queue</destination-type></message-driven-destination>"
    + "<env-entry><env-entry-name>table</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>ENT_MESSAGE</env-entry-value></env-entry>"
    + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></message-driven>"
    + "<message-driven><ejb-name>TopicRecorder</ejb-name><ejb-class>P.RecorderBean</ejb-class><transaction-type>Container</transaction-type>"
    + "<message-driven-destination><destination-type>javax.jms.Topic</destination-type></message-driven-destination>"
    + "<env-entry><env-entry-name>table</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>ENT_MESSAGE</env-entry-value></env-entry>"
    + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></message-driven>"
    + "</enterprise-beans><relationships><ejb-relation><ejb-relation-name>Customer-Orders</ejb-relation-name>"
    + "<ejb-relationship-role><multiplicity>One</multiplicity><relationship-role-source><ejb-name>Customer</ejb-name></relationship-role-source>"
    + "<cmr-field><cmr-field-name>orders</cmr-field-name><cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
    + "<ejb-relationship-role><multiplicity>Many</multiplicity><relationship-role-source><ejb-name>Order</ejb-name></relationship-role-source>"
    + "<cmr-field><cmr-field-name>customer</cmr-field-name></cmr-field></ejb-relationship-role></ejb-relation></relationships>"
    + "<assembly-descriptor><security-role><role-name>clerk</role-name></security-role><method-permission><role-name>clerk</role-name>"
    + "<method><ejb-name>Order</ejb-name><method-intf>Local</method-intf><method-name>remove</method-name></method></method-permission>" + required( "Customer" ) + "<container-transaction><method><ejb-name>Customer</ejb-name><method-name>setCity</method-name></method>"
    + "<trans-attribute>Supports</trans-attribute></container-transaction>" + required( "Order" ) + required( "Account" )
    + required( "Recorder" ) + required( "TopicRecorder" ) + "</assembly-descriptor></ejb-jar>";

  /**
   * Customer and Order map to tables that before() suffixes. Each jdbc/shop reference maps to the
   * data source's ejb-location jdbc/test. The message-driven beans are bound to the destinations
   * and connection factories named in jms.xml.
   */
  private static final String ORION_EJB_JAR = "<orion-ejb-jar><enterprise-beans>"
    + "<entity-deployment name=\"Customer\" table=\"ENT_CUSTOMER\" /><entity-deployment name=\"Order\" table=\"ENT_ORDER\" />"
    + "<entity-deployment name=\"Account\"><resource-ref-mapping name=\"jdbc/shop\" location=\"jdbc/test\" /></entity-deployment>"
    + "<message-driven-deployment name=\"Recorder\" destination-location=\"jms/shopQueue\" connection-factory-location=\"jms/QueueConnectionFactory\""
    + " res-user=\"" + USER + "\" res-password=\"" + PASSWORD + "\"><resource-ref-mapping name=\"jdbc/shop\" location=\"jdbc/test\" /></message-driven-deployment>"
    + "<message-driven-deployment name=\"TopicRecorder\" destination-location=\"jms/shopTopic\" connection-factory-location=\"jms/TopicConnectionFactory\""
    + " res-user=\"" + USER + "\" res-password=\"" + PASSWORD + "\"><resource-ref-mapping name=\"jdbc/shop\" location=\"jdbc/test\" /></message-driven-deployment>"
    + "</enterprise-beans></orion-ejb-jar>";

  /**
   * ejb-link ties each local reference to the bean of that ejb-name in the same application.
   */
  private static final String WEB_XML = "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
    + "<web-app><servlet><servlet-name>front</servlet-name><servlet-class>P.ShopFrontServlet</servlet-class></servlet>"
    + "<servlet-mapping><servlet-name>front</servlet-name><url-pattern>/front</url-pattern></servlet-mapping>"
    + localRef( "Customer" ) + localRef( "Order" ) + "</web-app>";

  /**
   * Copied as .class files into the ejb module. ShopFrontServlet goes to the web module
   * separately.
   */
  private static final Class[] BEAN_CLASSES = { CustomerLocal.class, CustomerLocalHome.class, CustomerBean.class, OrderLocal.class,
    OrderLocalHome.class, OrderBean.class, Account.class, AccountHome.class, AccountBean.class, RecorderBean.class, ContainerManagedBean.class };

  /**
   * These are set by before() and read by tests. They have no values until before() runs.
   */
  public File home;
  public ApplicationServer server;
  public int httpPort;
  public int rmiPort;

  /**
   * Appended to the names of the tables of this run.
   */
  public final String suffix = "_" + Long.toString( System.nanoTime() & 0xffffffffL, 36 );

  /**
   * A snapshot taken before the server starts, so cleanup can remove the system properties set
   * since then.
   */
  private Properties properties;

  private static String required( String bean )
  {
    // The wildcard * covers every method of the bean.
    return "<container-transaction><method><ejb-name>" + bean + "</ejb-name><method-name>*</method-name></method>"
      + "<trans-attribute>Required</trans-attribute></container-transaction>";
  }

  private static String localRef( String bean )
  {
    // For example, localRef("Order") gives the name ejb/Order, the interfaces P.OrderLocalHome and
    // P.OrderLocal, and the link Order.
    return "<ejb-local-ref><ejb-ref-name>ejb/" + bean + "</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type>"
      + "<local-home>P." + bean + "LocalHome</local-home><local>P." + bean + "Local</local><ejb-link>" + bean + "</ejb-link></ejb-local-ref>";
  }

  /**
   * Starts the server, as the rule of a test class.
   */
  protected void before()
    throws Exception
  {
    // Cloned first, so the snapshot holds none of the properties that the launch sets.
    properties = (Properties) System.getProperties().clone();
    home = Files.createTempDirectory( "entities" ).toFile();
    // The ports are chosen before the configuration that contains them is written.
    httpPort = InDefaultApplication.freePort();
    rmiPort = InDefaultApplication.freePort();
    // The trailing dot makes each "P." become, for example, com.dorbevel.server.ejb.
    String pkg = EntityApplication.class.getPackage().getName() + ".";
    try
    {
      // Only the tables the beans write themselves are made here. Customer and Order tables are
      // left to the container through autocreate-tables.
      update( "create table " + table( "ENT_ACCOUNT" ) + " (owner varchar(40) primary key, balance integer)" );
      update( "create table " + table( "ENT_MESSAGE" ) + " (text varchar(40), redelivered boolean)" );

      // deployment-directory and the application path are relative to the config folder.
      // auto-start deploys ejbsamples at launch.
      write( "config/server.xml", "<application-server deployment-directory=\"../deployments\"><rmi-config path=\"./rmi.xml\" />"
        + "<jms-config path=\"./jms.xml\" /><principals path=\"./principals.xml\" /><global-application name=\"default\" path=\"application.xml\" />"
        + "<application name=\"ejbsamples\" path=\"../ejbsamples\" auto-start=\"true\" /><web-site path=\"./web-site.xml\" /></application-server>" );
      write( "config/application.xml", "<orion-application autocreate-tables=\"true\"><data-sources path=\"./data-sources.xml\" /></orion-application>" );
      // jdbc/test is the ejb-location that the beans' reference mappings and the default data
      // source name. The user matches the direct connections of rows and update.
      write( "config/data-sources.xml", "<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"test\" location=\"jdbc/testCore\""
        + " xa-location=\"jdbc/xa/testXA\" ejb-location=\"jdbc/test\" connection-driver=\"org.postgresql.Driver\" url=\"" + DATABASE + "\""
        + " username=\"postgres\" /></data-sources>" );
      // remoteContext connects to this host and port.
      write( "config/rmi.xml", "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
      // The JMS port is chosen here and not kept. Only the locations matter to the beans.
      write( "config/jms.xml", "<jms-server host=\"127.0.0.1\" port=\"" + InDefaultApplication.freePort() + "\">"
        + "<queue name=\"Shop Queue\" location=\"jms/shopQueue\" /><topic name=\"Shop Topic\" location=\"jms/shopTopic\" />"
        + "<queue-connection-factory location=\"jms/QueueConnectionFactory\" /><topic-connection-factory location=\"jms/TopicConnectionFactory\" /></jms-server>" );
      // There is only one user, and there is no anonymous user.
      write( "config/principals.xml", "<principals><groups><group name=\"administrators\" /></groups><users><user username=\"" + USER + "\" password=\"" + PASSWORD + "\">"
        + "<group-membership group=\"administrators\" /></user></users></principals>" );
      // The root /shop agrees with the context root in application.xml and with the path front
      // requests.
      write( "config/web-site.xml", "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\">"
        + "<web-app application=\"ejbsamples\" name=\"shop-web\" root=\"/shop\" /></web-site>" );

      // Each module is an unpacked folder: shop-ejb, shop-web and the client shop-client.
      write( "ejbsamples/META-INF/application.xml", "<application><display-name>ejbsamples</display-name><module><ejb>shop-ejb</ejb></module>"
        + "<module><web><web-uri>shop-web</web-uri><context-root>/shop</context-root></web></module><module><java>shop-client</java></module></application>" );
      write( "ejbsamples/shop-client/META-INF/application-client.xml", "<application-client><display-name>shop client</display-name></application-client>" );
      write( "ejbsamples/META-INF/orion-application.xml", "<orion-application default-data-source=\"jdbc/test\" />" );
      // The package is replaced first, then the account and message table names.
      write( "ejbsamples/shop-ejb/META-INF/ejb-jar.xml", EJB_JAR.replace( "P.", pkg ).replace( "ENT_ACCOUNT", table( "ENT_ACCOUNT" ) )
        .replace( "ENT_MESSAGE", table( "ENT_MESSAGE" ) ) );
      write( "ejbsamples/shop-ejb/META-INF/orion-ejb-jar.xml", ORION_EJB_JAR.replace( "ENT_CUSTOMER", table( "ENT_CUSTOMER" ) ).replace( "ENT_ORDER", table( "ENT_ORDER" ) ) );
      write( "ejbsamples/shop-web/WEB-INF/web.xml", WEB_XML.replace( "P.", pkg ) );
      // Each class lands under its package path below the module folder, for example
      // shop-ejb/com/dorbevel/server/ejb/AccountBean.class.
      for ( int i = 0; i < BEAN_CLASSES.length; i++ )
        copy( BEAN_CLASSES[i], "ejbsamples/shop-ejb/" );
      copy( ShopFrontServlet.class, "ejbsamples/shop-web/WEB-INF/classes/" );

      // as OC4JServer.main does before it launches
      ApplicationServer.initConsole();
      // Uses the configuration path written above, with verbosity 0.
      server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );
    }
    catch ( Exception | Error e )
    {
      // ExternalResource does not call after() when before() throws, so the cleanup runs here
      // before the original exception is rethrown.
      dropTables();
      InDefaultApplication.removePropertiesSince( properties );
      InDefaultApplication.delete( home );
      throw e;
    }
  }

  /**
   * The name of the table of this run.
   */
  public String table( String name )
  {
    // The suffix is the low 32 bits of nanoTime in base 36, at most 7 characters. For example,
    // ENT_ACCOUNT becomes something like ENT_ACCOUNT_1x3k9a.
    return name + suffix;
  }

  private void write( String path, String text )
    throws Exception
  {
    InDefaultApplication.write( new File( home, path ), text );
  }

  private void copy( Class type, String directory )
    throws Exception
  {
    // A class com.dorbevel.server.ejb.AccountBean becomes
    // com/dorbevel/server/ejb/AccountBean.class.
    String name = type.getName().replace( '.', '/' ) + ".class";
    File file = new File( home, directory + name );
    file.getParentFile().mkdirs();
    // The leading "/" makes the name absolute, so it is not resolved against the class's package.
    InputStream in = type.getResourceAsStream( "/" + name );
    try
    {
      // Files.copy fails if the file already exists, so each class is copied only once into the
      // fresh folder.
      Files.copy( in, file.toPath() );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The answer of ShopFrontServlet to the query.
   */
  public String front( String query )
    throws Exception
  {
    // The query is appended as given, so the caller must encode it.
    return get( "/shop/front?" + query );
  }

  public String get( String path )
    throws Exception
  {
    // Only the HTTP port from before() is used. An error status makes openStream throw instead of
    // returning a body.
    InputStream in = new URL( "http://127.0.0.1:" + httpPort + path ).openStream();
    try
    {
      // The body is decoded as UTF-8 whatever the response declares.
      return new String( in.readAllBytes(), "UTF-8" );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The naming context of the application for a client logged in as admin, over ORMI.
   */
  public Context remoteContext()
    throws NamingException
  {
    return remoteContext( "ejbsamples" );
  }

  /**
   * The naming context of the named application for a client logged in as admin, over ORMI.
   */
  public Context remoteContext( String application )
    throws NamingException
  {
    Hashtable environment = new Hashtable();
    environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory" );
    // The application name is the path of the provider URL, so another application's context can
    // be reached with remoteContext(String).
    environment.put( Context.PROVIDER_URL, "ormi://127.0.0.1:" + rmiPort + "/" + application );
    environment.put( Context.SECURITY_PRINCIPAL, USER );
    environment.put( Context.SECURITY_CREDENTIALS, PASSWORD );
    return new InitialContext( environment );
  }

  /**
   * The rows the query selects, each as its columns joined by '|', in the order of the query.
   */
  public static List rows( String sql )
    throws SQLException
  {
    // This connects straight to the database with an empty password, without going through the
    // server.
    Connection connection = DriverManager.getConnection( DATABASE, "postgres", "" );
    try
    {
      ResultSet set = connection.createStatement().executeQuery( sql );
      List rows = new ArrayList();
      while ( set.next() )
      {
        StringBuffer row = new StringBuffer();
        // The columns are joined by "|", so a row with owner x and balance 5 gives "x|5". A null
        // column appears as the text null.
        for ( int i = 1; i <= set.getMetaData().getColumnCount(); i++ )
          row.append( i > 1 ? "|" : "" ).append( set.getString( i ) );
        rows.add( row.toString() );
      }
      return rows;
    }
    finally
    {
      connection.close();
    }
  }

  public static void update( String sql )
    throws SQLException
  {
    Connection connection = DriverManager.getConnection( DATABASE, "postgres", "" );
    try
    {
      Statement statement = connection.createStatement();
      // A new connection is in auto-commit mode by default in JDBC, so the change is committed
      // before the connection closes.
      statement.executeUpdate( sql );
    }
    finally
    {
      connection.close();
    }
  }

  private void dropTables()
  {
    // These include the container-made Customer and Order tables, which before() never creates.
    String[] tables = { "ENT_ACCOUNT", "ENT_MESSAGE", "ENT_CUSTOMER", "ENT_ORDER" };
    for ( int i = 0; i < tables.length; i++ )
      try
      {
        // "if exists" covers tables not yet made when before() fails early. A failure on one table
        // does not stop the rest.
        update( "drop table if exists " + table( tables[i] ) );
      }
      catch ( SQLException e )
      {
        // the next table
      }
  }

  /**
   * Stops the server and takes away its folder, the tables of this run and the system properties
   * set since the start.
   */
  protected void after()
  {
    // The server is stopped first, and only then are the tables dropped.
    InDefaultApplication.stop( server, properties, home );
    dropTables();
  }
}
