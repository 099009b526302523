package com.dorbevel.server.deployment;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A security role of an application and what it is mapped to: the names of the groups and users
 * in it, or everyone (impliesAll), optionally only from the addresses of an access mask. An
 * assembly descriptor declares the role as
 * &lt;security-role&gt;&lt;description/&gt;&lt;role-name/&gt;&lt;/security-role&gt;; the
 * mapping is read from and written as
 * <pre>
 * &lt;security-role-mapping name="" impliesAll="true"&gt;
 *   &lt;group name="" /&gt; &lt;user name="" /&gt; &lt;access-mask ...&gt;...&lt;/access-mask&gt;
 * &lt;/security-role-mapping&gt;
 * </pre>
 */
public class SecurityRole
  implements XMLizable
{
  private String name;
  private String description;
  private boolean impliesAll;
  private AccessRegionSet accessMask;
  private List groups = new ArrayList();
  private List users = new ArrayList();

  public SecurityRole( String name )
  {
    this.name = name;
  }

  public SecurityRole( String name, boolean impliesAll )
  {
    this.name = name;
    this.impliesAll = impliesAll;
  }

  /**
   * A role declared by a &lt;security-role&gt; tag, or mapped by a security-role-mapping tag.
   */
  public SecurityRole( Node node )
    throws InstantiationException
  {
    readNode( node );
  }

  public String getName()
  {
    return name;
  }

  public void setImpliesAll( boolean impliesAll )
  {
    this.impliesAll = impliesAll;
  }

  public boolean impliesAll()
  {
    return impliesAll;
  }

  /**
   * The addresses callers in this role may come from; null allows every address.
   */
  public AccessRegionSet getAccessMask()
  {
    return accessMask;
  }

  /**
   * The names of the groups mapped to the role.
   */
  public Collection getGroups()
  {
    return groups;
  }

  /**
   * The names of the users mapped to the role.
   */
  public Collection getUsers()
  {
    return users;
  }

  public void addGroup( String group )
  {
    groups.add( group );
  }

  public void addUser( String user )
  {
    users.add( user );
  }

  /**
   * Reads a &lt;security-role&gt; declaration (name and description), or adds what a
   * security-role-mapping tag maps the role to.
   */
  public void readNode( Node node )
    throws InstantiationException
  {
    if ( node.getNodeName().equals( "security-role-mapping" ) )
    {
      if ( name == null )
        name = XMLUtils.getNodeAttribute( node, "name" );
      parseOrionXML( node );
      return;
    }

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "role-name" ) )
        name = XMLUtils.getStringValue( child );
      else
        throw new InstantiationException( "Unknown security-role subtag: " + tag );
    }
    if ( name == null )
      throw new InstantiationException( "security-role tag with missing role-name subtag" );
  }

  /**
   * Adds the groups, users and access mask of a security-role-mapping tag to the role.
   */
  public void parseOrionXML( Node mapping )
    throws InstantiationException
  {
    if ( "true".equals( XMLUtils.getNodeAttribute( mapping, "impliesAll" ) ) )
      impliesAll = true;

    for ( Node child = mapping.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( tag.startsWith( "#" ) )
        continue;
      else if ( tag.equals( "group" ) || tag.equals( "user" ) )
      {
        String name = XMLUtils.getNodeAttribute( child, "name" );
        if ( name == null )
          throw new InstantiationException( tag + " tag with missing 'name' attribute in security-role-mapping" );
        ( tag.equals( "group" ) ? groups : users ).add( name );
      }
      else if ( tag.equals( "access-mask" ) )
      {
        try
        {
          accessMask = AccessRegionSet.getSet( child );
        }
        catch ( UnknownHostException e )
        {
          throw new InstantiationException( "Unknown host in access-mask: " + e.getMessage() );
        }
      }
      else
        throw new InstantiationException( "Unknown security-role-mapping subtag: " + tag );
    }
  }

  public void writeOrionXML( PrintWriter out, String indention )
    throws IOException
  {
    out.print( indention + "<security-role-mapping" );
    if ( name != null )
      out.print( " name=\"" + XMLUtils.encode( name ) + "\"" );
    if ( impliesAll )
      out.print( " impliesAll=\"true\"" );
    out.println( ">" );

    for ( Iterator i = groups.iterator(); i.hasNext(); )
      out.println( indention + "\t<group name=\"" + XMLUtils.encode( (String) i.next() ) + "\" />" );
    for ( Iterator i = users.iterator(); i.hasNext(); )
      out.println( indention + "\t<user name=\"" + XMLUtils.encode( (String) i.next() ) + "\" />" );
    if ( accessMask != null )
      accessMask.writeXML( out, indention + "\t" );

    out.println( indention + "</security-role-mapping>" );
  }

  /**
   * Writes the declaration of the role, as an assembly descriptor holds it.
   */
  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<security-role>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indention + "\t<role-name>" + XMLUtils.encode( name ) + "</role-name>" );
    out.println( indention + "</security-role>" );
  }

  public String toString()
  {
    return name;
  }
}
