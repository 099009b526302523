/*
 * Reads one ejb-relation element into its optional name and description and exactly two roles, and
 * writes the element out again. Each role gets a reference back to this relation so that it can
 * find its peer. Roles are kept in document order as first and second.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An &lt;ejb-relation&gt; of the &lt;relationships&gt; element: an optional ejb-relation-name
 * and exactly two ejb-relationship-roles, each the peer of the other.
 */
public class EJBRelationship
  extends AbstractDescribable
  implements XMLizable
{
  private EJBRelationshipRole firstRole;
  private EJBRelationshipRole secondRole;

  public EJBRelationship( Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "ejb-relation-name" ) )
        setName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "ejb-relationship-role" ) )
      {
        // Checked before a role is constructed, so a third ejb-relationship-role fails without
        // being parsed.
        if ( secondRole != null )
          throw new InvalidEJBAssemblyException( "ejb-relation " + getLabel() + " with more than two ejb-relationship-roles", "10.3.12" );
        if ( firstRole == null )
          firstRole = new EJBRelationshipRole( this, child );
        else
          secondRole = new EJBRelationshipRole( this, child );
      }
      else
        throw new InvalidEJBAssemblyException( "Unknown ejb-relation subtag: " + tag, "22.5" );
    }

    // One null check covers both zero and one roles, since the second is only set after the first.
    if ( secondRole == null )
      throw new InvalidEJBAssemblyException( "ejb-relation " + getLabel() + " needs two ejb-relationship-roles", "10.3.12" );
  }

  private String getLabel()
  {
    // Example: the name Orders gives "'Orders'". With no name the label is empty, and the message
    // keeps both spaces around it.
    return getName() == null ? "" : "'" + getName() + "'";
  }

  public EJBRelationshipRole getFirstRole()
  {
    return firstRole;
  }

  public EJBRelationshipRole getSecondRole()
  {
    return secondRole;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<ejb-relation>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    if ( getName() != null )
      out.println( indention + "\t<ejb-relation-name>" + XMLUtils.encode( getName() ) + "</ejb-relation-name>" );
    // Both roles are always set here, since the constructor throws otherwise.
    firstRole.writeXML( out, indention + "\t" );
    secondRole.writeXML( out, indention + "\t" );
    out.println( indention + "</ejb-relation>" );
  }
}
