/*
 * Builds a resource adapter archive while the test runs and checks what ConnectorArchive reads
 * from it. deploy compiles a one-line factory class and packs it into a nested jar. It writes that
 * jar and both descriptors into a .rar in the temporary folder, then runs the archive's init and
 * initDeployment on it. Each test deploys afresh. The tests then check, in turn, the merged
 * factory settings and class loading, a write-and-reparse of ra.xml, and the credentials that the
 * configured principal mapping hands out.
 */
package com.dorbevel.server.connector.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.dorbevel.naming.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.tools.ToolProvider;

import oracle.j2ee.connector.InitiatingPrincipal;
import oracle.j2ee.connector.PrincipalMapping;
import oracle.j2ee.connector.TinyManagedConnectionFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A resource adapter archive as the connection manager takes it: ra.xml, the factory settings of
 * oc4j-ra.xml, and the adapter's classes from the jar inside the archive.
 */
public class ConnectorArchiveTest
{
  /**
   * ra.xml declares two config properties with defaults (ServerName ra-default, PortNumber 7),
   * LocalTransaction support and one BasicPassword mechanism, and the tests read each of these
   * back. The connection types are all java.lang.Object, since these tests never make a
   * connection.
   */
  private static final String RA = "<?xml version=\"1.0\"?>\n<connector><display-name>Tiny</display-name>"
    + "<vendor-name>test</vendor-name><spec-version>1.0</spec-version><eis-type>none</eis-type><version>1</version>"
    + "<resourceadapter><managedconnectionfactory-class>tiny.Factory</managedconnectionfactory-class>"
    + "<connectionfactory-interface>java.lang.Object</connectionfactory-interface>"
    + "<connectionfactory-impl-class>java.lang.Object</connectionfactory-impl-class>"
    + "<connection-interface>java.lang.Object</connection-interface><connection-impl-class>java.lang.Object</connection-impl-class>"
    + "<transaction-support>LocalTransaction</transaction-support>"
    + "<config-property><config-property-name>ServerName</config-property-name><config-property-type>java.lang.String</config-property-type>"
    + "<config-property-value>ra-default</config-property-value></config-property>"
    + "<config-property><config-property-name>PortNumber</config-property-name><config-property-type>java.lang.Integer</config-property-type>"
    + "<config-property-value>7</config-property-value></config-property>"
    + "<authentication-mechanism><authentication-mechanism-type>BasicPassword</authentication-mechanism-type>"
    + "<credential-interface>javax.resource.spi.security.PasswordCredential</credential-interface></authentication-mechanism>"
    + "<reauthentication-support>false</reauthentication-support></resourceadapter></connector>";

  /**
   * Sets ServerName but not PortNumber, so PortNumber keeps ra.xml's default. Also gives pool
   * properties, a mapping of alice to her own resource user, and guest/welcome as the default
   * mapping for any other caller.
   */
  private static final String ORION_RA = "<?xml version=\"1.0\"?>\n<oc4j-connector-factories>"
    + "<connector-factory location=\"eis/tiny\"><config-property name=\"ServerName\" value=\"deployed\"/>"
    + "<connection-pooling><property name=\"maxConnections\" value=\"2\"/><property name=\"scheme\" value=\"fixed\"/></connection-pooling>"
    + "<security-config><principal-mapping-entries>"
    + "<default-mapping><res-user>guest</res-user><res-password>welcome</res-password></default-mapping>"
    + "<principal-mapping-entry><initiating-user>alice</initiating-user><res-user>eis-alice</res-user><res-password>secret</res-password></principal-mapping-entry>"
    + "</principal-mapping-entries></security-config></connector-factory></oc4j-connector-factories>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * tiny.rar: the descriptors and tiny.jar with tiny.Factory, a class only the archive has.
   */
  private ConnectorArchive deploy() throws Exception
  {
    // tiny.Factory exists only in this generated source, so the test's class path cannot supply it
    // and only the archive's loader can.
    File source = new File( folder.newFolder( "src" ), "Factory.java" );
    Files.write( source.toPath(), "package tiny; public class Factory extends oracle.j2ee.connector.TinyManagedConnectionFactory {}".getBytes( StandardCharsets.UTF_8 ) );
    File classes = folder.newFolder( "classes" );
    // The compiler's class path is the code sources of the two types it must resolve: the
    // superclass and the ManagedConnectionFactory interface.
    String classpath = new File( TinyManagedConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) + File.pathSeparator
      + new File( ManagedConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
    // -proc:none skips annotation processing. A result of 0 means the compile succeeded; otherwise
    // the archive would lack the class.
    assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-proc:none", "-d", classes.getPath(), "-cp", classpath, source.getPath() ) );

    // The inner jar is built in memory and stored as an entry of the rar, so its classes can reach
    // a loader only through the archive.
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try ( ZipOutputStream out = new ZipOutputStream( jar ) )
    {
      out.putNextEntry( new ZipEntry( "tiny/Factory.class" ) );
      out.write( Files.readAllBytes( new File( classes, "tiny/Factory.class" ).toPath() ) );
    }
    File rar = new File( folder.getRoot(), "tiny.rar" );
    try ( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( rar ) ) )
    {
      // putNextEntry closes the entry before it, so no closeEntry calls are needed. This first
      // entry, with no data, stands for the META-INF directory.
      out.putNextEntry( new ZipEntry( "META-INF/" ) );
      out.putNextEntry( new ZipEntry( "META-INF/ra.xml" ) );
      out.write( RA.getBytes( StandardCharsets.UTF_8 ) );
      out.putNextEntry( new ZipEntry( "META-INF/oc4j-ra.xml" ) );
      out.write( ORION_RA.getBytes( StandardCharsets.UTF_8 ) );
      out.putNextEntry( new ZipEntry( "tiny.jar" ) );
      out.write( jar.toByteArray() );
    }

    // deploy can run only once per test, since newFolder fails on a name that already exists. The
    // archive gets a name and a context over the rar's URL, and then init and initDeployment run
    // in that order.
    ConnectorArchive archive = new ConnectorArchive( null );
    archive.setName( "tiny" );
    archive.setContext( ContextUtils.getContext( rar.toURI().toURL(), false ) );
    archive.init();
    archive.initDeployment();
    return archive;
  }

  @Test
  public void theFactorySettingsJoinRaXmlAndTheClassesComeFromTheArchive() throws Exception
  {
    ConnectorArchive archive = deploy();
    assertEquals( "Tiny", archive.getDisplayName() );
    assertEquals( ResourceAdapter.LOCAL_TRANSACTION, archive.getResourceAdapter().getTransactionSupport() );

    // Loads the class named in ra.xml through the archive's loader, with initialization. The
    // defining-loader check below shows the class did not come from the test's class path.
    Class factory = Class.forName( archive.getResourceAdapter().getManagedConnectionFactoryClass(), true, archive.getClassLoader() );
    assertNotSame( getClass().getClassLoader(), factory.getClassLoader() );
    assertTrue( ManagedConnectionFactory.class.isAssignableFrom( factory ) );

    // One connector-factory element in oc4j-ra.xml gives one property set.
    assertEquals( 1, archive.getConnectorPropertySets().size() );
    ConnectorPropertySet settings = (ConnectorPropertySet) archive.getConnectorPropertySets().get( 0 );
    assertEquals( "eis/tiny", settings.getLocation() );
    // The properties are gathered by name, so the assertions do not depend on their order.
    Map values = new HashMap();
    for ( Iterator i = settings.getConfigurationProperties().iterator(); i.hasNext(); )
    {
      ConfigurationProperty property = (ConfigurationProperty) i.next();
      values.put( property.getName(), property.getStringValue() );
    }
    // ServerName comes from oc4j-ra.xml. PortNumber is not set there, so it keeps ra.xml's 7.
    assertEquals( "deployed", values.get( "ServerName" ) );
    assertEquals( "7", values.get( "PortNumber" ) );
    assertEquals( "2", settings.getConnectionPoolProperties().getProperty( "maxConnections" ) );
    // Index 0 is ServerName, the first config-property in ra.xml. It still reads ra-default, so
    // the deployed value did not change the adapter's own property.
    assertEquals( "ra-default", ( (ConfigurationProperty) archive.getResourceAdapter().getConfigurationProperties().get( 0 ) ).getStringValue() );
  }

  @Test
  public void theStoredRaXmlReadsBackTheSame() throws Exception
  {
    ConnectorArchive archive = deploy();
    // writeConfig prints the adapter's ra.xml, and the flush passes on all the written text before
    // it is read.
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter( text );
    archive.writeConfig( out );
    out.flush();

    // A second archive parses those bytes directly, with no context or rar, so only what
    // writeConfig wrote can reach it.
    ConnectorArchive copy = new ConnectorArchive( null );
    byte[] data = text.toString().getBytes( StandardCharsets.UTF_8 );
    copy.init( data, 0, data.length, false );
    assertEquals( ResourceAdapter.LOCAL_TRANSACTION, copy.getResourceAdapter().getTransactionSupport() );
    assertEquals( "tiny.Factory", copy.getResourceAdapter().getManagedConnectionFactoryClass() );
    // written in the DTD's order: config-property*, authentication-mechanism*, reauthentication-support
    assertTrue( text.toString(), text.toString().matches( "(?s).*</config-property>\\s*<authentication-mechanism>.*</authentication-mechanism>\\s*<reauthentication-support>.*" ) );
    // This mechanism shows the written text kept both its type and its credential interface.
    AuthenticationMechanism mechanism = (AuthenticationMechanism) copy.getResourceAdapter().getAuthenticationMechanisms().get( 0 );
    assertEquals( "BasicPassword", mechanism.getAuthenticationMechanismType() );
    assertEquals( PasswordCredential.class.getName(), mechanism.getCredentialInterface() );
  }

  /**
   * The mapping made as the connection manager makes it, from the settings' class and properties
   * and the adapter's authentication mechanisms.
   */
  @Test
  public void thePrincipalMappingGivesTheConfiguredCredential() throws Exception
  {
    ConnectorArchive archive = deploy();
    ConnectorPropertySet settings = (ConnectorPropertySet) archive.getConnectorPropertySets().get( 0 );
    // The factory instance must come from the archive's loader, since tiny.Factory is not on the
    // test's class path.
    ManagedConnectionFactory factory = (ManagedConnectionFactory) archive.getClassLoader().loadClass( "tiny.Factory" ).newInstance();

    // The class named by the property set is loaded with the test's own loader, then given the
    // mapping properties and the factory.
    PrincipalMapping mapping = (PrincipalMapping) Class.forName( settings.getPrincipalMappingImplementationClass() ).newInstance();
    mapping.init( settings.getPrincipalMappingProperties() );
    mapping.setManagedConnectionFactory( factory );
    // Mechanisms are handed over as a map from type to credential interface, here BasicPassword to
    // PasswordCredential's class name.
    Map mechanisms = new HashMap();
    for ( Iterator i = archive.getResourceAdapter().getAuthenticationMechanisms().iterator(); i.hasNext(); )
    {
      AuthenticationMechanism mechanism = (AuthenticationMechanism) i.next();
      mechanisms.put( mechanism.getAuthenticationMechanismType(), mechanism.getCredentialInterface() );
    }
    mapping.setAuthenticationMechanisms( mechanisms );

    // alice has an entry of her own. bob has none, so he gets the default mapping.
    assertEquals( "eis-alice/secret", credential( mapping, "alice", factory ) );
    assertEquals( "guest/welcome", credential( mapping, "bob", factory ) );
  }

  /**
   * Maps a subject holding only an InitiatingPrincipal for the user and requires exactly one
   * PasswordCredential. Returns user and password joined by a slash, for example "guest/welcome".
   */
  private static String credential( PrincipalMapping mapping, String user, ManagedConnectionFactory factory )
  {
    Subject caller = new Subject();
    caller.getPrincipals().add( new InitiatingPrincipal( user ) );
    // The private credentials are copied into a list because the returned set gives no indexed
    // access.
    List credentials = new ArrayList( mapping.mapping( caller ).getPrivateCredentials( PasswordCredential.class ) );
    assertEquals( 1, credentials.size() );
    PasswordCredential credential = (PasswordCredential) credentials.get( 0 );
    // The credential must carry the same factory that the mapping was given.
    assertEquals( factory, credential.getManagedConnectionFactory() );
    // getPassword returns a char array, which is turned into a String for the comparison.
    return credential.getUserName() + "/" + new String( credential.getPassword() );
  }
}
