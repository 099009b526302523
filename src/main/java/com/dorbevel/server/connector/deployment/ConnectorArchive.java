/*
 * Reads a resource adapter archive's two descriptors, builds the class loader for the adapter's
 * classes, and can write both descriptors back out. Parsing runs through the ServerComponent
 * callbacks: verifyDocumentType checks the root element, parseMainNode takes the ra.xml children
 * and parseDeploymentMainNode collects the connector-factory entries, with any other tag passed to
 * the superclass. getClassLoader builds its loader on the first successful call and keeps it,
 * consulting the application's connector module of the same name for native libraries and
 * permissions. writeConfig regenerates ra.xml and writeOrionConfig regenerates oc4j-ra.xml from
 * the parsed fields.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.NativeLibContextClassLoader;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.oc4j.admin.management.callbackinterfaces.ResourceAdapterModuleCallBackIf;

import org.w3c.dom.Node;

/**
 * A resource adapter archive (RAR) of an application, or deployed into the server: its
 * META-INF/ra.xml (connector 1.0: display-name, description, icon, vendor-name, spec-version,
 * eis-type, version, license, resourceadapter) and its deployment descriptor oc4j-ra.xml, an
 * &lt;oc4j-connector-factories&gt; holding the settings of each connection factory to bind (see
 * ConnectorPropertySet). The adapter's classes are loaded from the jars at the top of the archive;
 * the server's connector entry of the same name may add a folder of native libraries and grant the
 * classes all permissions.
 */
public class ConnectorArchive
  extends ServerComponent
  implements ResourceAdapterModuleCallBackIf
{
  private EnterpriseArchive application;
  private ResourceAdapter resourceAdapter;
  private IconDescriptor icon;
  private String vendorName;
  private String specVersion;
  private String eisType;
  private String version;
  private String licenseDescription;
  private String licenseRequired;
  private List connectorPropertySets = new ArrayList();
  private ClassLoader classLoader;

  public ConnectorArchive( EnterpriseArchive application )
  {
    super( application );
    this.application = application;
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/ra.xml";
  }

  public String getDeploymentDescriptorPath()
  {
    return "oc4j-ra.xml";
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public void verifyDocumentType( String type )
    throws InstantiationException
  {
    // The inherited inDeploymentMode flag tells which descriptor is being read, so oc4j-ra.xml
    // must have an oc4j-connector-factories root and ra.xml a connector root; a connector root
    // inside oc4j-ra.xml fails.
    String expected = inDeploymentMode ? "oc4j-connector-factories" : "connector";
    if ( !type.equals( expected ) )
      throw new InstantiationException( expected + " document expected in " + this + ", not " + type );
  }

  protected void parseMainNode( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals( "icon" ) )
      icon = new IconDescriptor( node );
    else if ( tag.equals( "vendor-name" ) )
      vendorName = XMLUtils.getStringValue( node );
    else if ( tag.equals( "spec-version" ) )
      specVersion = XMLUtils.getStringValue( node );
    else if ( tag.equals( "eis-type" ) )
      eisType = XMLUtils.getStringValue( node );
    else if ( tag.equals( "version" ) )
      version = XMLUtils.getStringValue( node );
    else if ( tag.equals( "license" ) )
    {
      // Both license subelements are read by name; writeConfig emits a license element only when
      // license-required was present, so a license holding only a description is not written back.
      licenseDescription = XMLUtils.getSubnodeValue( node, "description" );
      licenseRequired = XMLUtils.getSubnodeValue( node, "license-required" );
    }
    else if ( tag.equals( "resourceadapter" ) )
    {
      // The parsed adapter is given this archive's name.
      resourceAdapter = new ResourceAdapter( node );
      resourceAdapter.setName( getName() );
    }
    else
      super.parseMainNode( node );
  }

  protected void parseDeploymentMainNode( Node node )
    throws InstantiationException
  {
    // Each connector-factory is appended, keeping the order of the descriptor that
    // writeOrionConfig later reproduces.
    if ( node.getNodeName().equals( "connector-factory" ) )
      connectorPropertySets.add( new ConnectorPropertySet( this, node ) );
    else
      super.parseDeploymentMainNode( node );
  }

  public ResourceAdapter getResourceAdapter()
  {
    return resourceAdapter;
  }

  /**
   * The settings of each connection factory (ConnectorPropertySet), in descriptor order.
   */
  public List getConnectorPropertySets()
  {
    // The list itself is returned, so changes made through it show up in what writeOrionConfig
    // writes.
    return connectorPropertySets;
  }

  /**
   * The loader of the adapter's classes, over the jars at the top of the archive, made on first
   * use.
   */
  public synchronized ClassLoader getClassLoader()
    throws InstantiationException
  {
    // The method is synchronized so concurrent first calls build a single loader; a call that
    // throws leaves the field null, and the next call tries again.
    if ( classLoader != null )
      return classLoader;

    Context context = getContext();
    List jars = new ArrayList();
    File file = null;
    try
    {
      // Without a context no jars are found and file stays null, so the loader gets an empty array
      // of contexts.
      if ( context != null )
      {
        // Only the top-level entries are listed, and only those whose names end in ".jar" become
        // class path contexts; jars in subfolders are not used.
        for ( NamingEnumeration entries = context.list( "" ); entries.hasMore(); )
        {
          String name = ( (NameClassPair) entries.next() ).getName();
          if ( name.endsWith( ".jar" ) )
            jars.add( ContextUtils.getContext( context, name, false ) );
        }
        // The archive's file on disk anchors a relative native folder and gives the code source
        // for granted permissions.
        file = ContextUtils.getFile( context, false );
      }
    }
    catch ( NamingException | IOException e )
    {
      throw new InstantiationException( "Error reading the libraries of resource adapter " + this + ": " + e.getMessage() );
    }
    Context[] contexts = (Context[]) jars.toArray( new Context[jars.size()] );

    // The server's connector entry is matched by this archive's name; without an application, or
    // without a matching entry, neither native libraries nor extra permissions apply.
    ConnectorModule module = application == null ? null : application.getConnectorModuleByName( getName() );
    PermissionCollection permissions = null;
    if ( module != null && module.isGrantAllPermissions() )
    {
      permissions = new Permissions();
      permissions.add( new AllPermission() );
    }
    // The parent is the loader that loaded this class, so the adapter's classes see the server's
    // classes.
    ClassLoader parent = ConnectorArchive.class.getClassLoader();

    if ( module != null && module.getNativeLibraryPath() != null )
    {
      // a relative folder lies beside the archive (inside it when it is unpacked)
      File natives = new File( module.getNativeLibraryPath() );
      // For example, a native path "lib" with the archive file /apps/orders.rar becomes /apps/lib,
      // while an unpacked archive directory /apps/orders gives /apps/orders/lib; when file is null
      // a relative path stays relative to the working directory.
      if ( !natives.isAbsolute() && file != null )
        natives = new File( file.isDirectory() ? file : file.getParentFile(), module.getNativeLibraryPath() );
      // This branch hands the permissions to the loader directly, without building a
      // ProtectionDomain.
      classLoader = new NativeLibContextClassLoader( parent, contexts, null, null, natives.getPath(), permissions );
    }
    else
    {
      ProtectionDomain domain = null;
      if ( permissions != null )
      {
        try
        {
          // The code source has a null location when the archive has no file;
          // MalformedURLException from toURL is an IOException and is caught below.
          domain = new ProtectionDomain( new CodeSource( file == null ? null : file.toURI().toURL(), (Certificate[]) null ), permissions );
        }
        catch ( IOException e )
        {
          throw new InstantiationException( "Invalid location of resource adapter " + this + ": " + e.getMessage() );
        }
      }
      // Without granted permissions the domain passed is null.
      classLoader = new ContextClassLoader( parent, contexts, null, domain );
    }
    return classLoader;
  }

  public void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">" );
    out.println( "<connector>" );
    // The display-name falls back to the archive's name, so it is always written.
    out.println( "\t<display-name>" + XMLUtils.encode( getDisplayName() == null ? getName() : getDisplayName() ) + "</display-name>" );
    if ( getDescription() != null )
      out.println( "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    if ( icon != null )
      icon.writeXML( out, "\t" );
    writeElement( out, "vendor-name", vendorName );
    writeElement( out, "spec-version", specVersion );
    writeElement( out, "eis-type", eisType );
    writeElement( out, "version", version );
    if ( licenseRequired != null )
    {
      out.println( "\t<license>" );
      if ( licenseDescription != null )
        out.println( "\t\t<description>" + XMLUtils.encode( licenseDescription ) + "</description>" );
      out.println( "\t\t<license-required>" + XMLUtils.encode( licenseRequired ) + "</license-required>" );
      out.println( "\t</license>" );
    }
    if ( resourceAdapter != null )
      resourceAdapter.writeXML( out, "\t" );
    out.println( "</connector>" );
  }

  /**
   * Null values are left out rather than written as empty elements.
   */
  private static void writeElement( PrintWriter out, String tag, String value )
  {
    if ( value != null )
      out.println( "\t<" + tag + ">" + XMLUtils.encode( value ) + "</" + tag + ">" );
  }

  public void writeOrionConfig( PrintWriter out )
  {
    // Unlike writeConfig, this output declares the document's encoding.
    out.println( "<?xml version=\"1.0\" encoding=\"" + getDocumentEncoding() + "\"?>" );
    out.println( "<oc4j-connector-factories>" );
    for ( Iterator i = connectorPropertySets.iterator(); i.hasNext(); )
      ( (ConnectorPropertySet) i.next() ).writeOrionXML( out, "\t" );
    out.println( "</oc4j-connector-factories>" );
  }

  public String toString()
  {
    // Used in error messages, which still read sensibly before the archive has a name.
    return getName() == null ? "resource adapter" : getName();
  }
}
