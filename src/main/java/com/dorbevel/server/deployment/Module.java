package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A module of an enterprise archive: a web application, an EJB jar, an application client or a
 * resource adapter, found at a path relative to the archive. The standard descriptor lists it as
 * &lt;module&gt;&lt;web|ejb|java|connector&gt;...&lt;/...&gt;&lt;alt-dd&gt;path&lt;/alt-dd&gt;&lt;/module&gt;
 * (writeXML); the server's own descriptor has a tag of its own for each kind (writeOrionXML).
 */
public abstract class Module
  implements XMLizable
{
  protected String path;
  protected String altDD;

  public Module( String path )
  {
    this.path = path;
  }

  /**
   * Reads the alt-dd of a &lt;module&gt; tag; the subclass reads the path, which the module kind's
   * subtag or the server's own tag holds.
   */
  public Module( Node node )
    throws InstantiationException
  {
    if ( node.getNodeName().equals( "module" ) )
      altDD = XMLUtils.getSubnodeValue( node, "alt-dd" );
  }

  /**
   * The path of the module in the archive.
   */
  public String getPath()
  {
    return path;
  }

  /**
   * The descriptor that replaces the one packaged in the module, relative to the archive; null
   * when there is none.
   */
  public String getAltDD()
  {
    return altDD;
  }

  /**
   * Writes the &lt;module&gt; tag with the kind's subtag holding the path.
   */
  protected void writeModuleXML( PrintWriter out, String indention, String kind )
  {
    out.println( indention + "<module>" );
    out.println( indention + "\t<" + kind + ">" + XMLUtils.encode( path ) + "</" + kind + ">" );
    if ( altDD != null )
      out.println( indention + "\t<alt-dd>" + XMLUtils.encode( altDD ) + "</alt-dd>" );
    out.println( indention + "</module>" );
  }

  /**
   * Writes the module as the server's own descriptor lists it.
   */
  public abstract void writeOrionXML( PrintWriter out, String indention );
}
