package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An &lt;ejb-ref&gt; or, when local, &lt;ejb-local-ref&gt;: a name in the bean's environment for
 * the home of another bean, found by its interfaces, by its ejb-link ("bean" or "jar#bean") or,
 * from the server's descriptor (&lt;ejb-ref-mapping name="" location=""/&gt;), by location.
 * References sort by name.
 */
public class EJBReference
  implements XMLizable, Comparable, Cloneable
{
  private String name;
  private String description;
  private String type;
  private String homeName;
  private String remoteName;
  private String link;
  private String location;
  private boolean local;

  public EJBReference( String name, String type, String homeName, String remoteName, boolean local )
  {
    this.name = name;
    this.type = type;
    this.homeName = homeName;
    this.remoteName = remoteName;
    this.local = local;
  }

  public EJBReference( Node node, boolean local )
    throws InstantiationException
  {
    this.local = local;

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) || parseNode( tag, XMLUtils.getStringValue( child ) ) )
        continue;
      throw new InvalidEJBAssemblyException( "Unknown " + node.getNodeName() + " subtag: " + tag, "22.5" );
    }

    if ( name == null )
      throw new InvalidEJBAssemblyException( node.getNodeName() + " tag with missing ejb-ref-name subtag", "22.5" );
    if ( type != null && !type.equalsIgnoreCase( "Entity" ) && !type.equalsIgnoreCase( "Session" ) )
      throw new InvalidEJBAssemblyException( "Illegal ejb-ref-type for " + name + ": " + type + ", legal values are Entity and Session", "20.3.1.2" );
  }

  /**
   * Reads one subtag; false when the tag is not one of a reference.
   */
  protected boolean parseNode( String tag, String value )
  {
    if ( tag.equals( "ejb-ref-name" ) )
      name = value;
    else if ( tag.equals( "description" ) )
      description = value;
    else if ( tag.equals( "ejb-ref-type" ) )
      type = value;
    else if ( tag.equals( "home" ) || tag.equals( "local-home" ) )
      homeName = value;
    else if ( tag.equals( "remote" ) || tag.equals( "local" ) )
      remoteName = value;
    else if ( tag.equals( "ejb-link" ) )
      link = value;
    else
      return false;
    return true;
  }

  /**
   * The name in the bean's environment (java:comp/env/...).
   */
  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * "Entity", "Session" or null.
   */
  public String getType()
  {
    return type;
  }

  public void setType( String type )
  {
    this.type = type;
  }

  /**
   * The home (local home for a local reference) interface.
   */
  public String getHomeName()
  {
    return homeName;
  }

  /**
   * The remote (local for a local reference) interface.
   */
  public String getRemoteName()
  {
    return remoteName;
  }

  public String getLink()
  {
    return link;
  }

  /**
   * The ejb-link, "bean" or "jar#bean"; null when the reference has none.
   */
  public String getEJBLink()
  {
    return link;
  }

  /**
   * Where the referenced home is bound, as mapped by the server's descriptor or resolved; null
   * when unknown.
   */
  public String getLocation()
  {
    return location;
  }

  public void setLocation( String location )
  {
    this.location = location;
  }

  public boolean isLocal()
  {
    return local;
  }

  public void setLocal( boolean local )
  {
    this.local = local;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch ( CloneNotSupportedException e )
    {
      throw new InternalError( e.getMessage() );
    }
  }

  public int compareTo( Object other )
  {
    return name.compareTo( ( (EJBReference) other ).name );
  }

  protected String getTagName()
  {
    return local ? "ejb-local-ref" : "ejb-ref";
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<" + getTagName() + ">" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    writeElements( out, indention + "\t" );
    if ( link != null )
      out.println( indention + "\t<ejb-link>" + XMLUtils.encode( link ) + "</ejb-link>" );
    out.println( indention + "</" + getTagName() + ">" );
  }

  protected void writeElements( PrintWriter out, String indention )
  {
    out.println( indention + "<ejb-ref-name>" + XMLUtils.encode( name ) + "</ejb-ref-name>" );
    if ( type != null )
      out.println( indention + "<ejb-ref-type>" + XMLUtils.encode( type ) + "</ejb-ref-type>" );
    if ( homeName != null )
      out.println( indention + "<" + ( local ? "local-home" : "home" ) + ">" + XMLUtils.encode( homeName ) + "</" + ( local ? "local-home" : "home" ) + ">" );
    if ( remoteName != null )
      out.println( indention + "<" + ( local ? "local" : "remote" ) + ">" + XMLUtils.encode( remoteName ) + "</" + ( local ? "local" : "remote" ) + ">" );
  }

  /**
   * The &lt;ejb-ref-mapping&gt; of the server's descriptor; nothing when no location is mapped.
   */
  public void writeOrionXML( PrintWriter out, String indention )
  {
    if ( location != null )
      out.println( indention + "<ejb-ref-mapping name=\"" + XMLUtils.encode( name ) + "\" location=\"" + XMLUtils.encode( location ) + "\" />" );
  }

  public String toString()
  {
    return getTagName() + " " + name;
  }
}
