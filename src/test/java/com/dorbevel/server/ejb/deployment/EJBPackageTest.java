/*
 * Starts one server for the whole class from a config written to a temporary directory. Each test
 * deploys an ejb-jar directory, built from the descriptor strings below, into the default
 * application's EJB container and inspects the resulting EJBPackage. The tests cover bean kinds,
 * values merged from the standard and server descriptors, both sides of a relation, table mapping,
 * transaction attributes and permissions, round-trip writing, persistence manager notification,
 * and rejected assemblies. The static server, container, home directory and module counter are
 * shared, so startServer must run before any `read`. The nested types at the end are the bean
 * classes and interfaces the descriptors name.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reads an ejb-jar with the five kinds of beans and its server descriptor as the EJB container of
 * a started server does (an EJBPackageDeployment of the module's directory), asks the model what
 * the container asks, writes it back, and breaks the assembly rules the package checks.
 */
public class EJBPackageTest
{
  /**
   * Binary-name prefix of this class's nested types, so the descriptors can name classes such as
   * the CounterHome interface as Class.forName expects them.
   */
  private static final String P = EJBPackageTest.class.getName() + "$";

  /**
   * Declares six beans of the five kinds: a stateless and a stateful session bean, a bean-managed
   * entity, two container-managed entities joined by a one-to-many relation, and a message-driven
   * bean. Its assembly descriptor gives Account a wildcard and a named permission, leaves
   * Counter.next unchecked, sets two transaction attributes of different specificity, and excludes
   * Cart.clear.
   */
  private static final String EJB_JAR =
    "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
    + "<ejb-jar><display-name>bank</display-name><enterprise-beans>"
    + "<session><ejb-name>Counter</ejb-name><home>" + P + "CounterHome</home><remote>" + P + "Counter</remote>"
    + "<ejb-class>" + P + "CounterBean</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
    + "<env-entry><env-entry-name>start</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>1</env-entry-value></env-entry>"
    + "<ejb-local-ref><ejb-ref-name>ejb/Account</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type><local-home>" + P + "AccountHome</local-home>"
    + "<local>" + P + "Account</local><ejb-link>Account</ejb-link></ejb-local-ref>"
    + "<resource-ref><res-ref-name>jdbc/Bank</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></session>"
    + "<session><ejb-name>Cart</ejb-name><local-home>" + P + "CartHome</local-home><local>" + P + "Cart</local>"
    + "<ejb-class>" + P + "CartBean</ejb-class><session-type>Stateful</session-type><transaction-type>Bean</transaction-type>"
    + "<security-identity><run-as><role-name>admin</role-name></run-as></security-identity></session>"
    + "<entity><ejb-name>Legacy</ejb-name><home>" + P + "LegacyHome</home><remote>" + P + "Legacy</remote><ejb-class>" + P + "LegacyBean</ejb-class>"
    + "<persistence-type>Bean</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant></entity>"
    + "<entity><ejb-name>Account</ejb-name><local-home>" + P + "AccountHome</local-home><local>" + P + "Account</local><ejb-class>" + P + "AccountBean</ejb-class>"
    + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant>"
    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Account</abstract-schema-name>"
    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>balance</field-name></cmp-field><primkey-field>id</primkey-field>"
    + "<query><query-method><method-name>findRich</method-name><method-params><method-param>double</method-param></method-params></query-method>"
    + "<ejb-ql>SELECT OBJECT(a) FROM Account a WHERE a.balance > ?1</ejb-ql></query></entity>"
    + "<entity><ejb-name>Customer</ejb-name><local-home>" + P + "CustomerHome</local-home><local>" + P + "Customer</local><ejb-class>" + P + "CustomerBean</ejb-class>"
    + "<persistence-type>Container</persistence-type><prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant>"
    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Customer</abstract-schema-name>"
    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>name</field-name></cmp-field><primkey-field>id</primkey-field></entity>"
    + "<message-driven><ejb-name>Listener</ejb-name><ejb-class>" + P + "ListenerBean</ejb-class><transaction-type>Container</transaction-type>"
    + "<acknowledge-mode>Auto-acknowledge</acknowledge-mode><message-driven-destination><destination-type>javax.jms.Queue</destination-type></message-driven-destination></message-driven>"
    + "</enterprise-beans><relationships><ejb-relation><ejb-relation-name>Customer-Accounts</ejb-relation-name>"
    + "<ejb-relationship-role><ejb-relationship-role-name>owner</ejb-relationship-role-name><multiplicity>One</multiplicity>"
    + "<relationship-role-source><ejb-name>Customer</ejb-name></relationship-role-source>"
    + "<cmr-field><cmr-field-name>accounts</cmr-field-name><cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
    + "<ejb-relationship-role><ejb-relationship-role-name>owned</ejb-relationship-role-name><multiplicity>Many</multiplicity><cascade-delete/>"
    + "<relationship-role-source><ejb-name>Account</ejb-name></relationship-role-source></ejb-relationship-role></ejb-relation></relationships>"
    + "<assembly-descriptor><security-role><role-name>admin</role-name></security-role><security-role><role-name>teller</role-name></security-role>"
    + "<method-permission><role-name>teller</role-name><method><ejb-name>Account</ejb-name><method-name>*</method-name></method></method-permission>"
    + "<method-permission><role-name>admin</role-name><method><ejb-name>Account</ejb-name><method-name>setBalance</method-name></method></method-permission>"
    + "<method-permission><unchecked/><method><ejb-name>Counter</ejb-name><method-name>next</method-name></method></method-permission>"
    + "<container-transaction><method><ejb-name>Account</ejb-name><method-name>*</method-name></method><trans-attribute>Mandatory</trans-attribute></container-transaction>"
    + "<container-transaction><method><ejb-name>Account</ejb-name><method-intf>Local</method-intf><method-name>setBalance</method-name>"
    + "<method-params><method-param>double</method-param></method-params></method><trans-attribute>RequiresNew</trans-attribute></container-transaction>"
    + "<exclude-list><method><ejb-name>Cart</ejb-name><method-name>clear</method-name></method></exclude-list>"
    + "</assembly-descriptor></ejb-jar>";

  /**
   * Server descriptor for the same jar. It adds locations, limits and mappings, overrides
   * Counter's start entry with 7, maps Account's balance to column BAL, gives findRich a server
   * query, and maps role teller to group staff. Legacy and Customer have no entry here.
   */
  private static final String ORION_EJB_JAR =
    "<?xml version=\"1.0\"?>\n<orion-ejb-jar deployment-version=\"10.1.2.0.2\" deployment-time=\"3e8\"><enterprise-beans>"
    + "<session-deployment name=\"Counter\" location=\"bank/Counter\" max-instances=\"10\" home-wrapper=\"CounterHome_Wrapper1\">"
    + "<ejb-ref-mapping name=\"ejb/Account\" location=\"bank/Account\" />"
    + "<resource-ref-mapping name=\"jdbc/Bank\" location=\"jdbc/BankDS\" />"
    + "<env-entry-mapping name=\"start\">7</env-entry-mapping></session-deployment>"
    + "<session-deployment name=\"Cart\" persistence-filename=\"carts\" replication=\"endOfCall\" />"
    + "<entity-deployment name=\"Account\" location=\"bank/Account\" table=\"ACCOUNTS\" data-source=\"jdbc/BankDS\" locking-mode=\"optimistic\" commit-option=\"A\">"
    + "<cmp-field-mapping name=\"balance\" persistence-name=\"BAL\" persistence-type=\"numeric(12,2)\" />"
    + "<finder-method query=\"$balance &gt; $1\" prefetch-size=\"20\"><method><ejb-name>Account</ejb-name><method-name>findRich</method-name>"
    + "<method-params><method-param>double</method-param></method-params></method></finder-method></entity-deployment>"
    + "<message-driven-deployment name=\"Listener\" destination-location=\"jms/Orders\" connection-factory-location=\"jms/QCF\" />"
    + "</enterprise-beans><assembly-descriptor><security-role-mapping name=\"teller\"><group name=\"staff\" /></security-role-mapping>"
    + "<default-method-access><security-role-mapping name=\"&lt;default-ejb-caller-role&gt;\" impliesAll=\"true\" /></default-method-access>"
    + "</assembly-descriptor></orion-ejb-jar>";

  /**
   * Copy of the system properties taken before the server starts, handed back to
   * InDefaultApplication.stop.
   */
  private static Properties properties;
  private static File home;
  private static ApplicationServer server;
  private static EJBContainer container;
  /**
   * Counts deployed modules so each read writes to a new directory (bank1, bank2, and so on),
   * because earlier modules are never removed.
   */
  private static int modules;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    // Cloned because the server may change system properties while it runs.
    properties = (Properties) System.getProperties().clone();
    home = Files.createTempDirectory( "ejbpackage" ).toFile();
    File config = new File( home, "config" );
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server deployment-directory=\"../deployments\">"
      + "<global-application name=\"default\" path=\"application.xml\" /></application-server>" );
    // The default data source jdbc/BankDS is the location the data source below binds and the one
    // the server descriptor's Account and Counter mappings use.
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application default-data-source=\"jdbc/BankDS\"><data-sources path=\"data-sources.xml\" /></orion-application>" );
    InDefaultApplication.write( new File( config, "data-sources.xml" ), "<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"bank\" "
      + "location=\"jdbc/BankDS\" connection-driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\" /></data-sources>" );
    // Verbosity 0 keeps the server quiet during the tests.
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );
    container = server.getDefaultApplication().getEJBContainer();
  }

  @AfterClass
  public static void stopServer()
  {
    InDefaultApplication.stop( server, properties, home );
  }

  /**
   * Deploys an ejb-jar directory with the descriptors (the server's one when orionEjbJar is not
   * null) into the default application's EJB container and returns its package.
   */
  private static EJBPackage read( String ejbJar, String orionEjbJar )
    throws Exception
  {
    // Pre-increment, so the first module is bank1 and no two reads share a directory.
    File module = new File( home, "bank" + ++modules );
    InDefaultApplication.write( new File( module, "META-INF/ejb-jar.xml" ), ejbJar );
    // Without a server descriptor the package is built from ejb-jar.xml alone, which the relation,
    // transaction and assembly-error tests rely on.
    if ( orionEjbJar != null )
      InDefaultApplication.write( new File( module, "META-INF/orion-ejb-jar.xml" ), orionEjbJar );

    Application application = server.getDefaultApplication();
    // Built the same way the container deploys a module directory, using the default application's
    // archive config and library class loader, so the package sees the same classes and data
    // sources as a real deployment.
    EJBPackageDeployment deployment = new EJBPackageDeployment( (EnterpriseArchive) application.getConfig(), container,
      ContextUtils.getContext( module.toURI().toURL(), false ), new EJBModule( module.getName() ), application.getLibraryClassLoader(), null, true,
      new ContextClassLoader( application.getLibraryClassLoader(), null, null, null ) );
    EJBPackage jar = deployment.getPackage();
    // as binding the homes does when no JEM server is deployed: drop the JEM bridge bean the
    // package adds to every jar
    jar.purgeJEMMDB( true );
    return jar;
  }

  /**
   * Returns the standard descriptor text when deployment is false, and the server descriptor text
   * when it is true.
   */
  private static String write( EJBPackage jar, boolean deployment )
    throws Exception
  {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter( text );
    if ( deployment )
      jar.writeOrionConfig( out );
    else
      jar.writeConfig( out );
    out.flush();
    return text.toString();
  }

  /**
   * Returns the first public method, inherited ones included, with the given name. getMethods has
   * no set order, so this is used only for names with a single overload in the type. An unknown
   * name fails the test.
   */
  private static Method method( Class type, String name )
  {
    Method[] methods = type.getMethods();
    for ( int i = 0; i < methods.length; i++ )
      if ( methods[i].getName().equals( name ) )
        return methods[i];
    throw new AssertionError( name );
  }

  @Test
  public void readsTheBeansAndAnswersTheContainer()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, ORION_EJB_JAR );

    // Each bean's kind follows from its element and its persistence-type: stateless, stateful,
    // bean-managed entity, 2.x container-managed entity, message-driven.
    assertEquals( EJBPackage.SLSB, jar.getBeanType( "Counter" ) );
    assertEquals( EJBPackage.SFSB, jar.getBeanType( "Cart" ) );
    assertEquals( EJBPackage.BMP, jar.getBeanType( "Legacy" ) );
    assertEquals( EJBPackage.CMP20, jar.getBeanType( "Account" ) );
    assertEquals( EJBPackage.MDB, jar.getBeanType( "Listener" ) );

    SessionBeanDescriptor counter = (SessionBeanDescriptor) jar.getBean( "Counter" );
    assertEquals( CounterHome.class, counter.getHome() );
    assertEquals( Counter.class, counter.getRemote() );
    assertEquals( "bank/Counter", counter.getLocation() );
    // Location, max-instances and home-wrapper come only from the server descriptor's
    // session-deployment.
    assertEquals( 10, counter.getMaxInstances() );
    assertEquals( "CounterHome_Wrapper1", counter.getHomeWrapperClassName() );
    EJBReference reference = (EJBReference) counter.getEJBReferences().get( 0 );
    assertTrue( reference.isLocal() );
    assertEquals( "bank/Account", reference.getLocation() );
    // The env-entry-mapping value 7 replaces the ejb-jar value 1 and is converted to the declared
    // env-entry-type, Integer.
    assertEquals( Integer.valueOf( 7 ), ( (com.dorbevel.server.deployment.EnvironmentEntry) counter.getEnvironmentEntries().get( 0 ) ).getValue() );
    assertEquals( "jdbc/BankDS", ( (ResourceReference) counter.getResourceReferences().get( 0 ) ).getLocation() );

    SessionBeanDescriptor cart = (SessionBeanDescriptor) jar.getBean( "Cart" );
    assertEquals( BeanDescriptor.BEAN_MANAGED_TRANSACTIONS, cart.getTransactionType() );
    assertEquals( "admin", cart.getSecurityIdentity().getSpecifiedIdentity() );
    assertEquals( "carts", cart.getPerstistenceFilename() );
    // The server descriptor's replication value endOfCall is expected to read as 3.
    assertEquals( 3, cart.getReplicationType() );

    EntityBeanDescriptor account = (EntityBeanDescriptor) jar.getBean( "Account" );
    assertEquals( "id", account.getPrimaryKey().getName() );
    assertEquals( "ACCOUNTS", account.getTableName() );
    assertEquals( EntityBeanDescriptor.OPTIMISTIC, account.getLockingMode() );
    // Commit option A, given on the entity-deployment, keeps state between transactions.
    assertTrue( account.commitOption.isCacheable() );
    // Names come back in ejb-jar order, primary key included.
    assertEquals( Arrays.asList( new String[] { "id", "balance" } ), account.getContainerManagedFieldNames() );
    Set fields = new TreeSet();
    for ( java.util.Iterator i = account.getContainerManagedFields().iterator(); i.hasNext(); )
      fields.add( ( (ContainerManagedField) i.next() ).getName() );
    // The field objects leave out the primary key id, which getPrimaryKey holds, and include the
    // synthetic relation field Customer_accounts. A set is used so their order does not matter.
    assertEquals( new TreeSet( Arrays.asList( new String[] { "Customer_accounts", "balance" } ) ), fields );
    FinderMethod finder = account.getFinderMethod( method( AccountHome.class, "findRich" ) );
    // The escaped &gt; in the server descriptor comes back as a plain > in the query text.
    assertEquals( "$balance > $1", finder.getOrionQuery() );
    assertEquals( 20, finder.getPrefetchSize() );
    assertNotNull( account.getEJBQuery( method( AccountHome.class, "findRich" ) ) );

    assertFalse( ( (EntityBeanDescriptor) jar.getBean( "Legacy" ) ).isContainerManaged() );
    MessageDrivenBeanDescriptor listener = (MessageDrivenBeanDescriptor) jar.getBean( "Listener" );
    assertEquals( "javax.jms.Queue", listener.getDestinationType() );
    assertEquals( "jms/Orders", listener.getDestinationLocation() );

    Collection found = new ArrayList();
    // Collects into found the beans whose home is AccountHome and whose kind is Entity; only
    // Account qualifies.
    jar.getBeansByInterface( found, P + "AccountHome", null, "Entity", null, true );
    assertEquals( Collections.singletonList( account ), found );
    assertSame( account, jar.getBeanByLocation( "bank/Account" ) );
  }

  @Test
  public void resolvesBothSidesOfARelation()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, null );
    EntityBeanDescriptor customer = (EntityBeanDescriptor) jar.getBean( "Customer" );
    EntityBeanDescriptor account = (EntityBeanDescriptor) jar.getBean( "Account" );

    // Given Customer and its cmr-field accounts, getPeer returns the opposite role: the Many side
    // with cascade-delete, whose source resolves to the Account bean.
    EJBRelationshipRole owned = jar.getPeer( customer, "accounts" );
    assertTrue( owned.isMany() );
    assertTrue( owned.isCascadeDelete() );
    assertSame( account, owned.getRoleSource().getResolved() );
    // the Account side has no cmr-field: the container makes one up, named after its peer
    assertTrue( owned.getRelation().isSynthetic() );
    // The synthetic field name joins the peer bean name and its cmr-field name: Customer plus
    // accounts gives Customer_accounts.
    assertEquals( "Customer_accounts", owned.getRelation().getName() );
    // Asking for the peer of the Account role leads back to Customer.
    assertSame( customer, jar.getPeer( owned.getPeer(), container ) );
  }

  @Test
  public void mapsTheFieldsOfAContainerManagedEntityToItsTableAndTheRelationToAnAssociationTable()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, ORION_EJB_JAR );
    EntityBeanDescriptor account = (EntityBeanDescriptor) jar.getBean( "Account" );
    EntityBeanDescriptor customer = (EntityBeanDescriptor) jar.getBean( "Customer" );
    // the fields find the beans they reference through the container's deployed packages
    container.addDeployment( jar.getDeployment() );
    // Schema of the data source both entities use, which the column definitions below are built
    // against.
    com.dorbevel.server.ejb.database.DatabaseSchema schema = container.getDatabaseSchema( "jdbc/BankDS" );
    account.initializeCMPFields( container );
    customer.initializeCMPFields( container );

    StringBuffer columns = new StringBuffer();
    com.dorbevel.server.ejb.database.TableIteration iteration = new com.dorbevel.server.ejb.database.TableIteration();
    // The primary key goes first. The only other field written here is balance, since synthetic
    // and association-table fields have no column in ACCOUNTS.
    account.getPrimaryKey().appendDatabaseDefinition( columns, iteration, false, container, schema, true );
    for ( java.util.Iterator i = account.getContainerManagedFields().iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) i.next();
      if ( !field.isSynthetic() && !field.isPersistedToAssociationTable() )
        field.appendDatabaseDefinition( columns, iteration, false, container, schema, false );
    }
    // id takes its SQL type from the Integer key class; balance takes its column name and type
    // from the cmp-field-mapping.
    assertEquals( "id integer primary key, BAL numeric(12,2)", columns.toString() );

    StringBuffer update = new StringBuffer();
    // A fresh iteration is used so this call does not carry over state from the column loop above.
    account.getPrimaryKey().appendFieldNames( update, new com.dorbevel.server.ejb.database.TableIteration(), 3, true );
    assertEquals( "ACCOUNTS.id = ?", update.toString() );

    // the Account side has no cmr-field, so the relation is kept in a table of its own
    ContainerManagedField accounts = customer.getContainerManagedField( "accounts", customer );
    assertEquals( ContainerManagedField.COLLECTION, accounts.getPersistenceType() );
    assertTrue( accounts.isPersistedToAssociationTable() );
    CollectionORMapping mapping = (CollectionORMapping) accounts.getORMapping();
    // The expected table name is the ejb-relation-name Customer-Accounts with its hyphen turned
    // into an underscore.
    assertEquals( "Customer_Accounts", mapping.getTableName() );
    assertFalse( mapping.isOneToManyBiSlave() );
    assertEquals( Integer.class, mapping.getKeyField().getType() );
    assertEquals( Account.class, mapping.getValueField().getType() );
    // The value side refers to Account through its location bank/Account. Account's own synthetic
    // field is kept in the same association table.
    assertEquals( "bank/Account", mapping.getValueField().getEJBReferenceHome() );
    assertTrue( account.getContainerManagedField( "Customer_accounts", account ).isPersistedToAssociationTable() );
  }

  @Test
  public void answersTransactionAttributesMostSpecificFirst()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, null );
    Method setBalance = method( Account.class, "setBalance" );

    // For setBalance called through the local view, the container-transaction naming method-intf
    // Local and the parameter list beats the wildcard one.
    assertEquals( ContainerTransaction.REQUIRES_NEW, jar.getTransactionType( "Account", setBalance, false, true ) );
    // getBalance is named only by the wildcard, so it gets Mandatory.
    assertEquals( ContainerTransaction.MANDATORY, jar.getTransactionType( "Account", method( Account.class, "getBalance" ), false, true ) );
    // the method-intf of the second one is Local: called through a remote view only the first matches
    assertEquals( ContainerTransaction.MANDATORY, jar.getTransactionType( "Account", setBalance, false, false ) );
    // no container-transaction for Counter: a session bean defaults to Supports
    assertEquals( ContainerTransaction.SUPPORTS, jar.getTransactionType( "Counter", method( Counter.class, "next" ), false, false ) );
  }

  @Test
  public void answersPermissionsUnionUncheckedAndExcluded()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, ORION_EJB_JAR );

    // The roles of every method-permission that matches are joined: teller from the wildcard and
    // admin from the named element. Sets are used because the order is not part of the answer.
    assertEquals( new TreeSet( Arrays.asList( new String[] { "admin", "teller" } ) ), new TreeSet( jar.getSecurityRoles( "Account", method( Account.class, "setBalance" ), false, true ) ) );
    assertEquals( Collections.singletonList( "teller" ), jar.getSecurityRoles( "Account", method( Account.class, "getBalance" ), false, true ) );
    // Unchecked answers with the shared Collections.EMPTY_LIST instance itself, checked here by
    // identity.
    assertSame( Collections.EMPTY_LIST, jar.getSecurityRoles( "Counter", method( Counter.class, "next" ), false, false ) );
    // An excluded method gets an empty collection.
    assertTrue( jar.getSecurityRoles( "Cart", method( Cart.class, "clear" ), false, true ).isEmpty() );
    // A method that no permission, unchecked entry or exclusion names gets null, which is distinct
    // from both empty answers.
    assertNull( jar.getSecurityRoles( "Cart", method( Cart.class, "add" ), false, true ) );
    // Groups come from the server descriptor's security-role-mapping.
    assertTrue( jar.getSecurityRole( "teller" ).getGroups().contains( "staff" ) );
  }

  @Test
  public void writesWhatItReads()
    throws Exception
  {
    EJBPackage jar = read( EJB_JAR, ORION_EJB_JAR );
    String ejbJar = write( jar, false );
    String orionEjbJar = write( jar, true );

    // Writes the package out, deploys the written text as a new module, and writes that one out
    // again; the two writes must agree.
    EJBPackage again = read( ejbJar, orionEjbJar );
    assertEquals( ejbJar, write( again, false ) );
    // The deployment-time attribute is written as a hex value that may differ between the two
    // writes, so it is stripped from both before comparing.
    assertEquals( orionEjbJar.replaceAll( "deployment-time=\"[0-9a-f]+\"", "" ), write( again, true ).replaceAll( "deployment-time=\"[0-9a-f]+\"", "" ) );
    assertEquals( jar.getBeanNames(), again.getBeanNames() );
  }

  /**
   * A message-driven bean whose res-password is the string "null" (no password) is written so that
   * it reads again.
   */
  @Test
  public void writesANullPasswordOfAMessageDrivenBeanSoItReadsAgain()
    throws Exception
  {
    String orionEjbJar = ORION_EJB_JAR.replace( "connection-factory-location=\"jms/QCF\"", "connection-factory-location=\"jms/QCF\" res-user=\"scott\" res-password=\"null\"" );
    // Read with the user and password added, write the server descriptor, then read that text
    // again; the string "null" must come back as no password.
    EJBPackage again = read( EJB_JAR, write( read( EJB_JAR, orionEjbJar ), true ) );

    MessageDrivenBeanDescriptor listener = (MessageDrivenBeanDescriptor) again.getBean( "Listener" );
    assertEquals( "scott", listener.getResUser() );
    assertNull( listener.getResPassword() );
  }

  /**
   * A persistence manager that fails to initialize its bean does not keep the next one from being
   * initialized, and the failure reaches the caller.
   */
  @Test
  public void notifiesEveryPersistenceManagerAndThrowsTheFailure()
    throws Exception
  {
    // Declares a failing persistence manager and assigns it to Customer, through a new
    // entity-deployment, and to Account, through its existing one.
    String orionEjbJar = ORION_EJB_JAR.replace( "<enterprise-beans>", "<enterprise-beans><persistence-manager name=\"failing\" class=\"" + P + "FailingPM\" />"
      + "<entity-deployment name=\"Customer\" pm-name=\"failing\" />" ).replace( "commit-option=\"A\"", "commit-option=\"A\" pm-name=\"failing\"" );
    EJBPackage jar = read( EJB_JAR, orionEjbJar );
    // The list is static, so it is cleared before the call being checked.
    FailingPM.initialized.clear();
    try
    {
      jar.notifyPMs( EJBPackage.PREINIT, null );
      fail( "no exception" );
    }
    catch ( IllegalStateException e )
    {
      // Both entities reached preInit even though the first one threw, and the
      // IllegalStateException still reached the caller.
      assertEquals( 2, FailingPM.initialized.size() );
    }
  }

  private void assertAssemblyError( String ejbJar, String section )
    throws Exception
  {
    try
    {
      // Unlike DescriptorRulesTest, the assembly error arrives unwrapped from the deployment.
      read( ejbJar, null );
      fail( "no InvalidEJBAssemblyException" );
    }
    catch ( InvalidEJBAssemblyException e )
    {
      assertEquals( section, e.getSpecSection() );
    }
  }

  @Test
  public void rejectsARelationToABeanTheJarDoesNotHave()
    throws Exception
  {
    // The misspelled bean name in the relationship-role-source matches no bean in the jar.
    assertAssemblyError( EJB_JAR.replace( "<ejb-name>Account</ejb-name></relationship-role-source>", "<ejb-name>Acount</ejb-name></relationship-role-source>" ), "10.3.13" );
  }

  @Test
  public void rejectsARelationToASessionBean()
    throws Exception
  {
    // Counter exists but is a session bean, and only entity beans can be a
    // relationship-role-source; the same section is expected.
    assertAssemblyError( EJB_JAR.replace( "<ejb-name>Account</ejb-name></relationship-role-source>", "<ejb-name>Counter</ejb-name></relationship-role-source>" ), "10.3.13" );
  }

  @Test
  public void rejectsUnknownTagsOfTheEnterpriseBeansAndAssemblyDescriptor()
    throws Exception
  {
    // A misspelled tag inside enterprise-beans and one inside the assembly-descriptor are each
    // rejected under 22.5.
    assertAssemblyError( EJB_JAR.replace( "<message-driven>", "<message-drivn>" ).replace( "</message-driven>", "</message-drivn>" ), "22.5" );
    assertAssemblyError( EJB_JAR.replace( "<exclude-list>", "<excludes>" ).replace( "</exclude-list>", "</excludes>" ), "22.5" );
  }

  @Test
  public void rejectsAMessageDrivenBeanClassThatIsNoMessageDrivenBean()
    throws Exception
  {
    // CounterBean is a session bean that does not implement MessageDrivenBean, so naming it as the
    // message-driven bean class is rejected.
    assertAssemblyError( EJB_JAR.replace( P + "ListenerBean", P + "CounterBean" ), "15.7.2" );
  }

  /**
   * Remote home and component interface of the stateless Counter bean; next is the method left
   * unchecked.
   */
  public interface CounterHome extends EJBHome { Counter create() throws java.rmi.RemoteException, javax.ejb.CreateException; }
  public interface Counter extends EJBObject { int next() throws java.rmi.RemoteException; }
  public static class CounterBean implements SessionBean
  {
    public void ejbCreate() {}
    public int next() { return 1; }
    public void setSessionContext( SessionContext context ) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
  }
  public interface CartHome extends EJBLocalHome { Cart create() throws javax.ejb.CreateException; }
  public interface Cart extends EJBLocalObject { void add( String item ); void clear(); }
  /**
   * Reuses CounterBean's session callbacks; add and clear are the local methods the permission
   * test asks about.
   */
  public static class CartBean extends CounterBean
  {
    public void add( String item ) {}
    public void clear() {}
  }
  public interface LegacyHome extends EJBHome { Legacy findByPrimaryKey( String key ) throws java.rmi.RemoteException, javax.ejb.FinderException; }
  public interface Legacy extends EJBObject {}
  public static class LegacyBean implements EntityBean
  {
    public String ejbFindByPrimaryKey( String key ) { return key; }
    public void setEntityContext( EntityContext context ) {}
    public void unsetEntityContext() {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
  }
  public interface AccountHome extends EJBLocalHome { Account findByPrimaryKey( Integer key ) throws javax.ejb.FinderException; Collection findRich( double balance ) throws javax.ejb.FinderException; }
  public interface Account extends EJBLocalObject { double getBalance(); void setBalance( double balance ); }
  /**
   * The abstract accessors match the cmp-fields id and balance; the entity callbacks come from
   * LegacyBean.
   */
  public abstract static class AccountBean extends LegacyBean
  {
    public abstract Integer getId();
    public abstract void setId( Integer id );
    public abstract double getBalance();
    public abstract void setBalance( double balance );
  }
  public interface CustomerHome extends EJBLocalHome { Customer findByPrimaryKey( Integer key ) throws javax.ejb.FinderException; }
  public interface Customer extends EJBLocalObject {}
  public abstract static class CustomerBean extends LegacyBean
  {
    public abstract Integer getId();
    public abstract void setId( Integer id );
    public abstract String getName();
    public abstract void setName( String name );
    /**
     * Accessors of the accounts cmr-field, which holds a Collection of Account local objects.
     */
    public abstract Collection getAccounts();
    public abstract void setAccounts( Collection accounts );
  }
  /**
   * Persistence manager used in the notification test, which has both entities use it.
   */
  public static class FailingPM extends com.oracle.server.ejb.container.DummyPMImpl
  {
    /**
     * Records every descriptor passed to preInit before throwing, so the test can count how many
     * beans were reached.
     */
    static List initialized = new ArrayList();
    public void preInit( com.oracle.server.ejb.persistence.deployment.EntityDescriptor ed )
    {
      initialized.add( ed );
      throw new IllegalStateException( "cannot initialize " + ed );
    }
  }
  /**
   * Implements both MessageDrivenBean and MessageListener, which the message-driven class check
   * requires and CounterBean lacks.
   */
  public static class ListenerBean implements MessageDrivenBean, MessageListener
  {
    public void ejbCreate() {}
    public void setMessageDrivenContext( MessageDrivenContext context ) throws EJBException {}
    public void ejbRemove() throws EJBException {}
    public void onMessage( Message message ) {}
  }
}
