/*
 * Decides read and write access to naming-namespace roots, using two path maps that each bind a
 * root path to a role. Roles come from a configuration node (read-access and write-access elements
 * holding namespace-resource entries) or from the setters. The first check against a parsed
 * SecurityRole turns it into a RuntimeSecurityRole built with the current UserManager and stores
 * that back in the map, so setUserManager should be called before any checks. writeXML emits the
 * same element layout, rebuilding a SecurityRole from each runtime role's groups and users.
 */
package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.util.PathTreeMap;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamespaceAccessController
{
  /**
   * Used only when a parsed role is converted during an access check, so whichever manager is set
   * at that moment is bound into the cached runtime role.
   */
  private UserManager manager;
  
  /**
   * Values are either a SecurityRole, as parsed from XML, or a RuntimeSecurityRole, after a setter
   * or after the first check converted it.
   */
  private PathTreeMap readMap  = new PathTreeMap();
  private PathTreeMap writeMap = new PathTreeMap();

  public NamespaceAccessController()
  {
  }

  public NamespaceAccessController( PathTreeMap readMap, PathTreeMap writeMap )
  {
    this.readMap = readMap;
    this.writeMap = writeMap;
  }
  
  /**
   * Child nodes whose names start with "#", such as text and comment nodes, are skipped; any
   * element other than read-access or write-access aborts construction.
   */
  public NamespaceAccessController( Node node )
    throws InstantiationException
  {
    NodeList nl = node.getChildNodes();
    
    if (nl != null)
    {
      for (int i=0;i < nl.getLength();i++)
      {
        Node child = nl.item(i);

        String ename = child.getNodeName();
        if (ename.startsWith("#"))
          continue;
        
        if (ename.equals("read-access"))
        {
          parseAccessNode( child, readMap );
        }
        else if (ename.equals("write-access"))
        {
          parseAccessNode( child, writeMap );
        }
        else
          throw new InstantiationException("Unknown tag: "+ename);
      }
    }
  }

  /**
   * Each namespace-resource needs a root attribute and a security-role-mapping subnode, otherwise
   * construction fails with InstantiationException.
   */
  protected void parseAccessNode( Node node, PathTreeMap map )
    throws InstantiationException
  {
    NodeList nl = node.getChildNodes();
    
    if( nl != null )
    {
      for( int i = 0; i < nl.getLength(); i++ )
      {
        Node child = nl.item(i);
        
        String tag = child.getNodeName();
        if( tag.startsWith("#") )
          continue;
        else if( tag.equals("namespace-resource") )
        {
          String root = XMLUtils.getNodeAttribute(child,"root");
          if( root == null )
            throw new InstantiationException("namespace-resource tag with missing 'root' attribute");
          
          // Every entry gets the same fixed role name; the parsed mapping supplies the actual
          // members.
          SecurityRole role = new SecurityRole("<jndi-user-role>");
          
          Node mapping = XMLUtils.getSubnode(child,"security-role-mapping");
          if( mapping == null )
            throw new InstantiationException("namespace-resource tag with missing security-role-mapping subtag");

          role.parseOrionXML(mapping);
          
          map.put( root, role );
        }
        else
          throw new InstantiationException("Unknown tag: "+tag);
      }
    }
  }
  
  public boolean hasReadAccess( String root, User user, AddressContainer addr )
  {
    return hasAccess( readMap, root, user, addr );
  }
  
  public boolean hasWriteAccess( String root, User user, AddressContainer addr )
  {
    return hasAccess( writeMap, root, user, addr );
  }
  
  /**
   * The open-namespace test looks at both maps whatever map is passed, so once either map has an
   * entry, both kinds of check go through their own map and a null lookup denies.
   */
  public boolean hasAccess( 
    PathTreeMap map, String root, User user, AddressContainer addr )
  {
    // Without any rule (no namespace-access settings) the namespace is open; once rules are set,
    // a missing entry means access is denied.
    if( readMap.isEmpty() && writeMap.isEmpty() )
      return true;

    Object o = map.get(root);

    if( o == null )
      return false;
    
    if( o instanceof SecurityRole )
    {
      // convert to RuntimeSecurityRole ...
      
      Set srs = new HashSet();
      srs.add((SecurityRole) o);
      
      RuntimeSecurityRole rsr = new RuntimeSecurityRole(manager, srs);
      
      // The converted role is stored under the key that getRootPath gives for this root, so later
      // checks reach the runtime-role branch without converting again.
      map.put(map.getRootPath(root),rsr);
      
      return rsr.impliesUser(user,addr);
    }
    else
    {
      RuntimeSecurityRole rsr = (RuntimeSecurityRole) o;

      return rsr.impliesUser(user,addr);
    }
  }
  
  public void setReadAccess( String root, RuntimeSecurityRole role )
  {
    readMap.put(root, role);
  }
  
  public void setWriteAccess( String root, RuntimeSecurityRole role )
  {
    writeMap.put(root, role);
  }
  
  /**
   * Read rules are written before write rules, each nested one tab deeper than the enclosing
   * element.
   */
  public void writeXML( PrintWriter out, String indent )
    throws IOException
  {
    out.println(indent+"<namespace-access>");
    
    out.println(indent+"\t<read-access>");
    writeMap( out, indent+"\t\t", readMap );
    out.println(indent+"\t</read-access>");

    out.println(indent+"\t<write-access>");
    writeMap( out, indent+"\t\t", writeMap );
    out.println(indent+"\t</write-access>");

    out.println(indent+"</namespace-access>");
  }

  /**
   * A runtime role is turned back into an unnamed SecurityRole that carries its impliesAll flag
   * plus the names of its groups and users, so that writeOrionXML can emit it in the same form the
   * parser reads.
   */
  protected void writeMap( PrintWriter out, String indent, PathTreeMap map )
    throws IOException
  {
    Iterator i = map.entrySet().iterator();
    
    while( i.hasNext() )
    {
      Map.Entry e = (Map.Entry) i.next();
      
      out.println(indent+"<namespace-resource root=\""+
                  XMLUtils.encode(e.getKey().toString())+"\">");

      SecurityRole role = null;
      
      if( e.getValue() instanceof SecurityRole )
        role = (SecurityRole) e.getValue();
      else
      {
        RuntimeSecurityRole rsr = (RuntimeSecurityRole) e.getValue();
        
        role = new SecurityRole(null,rsr.impliesAll());
        
        Iterator g = rsr.getGroups().iterator();
        Iterator u = rsr.getUsers().iterator();

        while( g.hasNext() )
          role.addGroup( ((Group)g.next()).getName() );

        while( u.hasNext() )
          role.addUser( ((User)u.next()).getName() );
      }
      
      role.writeOrionXML(out,indent+"\t");
      
      out.println(indent+"</namespace-resource>");
    }
  }
  
  public void setUserManager( UserManager manager )
  {
    this.manager = manager;
  }
  
  public PathTreeMap getReadMap()  { return readMap; }
  public PathTreeMap getWriteMap() { return writeMap; }
  
  /**
   * The passed map is stored by reference, so the conversions cached by hasAccess also show up in
   * the caller's map.
   */
  public void setReadMap( PathTreeMap readMap) { this.readMap = readMap; }
  public void setWriteMap(PathTreeMap writeMap) { this.writeMap = writeMap; }
}
