/*
 * Reads a resource adapter entry either from an application.xml module element (path only) or from
 * the server's connector element (name, path, grant flag, native library), and writes it in both
 * forms. getName identifies the module for equality, hashing and toString.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A resource adapter archive (RAR): &lt;module&gt;&lt;connector&gt;path&lt;/connector&gt;&lt;/module&gt;
 * in application.xml, or one deployed into the server, listed in its connectors file as
 * <pre>
 * &lt;connector name="" path="" grant-all-permissions="true"&gt;
 *   &lt;native-library path="" /&gt;
 * &lt;/connector&gt;
 * </pre>
 * The name is the deployment name; without one it is the file name of the path without
 * ".rar". Two connectors of the same name are equal.
 */
public class ConnectorModule
  extends Module
{
  private String name;
  private boolean grantAllPermissions;
  private String nativeLibraryPath;

  public ConnectorModule( String path )
  {
    super( path );
  }

  public ConnectorModule( String path, String name, boolean grantAllPermissions )
  {
    super( path );
    this.name = name;
    this.grantAllPermissions = grantAllPermissions;
  }

  public ConnectorModule( Node node )
    throws InstantiationException
  {
    super( node );
    if ( node.getNodeName().equals( "module" ) )
    {
      path = XMLUtils.getSubnodeValue( node, "connector" );
      if ( path == null )
        throw new InstantiationException( "No <connector> tag found in <module> tag" );
      // A module element carries only the path, so the name stays null and the grant flag false;
      // returning skips the connector-only attributes and children.
      return;
    }

    name = XMLUtils.getNodeAttribute( node, "name" );
    path = XMLUtils.getNodeAttribute( node, "path" );
    if ( path == null )
      throw new InstantiationException( "Missing 'path' attribute in <connector> tag" );
    // Only the exact string "true" grants all permissions; a missing attribute or "TRUE" gives
    // false.
    grantAllPermissions = "true".equals( XMLUtils.getNodeAttribute( node, "grant-all-permissions" ) );

    // With several native-library children the last one wins.
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "native-library" ) )
      {
        nativeLibraryPath = XMLUtils.getNodeAttribute( child, "path" );
        if ( nativeLibraryPath == null )
          throw new InstantiationException( "Missing 'path' attribute in <native-library> tag" );
      }
      else
        throw new InstantiationException( "Unknown connector subtag: " + tag );
    }
  }

  public String getName()
  {
    if ( name != null )
      return name;

    // For example, "lib/adapters/mail.rar" gives "mail", and "mail.jar" stays "mail.jar". A path
    // without a slash gives lastIndexOf -1 + 1 = 0, so the whole path is used.
    String file = path.substring( path.lastIndexOf( '/' ) + 1 );
    return file.endsWith( ".rar" ) ? file.substring( 0, file.length() - 4 ) : file;
  }

  public boolean isGrantAllPermissions()
  {
    return grantAllPermissions;
  }

  /**
   * The folder of the native libraries the adapter loads, or null.
   */
  public String getNativeLibraryPath()
  {
    return nativeLibraryPath;
  }

  public void setNativeLibraryPath( String nativeLibraryPath )
  {
    this.nativeLibraryPath = nativeLibraryPath;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    writeModuleXML( out, indention, "connector" );
  }

  public void writeOrionXML( PrintWriter out, String indention )
  {
    // The name is always written from getName, so a name derived from the path becomes explicit
    // when the file is read again.
    out.print( indention + "<connector name=\"" + XMLUtils.encode( getName() ) + "\" path=\"" + XMLUtils.encode( path ) + "\"" );
    if ( grantAllPermissions )
      out.print( " grant-all-permissions=\"true\"" );
    // Without a native library the element closes itself; otherwise it opens, holds the library
    // child, and closes.
    if ( nativeLibraryPath == null )
    {
      out.println( " />" );
      return;
    }
    out.println( ">" );
    out.println( indention + "\t<native-library path=\"" + XMLUtils.encode( nativeLibraryPath ) + "\" />" );
    out.println( indention + "</connector>" );
  }

  public boolean equals( Object o )
  {
    // Equality and hashCode both go through getName, so two modules with different paths but the
    // same name count as one, for example in removeModule.
    return o instanceof ConnectorModule && getName().equals( ( (ConnectorModule) o ).getName() );
  }

  public int hashCode()
  {
    return getName().hashCode();
  }

  public String toString()
  {
    return getName();
  }
}
