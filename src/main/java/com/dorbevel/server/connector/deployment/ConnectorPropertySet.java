package com.dorbevel.server.connector.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * The settings of one connection factory of a resource adapter, a &lt;connector-factory&gt; of its
 * deployment descriptor (oc4j-ra.xml):
 * <pre>
 * &lt;connector-factory location="eis/Name"&gt;
 *   &lt;config-property name="" value=""/&gt;*       (overrides the values of ra.xml)
 *   &lt;connection-pooling&gt;&lt;property name="" value=""/&gt;*&lt;/connection-pooling&gt;
 *   &lt;log&gt;&lt;file path=""/&gt;&lt;/log&gt;
 *   &lt;security-config&gt;
 *     &lt;principal-mapping-entries&gt;...&lt;/principal-mapping-entries&gt;
 *     | &lt;principal-mapping-interface&gt;&lt;impl-class/&gt;&lt;property name="" value=""/&gt;*&lt;/principal-mapping-interface&gt;
 *     | &lt;jaas-module&gt;&lt;jaas-application-name/&gt;&lt;/jaas-module&gt;
 *   &lt;/security-config&gt;
 * &lt;/connector-factory&gt;
 * </pre>
 * The pool properties are those of ConnectionPoolImpl (minConnections, maxConnections, scheme,
 * waitTimeout). Without a security-config the adapter signs on with its own settings; a log path
 * is relative to the adapter's deployment folder.
 */
public class ConnectorPropertySet
{
  /**
   * The ways the caller is mapped to the adapter's sign-on: none, the entries given here, a
   * PrincipalMapping class, a JAAS login.
   */
  private static final int NO_PRINCIPAL_MAPPING = 0;
  private static final int PRINCIPAL_MAPPING_ENTRIES = 1;
  private static final int PRINCIPAL_MAPPING_INTERFACE = 2;
  private static final int JAAS_MODULE = 3;

  private static final String CONNECTION_POOL_CLASS = "oracle.j2ee.connector.ConnectionPoolImpl";
  private static final String PRINCIPAL_MAPPING_ENTRIES_CLASS = "oracle.j2ee.connector.PrincipalMappingImpl";

  private ConnectorArchive archive;
  private String location;
  private List configurationProperties = new ArrayList();
  private Properties connectionPoolProperties = new Properties();
  private String logPath;
  private PrintWriter logWriter;
  private int principalMappingMechanism = NO_PRINCIPAL_MAPPING;
  private String principalMappingImplementationClass;
  private Properties principalMappingProperties;
  private String jaasApplicationName;

  /**
   * The factory described by a &lt;connector-factory&gt; node, with the configuration properties
   * of the archive's resource adapter as its defaults.
   */
  public ConnectorPropertySet( ConnectorArchive archive, Node node )
    throws InstantiationException
  {
    this.archive = archive;
    location = XMLUtils.getNodeAttribute( node, "location" );
    if ( location == null )
      throw new InstantiationException( "Missing 'location' attribute in <connector-factory> tag of " + archive );

    if ( archive.getResourceAdapter() != null )
    {
      for ( Iterator i = archive.getResourceAdapter().getConfigurationProperties().iterator(); i.hasNext(); )
      {
        ConfigurationProperty property = (ConfigurationProperty) i.next();
        if ( property.getStringValue() != null )
          configurationProperties.add( property.clone() );
      }
    }

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) || tag.equals( "description" ) )
        continue;
      else if ( tag.equals( "config-property" ) )
        setConfigurationProperty( XMLUtils.getNodeAttribute( child, "name" ), XMLUtils.getNodeAttribute( child, "value" ) );
      else if ( tag.equals( "connection-pooling" ) )
        readProperties( child, connectionPoolProperties );
      else if ( tag.equals( "log" ) )
      {
        Node file = XMLUtils.getSubnode( child, "file" );
        logPath = file == null ? null : XMLUtils.getNodeAttribute( file, "path" );
      }
      else if ( tag.equals( "security-config" ) )
        parseSecurityConfig( child );
      else
        throw new InstantiationException( "Unknown connector-factory subtag in " + archive + ": " + tag );
    }
  }

  private void setConfigurationProperty( String name, String value )
    throws InstantiationException
  {
    if ( name == null || value == null )
      throw new InstantiationException( "<config-property> tag without name or value in " + archive );

    for ( Iterator i = configurationProperties.iterator(); i.hasNext(); )
    {
      ConfigurationProperty property = (ConfigurationProperty) i.next();
      if ( name.equals( property.getName() ) )
      {
        property.setValue( value );
        return;
      }
    }
    configurationProperties.add( new ConfigurationProperty( name, null, null, value ) );
  }

  private void parseSecurityConfig( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "principal-mapping-entries" ) )
      {
        principalMappingMechanism = PRINCIPAL_MAPPING_ENTRIES;
        principalMappingImplementationClass = PRINCIPAL_MAPPING_ENTRIES_CLASS;
        principalMappingProperties = new Properties();
        principalMappingProperties.setProperty( "xmlconfig", toXML( child ) );
      }
      else if ( tag.equals( "principal-mapping-interface" ) )
      {
        principalMappingMechanism = PRINCIPAL_MAPPING_INTERFACE;
        principalMappingImplementationClass = XMLUtils.getSubnodeValue( child, "impl-class" );
        if ( principalMappingImplementationClass == null )
          throw new InstantiationException( "No <impl-class> in <principal-mapping-interface> of " + archive );
        principalMappingProperties = new Properties();
        readProperties( child, principalMappingProperties );
      }
      else if ( tag.equals( "jaas-module" ) )
      {
        principalMappingMechanism = JAAS_MODULE;
        jaasApplicationName = XMLUtils.getSubnodeValue( child, "jaas-application-name" );
        if ( jaasApplicationName == null )
          throw new InstantiationException( "No <jaas-application-name> in <jaas-module> of " + archive );
      }
      else
        throw new InstantiationException( "Unknown security-config subtag in " + archive + ": " + tag );
    }
  }

  /**
   * The &lt;property name="" value=""/&gt; children of node.
   */
  private void readProperties( Node node, Properties properties )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( !child.getNodeName().equals( "property" ) )
        continue;

      String name = XMLUtils.getNodeAttribute( child, "name" );
      String value = XMLUtils.getNodeAttribute( child, "value" );
      if ( name == null || value == null )
        throw new InstantiationException( "<property> tag without name or value in " + archive );
      properties.setProperty( name, value );
    }
  }

  private static String toXML( Node node )
    throws InstantiationException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      StringWriter text = new StringWriter();
      transformer.transform( new DOMSource( node ), new StreamResult( text ) );
      return text.toString();
    }
    catch ( TransformerException e )
    {
      throw new InstantiationException( "Error reading principal-mapping-entries: " + e.getMessage() );
    }
  }

  /**
   * Where the connection factory is bound in the application's context.
   */
  public String getLocation()
  {
    return location;
  }

  /**
   * The configuration properties of the managed connection factory (ConfigurationProperty) that
   * have a value: those of ra.xml, with the values of these settings.
   */
  public List getConfigurationProperties()
  {
    return configurationProperties;
  }

  public String getConnectionPoolImplementationClass()
  {
    return CONNECTION_POOL_CLASS;
  }

  public Properties getConnectionPoolProperties()
  {
    return connectionPoolProperties;
  }

  public int getPrincipalMappingMechanism()
  {
    return principalMappingMechanism;
  }

  /**
   * The PrincipalMapping class to map callers with; null with no mapping or a JAAS login.
   */
  public String getPrincipalMappingImplementationClass()
  {
    return principalMappingImplementationClass;
  }

  public Properties getPrincipalMappingProperties()
  {
    return principalMappingProperties;
  }

  public String getJaasApplicationName()
  {
    return jaasApplicationName;
  }

  /**
   * The file the adapter logs to: the log path, relative to the deployment folder of the adapter
   * when that is a folder of files; null without a log.
   */
  public String getLogPath()
  {
    if ( logPath == null || new File( logPath ).isAbsolute() )
      return logPath;

    File folder = null;
    try
    {
      Context deployment = archive.getDeploymentContext();
      folder = deployment == null ? null : ContextUtils.getFile( deployment, false );
    }
    catch ( InstantiationException e )
    {
      // the path stays relative to the working directory
    }
    return folder == null || !folder.isDirectory() ? logPath : new File( folder, logPath ).getPath();
  }

  /**
   * A writer appending to the log file (flushed at each line), opened on first use; null without a
   * log or when the file cannot be opened.
   */
  public synchronized PrintWriter getLogWriter()
  {
    if ( logWriter == null && logPath != null )
    {
      try
      {
        logWriter = new PrintWriter( new FileWriter( getLogPath(), true ), true );
      }
      catch ( IOException e )
      {
        System.err.println( "Error opening log file " + getLogPath() + " of resource adapter " + archive + ": " + e.getMessage() );
      }
    }
    return logWriter;
  }

  /**
   * Writes the settings back as a &lt;connector-factory&gt;.
   */
  public void writeOrionXML( PrintWriter out, String indention )
  {
    out.println( indention + "<connector-factory location=\"" + XMLUtils.encode( location ) + "\">" );
    for ( Iterator i = configurationProperties.iterator(); i.hasNext(); )
      ( (ConfigurationProperty) i.next() ).writeOrionXML( out, indention + "\t" );
    if ( !connectionPoolProperties.isEmpty() )
    {
      out.println( indention + "\t<connection-pooling>" );
      writeProperties( connectionPoolProperties, out, indention + "\t\t" );
      out.println( indention + "\t</connection-pooling>" );
    }
    if ( logPath != null )
      out.println( indention + "\t<log><file path=\"" + XMLUtils.encode( logPath ) + "\" /></log>" );
    if ( principalMappingMechanism != NO_PRINCIPAL_MAPPING )
    {
      out.println( indention + "\t<security-config>" );
      if ( principalMappingMechanism == PRINCIPAL_MAPPING_ENTRIES )
        out.println( indention + "\t\t" + principalMappingProperties.getProperty( "xmlconfig" ) );
      else if ( principalMappingMechanism == PRINCIPAL_MAPPING_INTERFACE )
      {
        out.println( indention + "\t\t<principal-mapping-interface>" );
        out.println( indention + "\t\t\t<impl-class>" + XMLUtils.encode( principalMappingImplementationClass ) + "</impl-class>" );
        writeProperties( principalMappingProperties, out, indention + "\t\t\t" );
        out.println( indention + "\t\t</principal-mapping-interface>" );
      }
      else
        out.println( indention + "\t\t<jaas-module><jaas-application-name>" + XMLUtils.encode( jaasApplicationName ) + "</jaas-application-name></jaas-module>" );
      out.println( indention + "\t</security-config>" );
    }
    out.println( indention + "</connector-factory>" );
  }

  private static void writeProperties( Properties properties, PrintWriter out, String indention )
  {
    for ( Iterator i = properties.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry property = (Map.Entry) i.next();
      out.println( indention + "<property name=\"" + XMLUtils.encode( (String) property.getKey() ) + "\" value=\"" + XMLUtils.encode( (String) property.getValue() ) + "\" />" );
    }
  }
}
