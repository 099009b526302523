package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * The &lt;relationship-role-source&gt; of a relationship role: an entity of the jar (ejb-name),
 * a dependent object (dependent-name) or an entity outside the jar named by an ejb-entity-ref
 * (remote-ejb-name). Once the jar is read it is resolved to the entity or dependent.
 */
public class RelationshipRoleSource
  implements XMLizable
{
  private String description;
  private String name;
  private String dependentName;
  private String remoteEJBName;
  private PrimaryKeyContext resolved;

  public RelationshipRoleSource( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "ejb-name" ) )
        name = XMLUtils.getStringValue( child );
      else if ( tag.equals( "dependent-name" ) )
        dependentName = XMLUtils.getStringValue( child );
      else if ( tag.equals( "remote-ejb-name" ) )
        remoteEJBName = XMLUtils.getStringValue( child );
      else
        throw new InvalidEJBAssemblyException( "Unknown relationship-role-source subtag: " + tag, "22.5" );
    }

    if ( ( name == null ? 0 : 1 ) + ( dependentName == null ? 0 : 1 ) + ( remoteEJBName == null ? 0 : 1 ) != 1 )
      throw new InvalidEJBAssemblyException( "relationship-role-source needs exactly one of ejb-name, dependent-name and remote-ejb-name", "22.5" );
  }

  /**
   * The ejb-name of an entity of the jar; null for the other sources.
   */
  public String getName()
  {
    return name;
  }

  public String getDependentName()
  {
    return dependentName;
  }

  public String getRemoteEJBName()
  {
    return remoteEJBName;
  }

  /**
   * The entity or dependent the source names, once resolved.
   */
  public PrimaryKeyContext getResolved()
  {
    return resolved;
  }

  public void setResolved( PrimaryKeyContext resolved )
  {
    this.resolved = resolved;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<relationship-role-source>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    if ( name != null )
      out.println( indention + "\t<ejb-name>" + XMLUtils.encode( name ) + "</ejb-name>" );
    if ( dependentName != null )
      out.println( indention + "\t<dependent-name>" + XMLUtils.encode( dependentName ) + "</dependent-name>" );
    if ( remoteEJBName != null )
      out.println( indention + "\t<remote-ejb-name>" + XMLUtils.encode( remoteEJBName ) + "</remote-ejb-name>" );
    out.println( indention + "</relationship-role-source>" );
  }

  public String toString()
  {
    return name != null ? name : dependentName != null ? dependentName : remoteEJBName;
  }
}
