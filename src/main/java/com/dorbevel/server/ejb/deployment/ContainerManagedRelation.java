package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The &lt;cmr-field&gt; of a relationship role: the name of the field through which the side
 * reaches its peer and, for a Many peer, its type (java.util.Collection or java.util.Set). For a
 * side without one the container makes one up, a synthetic relation without accessors. Once the
 * jar is read it is resolved to the entity's container-managed field.
 */
public class ContainerManagedRelation
  implements XMLizable
{
  private String description;
  private String name;
  private String type;
  private boolean synthetic;
  private ContainerManagedField resolved;

  public ContainerManagedRelation( String name, String type, boolean synthetic )
  {
    this.name = name;
    this.type = type;
    this.synthetic = synthetic;
  }

  public ContainerManagedRelation( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "cmr-field-name" ) )
        name = XMLUtils.getStringValue( child );
      else if ( tag.equals( "cmr-field-type" ) )
        type = XMLUtils.getStringValue( child );
      else
        throw new InvalidEJBAssemblyException( "Unknown cmr-field subtag: " + tag, "22.5" );
    }

    if ( name == null )
      throw new InvalidEJBAssemblyException( "cmr-field tag with missing cmr-field-name subtag", "22.5" );
    if ( type != null && !type.equals( "java.util.Collection" ) && !type.equals( "java.util.Set" ) )
      throw new InvalidEJBAssemblyException( "Illegal cmr-field-type of " + name + ": " + type + ", legal values are java.util.Collection and java.util.Set", "22.5" );
  }

  public String getName()
  {
    return name;
  }

  /**
   * java.util.Collection, java.util.Set, or null for a single-valued field.
   */
  public String getType()
  {
    return type;
  }

  /**
   * True for the relation the container made up for a side without a cmr-field.
   */
  public boolean isSynthetic()
  {
    return synthetic;
  }

  /**
   * True when the bean has no accessors for the field: the field was made up by the container.
   */
  public boolean unspecifiedCMRField()
  {
    return synthetic;
  }

  public ContainerManagedField getResolved()
  {
    return resolved;
  }

  public void setResolved( ContainerManagedField resolved )
  {
    this.resolved = resolved;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<cmr-field>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indention + "\t<cmr-field-name>" + XMLUtils.encode( name ) + "</cmr-field-name>" );
    if ( type != null )
      out.println( indention + "\t<cmr-field-type>" + XMLUtils.encode( type ) + "</cmr-field-type>" );
    out.println( indention + "</cmr-field>" );
  }
}
