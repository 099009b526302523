/*
 * Binds one web module of an enterprise application to a site, either from a constructor or from
 * the attributes of an XML element. writeXML writes it back in the same attribute form. Flags and
 * the inactivity time are written only when they differ from their defaults, so reading the output
 * again gives the same values.
 */
package com.dorbevel.server.http;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A web application bound to a site: &lt;web-app application="" name="" root=""
 * load-on-startup="" shared="" max-inactivity-time=""/&gt; (&lt;default-web-app&gt; for the site's
 * default one). application names the enterprise application, name the web module in it, root
 * the context root.
 */
public class HttpApplicationReference
  implements XMLizable
{
  private String application;
  private String name;
  /**
   * Stays "/" when the element has no root attribute.
   */
  private String root = "/";
  private boolean preload;
  private boolean shared;
  private long maxInactivityTime;

  public HttpApplicationReference( String application, String name )
  {
    this.application = application;
    this.name = name;
  }

  public HttpApplicationReference( Node node )
    throws InstantiationException
  {
    application = XMLUtils.getNodeAttribute( node, "application" );
    name = XMLUtils.getNodeAttribute( node, "name" );
    if ( application == null || name == null )
      throw new InstantiationException( "<" + node.getNodeName() + "> needs the application and name attributes" );
    // Goes through setRoot so a root read from XML gets the same leading slash as one set in code.
    if ( XMLUtils.getNodeAttribute( node, "root" ) != null )
      setRoot( XMLUtils.getNodeAttribute( node, "root" ) );
    // Only the exact value "true" sets the flag; "TRUE", "yes" or no attribute all leave it false.
    preload = "true".equals( XMLUtils.getNodeAttribute( node, "load-on-startup" ) );
    shared = "true".equals( XMLUtils.getNodeAttribute( node, "shared" ) );
    if ( XMLUtils.getNodeAttribute( node, "max-inactivity-time" ) != null )
      maxInactivityTime = XMLUtils.parseInt( "max-inactivity-time", XMLUtils.getNodeAttribute( node, "max-inactivity-time" ) );
  }

  public String getApplication()
  {
    return application;
  }

  public String getName()
  {
    return name;
  }

  public String getRoot()
  {
    return root;
  }

  /**
   * "shop" is taken as "/shop".
   */
  public void setRoot( String root )
  {
    // An empty root becomes "/", and "/shop" is kept as it is.
    this.root = root.startsWith( "/" ) ? root : "/" + root;
  }

  public boolean isPreload()
  {
    return preload;
  }

  /**
   * The application starts with the site.
   */
  public void setPreload()
  {
    preload = true;
  }

  public boolean isShared()
  {
    return shared;
  }

  /**
   * In minutes; 0 when not set.
   */
  public long getMaxInactivityTime()
  {
    return maxInactivityTime;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    writeXML( out, indention, "web-app" );
  }

  /**
   * The tag is a parameter so the same attributes can be written as <default-web-app> as well as
   * <web-app>.
   */
  void writeXML( PrintWriter out, String indention, String tag )
  {
    out.print( indention + "<" + tag + " application=\"" + XMLUtils.encode( application ) + "\" name=\"" + XMLUtils.encode( name ) + "\" root=\"" + XMLUtils.encode( root ) + "\"" );
    if ( preload )
      out.print( " load-on-startup=\"true\"" );
    if ( shared )
      out.print( " shared=\"true\"" );
    // A value of 0 or less is left out, which reads back as 0, meaning not set.
    if ( maxInactivityTime > 0 )
      out.print( " max-inactivity-time=\"" + maxInactivityTime + "\"" );
    out.println( " />" );
  }

  public String toString()
  {
    // For example "store/shop at /shop".
    return application + "/" + name + " at " + root;
  }
}
