/*
 * Reads a method-permission element into a description, a list of role names, an unchecked flag
 * and method descriptors kept by the MethodContainer base, and writes it back as XML. The node
 * constructor walks the child elements in document order and rejects any unknown subtag. It also
 * requires either an unchecked element or at least one role-name. Role names are collected without
 * duplicates, and a property change event is fired for each name actually added.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;method-permission&gt;: the security roles allowed to call its methods, or, when it is
 * unchecked, every caller.
 */
public class MethodPermission
  extends MethodContainer
  implements XMLizable
{
  /**
   * Stays null until the first role-name is read; getRoleNames hides the null behind the shared
   * empty list.
   */
  private List roleNames;
  private boolean unchecked;

  public MethodPermission( EJBPackage jar )
  {
    super( jar );
  }

  public MethodPermission( EJBPackage jar, Node node )
    throws InstantiationException
  {
    super( jar );

    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        setDescription( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "role-name" ) )
        addRoleName( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "unchecked" ) )
        unchecked = true;
      else if ( tag.equals( "method" ) )
        addMethod( new MethodDescriptor( child ) );
      else
        throw new InvalidEJBAssemblyException( "Unknown method-permission subtag: " + tag, "22.5" );
    }

    // A null roleNames here means no role-name element was read, since addRoleName creates the
    // list on its first call; a permission that has both unchecked and role names is accepted.
    if ( !unchecked && roleNames == null )
      throw new InvalidEJBAssemblyException( "method-permission without role-name or unchecked subtag", "22.5" );
  }

  private void addRoleName( String name )
  {
    if ( roleNames == null )
      roleNames = new ArrayList();
    // A repeated name is dropped: two role-name elements of "admin" give one entry and one event.
    if ( !roleNames.contains( name ) )
    {
      roleNames.add( name );
      firePropertyChangeEvent( "roleNames", null, name );
    }
  }

  /**
   * The names of the roles allowed; the shared empty list when there are none.
   */
  public List getRoleNames()
  {
    return roleNames == null ? Collections.EMPTY_LIST : roleNames;
  }

  /**
   * True when every caller may call the methods, whatever its roles.
   */
  public boolean isUnchecked()
  {
    return unchecked;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<method-permission>" );
    if ( getDescription() != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( getDescription() ) + "</description>" );
    // An unchecked permission writes only the unchecked element, so any role names it also holds
    // are left out of the output.
    if ( unchecked )
      out.println( indention + "\t<unchecked/>" );
    else
      XMLUtils.writeStrings( getRoleNames(), "role-name", out, indention + "\t" );
    XMLUtils.writeAll( Arrays.asList( getMethods() ), out, indention + "\t" );
    out.println( indention + "</method-permission>" );
  }
}
