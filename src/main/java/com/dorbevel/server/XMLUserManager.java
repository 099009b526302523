/*
 * Holds the principals of one file in two name-keyed maps, which the inner PrincipalsFile fills
 * when the document is read and empties again in reset. It walks them again when store writes the
 * file back. Each map is guarded by synchronizing on the map itself, and no method holds both
 * locks at once. The readers hand out copies of the values, so callers iterate without a lock.
 * XMLGroup keeps its permissions twice: as descriptors for writing back and as a Permissions
 * collection for checks.
 */
package com.dorbevel.server;

import com.dorbevel.security.AbstractUserManager;
import com.dorbevel.security.Group;
import com.dorbevel.security.PermissionDescriptor;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The user manager of a principals file (UserManagerInfo.principalsClass):
 * <pre>
 * &lt;principals&gt;
 *   &lt;groups&gt;
 *     &lt;group name="administrators"&gt;
 *       &lt;description&gt;...&lt;/description&gt;
 *       &lt;permission type="java.security.AllPermission" /&gt;
 *     &lt;/group&gt;
 *   &lt;/groups&gt;
 *   &lt;users&gt;
 *     &lt;user username="admin" password="..."&gt;
 *       &lt;group-membership group="administrators" /&gt;
 *     &lt;/user&gt;
 *   &lt;/users&gt;
 * &lt;/principals&gt;
 * </pre>
 * The users are ApplicationServerUsers; the groups are read before the users wherever they stand
 * in the file, so that memberships find them. store writes the file back, groups first.
 */
public class XMLUserManager
  extends AbstractUserManager
{
  /**
   * LinkedHashMap keeps insertion order, so the lists and the stored file follow file order, then
   * creation order for groups added later.
   */
  private Map groups = new LinkedHashMap();
  private Map users = new LinkedHashMap();
  /**
   * Declared after both maps, so they already exist when this initializer runs and the inner
   * instance can reach them.
   */
  private PrincipalsFile file = new PrincipalsFile();

  public XMLUserManager( URL url )
    throws InstantiationException, IOException
  {
    // Reads the document at url; PrincipalsFile's callbacks fill groups and users, and a malformed
    // document surfaces as InstantiationException.
    file.init( url );
  }

  public User getUser( String name )
  {
    synchronized ( users )
    {
      return (User) users.get( name );
    }
  }

  public Group getGroup( String name )
  {
    synchronized ( groups )
    {
      return (Group) groups.get( name );
    }
  }

  public User createUser( String name, String password )
    throws UserAlreadyExistsException
  {
    synchronized ( users )
    {
      // The check and the put share one lock, so two callers creating the same name cannot both
      // succeed; an existing user is never replaced.
      if ( users.containsKey( name ) )
        throw new UserAlreadyExistsException( name );

      User user = new ApplicationServerUser( this, name, password );
      users.put( name, user );
      return user;
    }
  }

  public void remove( User user )
  {
    synchronized ( users )
    {
      // Looks the user up by name only; group memberships are left as they are.
      users.remove( user.getName() );
    }
  }

  /**
   * The users (ApplicationServerUsers), in file order.
   */
  public List getUsers()
  {
    synchronized ( users )
    {
      // Copied under the lock; later creations or removals do not show in the returned list.
      return new ArrayList( users.values() );
    }
  }

  /**
   * The groups (XMLGroups), in file order.
   */
  public List getGroups()
  {
    synchronized ( groups )
    {
      return new ArrayList( groups.values() );
    }
  }

  /**
   * A new group without permissions; null when there is a group of that name.
   */
  public Group createGroup( String name, String description )
  {
    synchronized ( groups )
    {
      // Unlike createUser, a duplicate name yields null instead of an exception.
      if ( groups.containsKey( name ) )
        return null;
      XMLGroup group = new XMLGroup( name, description );
      groups.put( name, group );
      return group;
    }
  }

  /**
   * Removes the group, and its members from it.
   */
  public void remove( Group group )
  {
    // The groups lock is released before walking the users, whose copy takes the users lock, so
    // the two locks are never nested.
    synchronized ( groups )
    {
      groups.remove( group.getName() );
    }
    for ( Iterator i = getUsers().iterator(); i.hasNext(); )
    {
      User user = (User) i.next();
      if ( user.isMemberOf( group ) )
        user.removeFromGroup( group );
    }
  }

  public void store()
    throws IOException
  {
    try
    {
      // Writes the document through writeConfig; an InstantiationException is rethrown as an
      // IOException that keeps only its message.
      file.store();
    }
    catch ( InstantiationException e )
    {
      throw new IOException( e.getMessage() );
    }
  }

  /**
   * The principals document; it fills and writes the manager's maps.
   */
  private class PrincipalsFile
    extends XMLConfig
  {
    /**
     * The users element, kept from parsing until postInit reads it.
     */
    private Node usersNode;

    PrincipalsFile()
    {
      super( null );
    }

    /**
     * Clears the outer maps, so a repeated read does not mix old and new principals.
     */
    protected void reset()
    {
      groups.clear();
      users.clear();
      usersNode = null;
    }

    public void verifyDocumentType( String name )
      throws InstantiationException
    {
      // Any root tag other than principals is rejected.
      if ( !name.equals( "principals" ) )
        throw new InstantiationException( "principals document type expected in " + getName() );
    }

    protected void parseDeploymentMainNode( Node node )
      throws InstantiationException
    {
      String name = node.getNodeName();

      if ( name.equals( "groups" ) )
      {
        for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        {
          // Non-group children such as whitespace text are skipped. A repeated name replaces the
          // earlier group but keeps its position in the map.
          if ( child.getNodeName().equals( "group" ) )
          {
            XMLGroup group = new XMLGroup( child );
            groups.put( group.getName(), group );
          }
        }
      }
      else if ( name.equals( "users" ) )
        usersNode = node;
      else
        super.parseDeploymentMainNode( node );
    }

    protected void postInit()
      throws InstantiationException
    {
      // A file without a users element simply has no users.
      if ( usersNode == null )
        return;

      for ( Node child = usersNode.getFirstChild(); child != null; child = child.getNextSibling() )
      {
        if ( child.getNodeName().equals( "user" ) )
        {
          // The manager passed in already holds every group of the file at this point.
          User user = new ApplicationServerUser( child, XMLUserManager.this );
          users.put( user.getName(), user );
        }
      }
      // Drops the DOM reference once the users are built.
      usersNode = null;
    }

    protected void writeConfig( PrintWriter out )
      throws IOException
    {
      out.println( "<?xml version=\"1.0\"?>" );
      out.println( "<principals>" );

      out.println( "\t<groups>" );
      synchronized ( groups )
      {
        // The copy is taken and written under the lock, so no group is added or removed halfway
        // through the output.
        XMLUtils.writeAll( new ArrayList( groups.values() ), out, "\t\t" );
      }
      out.println( "\t</groups>" );

      out.println( "\t<users>" );
      synchronized ( users )
      {
        XMLUtils.writeAll( new ArrayList( users.values() ), out, "\t\t" );
      }
      out.println( "\t</users>" );

      out.println( "</principals>" );
    }
  }

  /**
   * A group of the principals file: a name, a description and the permissions its members have.
   */
  static class XMLGroup
    implements Group, XMLizable
  {
    private String name;
    private String description;
    /**
     * Parallel to permissions: descriptors are kept for writeXML, while the resolved Permission
     * objects serve hasPermission.
     */
    private List permissionDescriptors = new ArrayList();
    private Permissions permissions = new Permissions();

    XMLGroup( String name, String description )
    {
      this.name = name;
      this.description = description;
    }

    XMLGroup( Node node )
      throws InstantiationException
    {
      name = XMLUtils.getNodeAttribute( node, "name" );
      if ( name == null )
        throw new InstantiationException( "group tag with missing 'name' attribute" );

      for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
      {
        if ( child.getNodeName().equals( "description" ) )
          description = XMLUtils.getStringValue( child );
        else if ( child.getNodeName().equals( "permission" ) )
          addPermission( new PermissionDescriptor( child ) );
      }
    }

    public String getName()
    {
      return name;
    }

    public String getDescription()
    {
      return description;
    }

    /**
     * Grants the members the permission the descriptor describes.
     */
    public synchronized void addPermission( PermissionDescriptor descriptor )
      throws InstantiationException
    {
      // Resolving first means a failing descriptor throws before either collection changes.
      permissions.add( descriptor.getPermission( XMLUserManager.class.getClassLoader() ) );
      permissionDescriptors.add( descriptor );
    }

    /**
     * Takes back the permissions equal to the one the descriptor describes; false when the group
     * has none.
     */
    public synchronized boolean removePermission( PermissionDescriptor descriptor )
      throws InstantiationException
    {
      Permission permission = descriptor.getPermission( XMLUserManager.class.getClassLoader() );
      // java.security.Permissions has no remove, so both collections are rebuilt from the
      // descriptors that survive.
      List keptDescriptors = new ArrayList();
      Permissions kept = new Permissions();
      for ( Iterator i = permissionDescriptors.iterator(); i.hasNext(); )
      {
        PermissionDescriptor other = (PermissionDescriptor) i.next();
        Permission granted = other.getPermission( XMLUserManager.class.getClassLoader() );
        // Every equal entry goes. With descriptors A, B, A and A removed, only B is kept and the
        // result is true.
        if ( !granted.equals( permission ) )
        {
          keptDescriptors.add( other );
          kept.add( granted );
        }
      }
      // False when nothing matched, including for an empty group.
      boolean removed = keptDescriptors.size() < permissionDescriptors.size();
      permissionDescriptors = keptDescriptors;
      permissions = kept;
      return removed;
    }

    public boolean hasPermission( Permission permission )
    {
      // implies, not equality: a group holding java.security.AllPermission passes every check.
      return permissions.implies( permission );
    }

    public void writeXML( PrintWriter out, String indention )
      throws IOException
    {
      // Name and description are encoded before output. A null description writes no element, so a
      // later read leaves it null.
      out.println( indention + "<group name=\"" + XMLUtils.encode( name ) + "\">" );
      if ( description != null )
        out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
      XMLUtils.writeAll( permissionDescriptors, out, indention + "\t" );
      out.println( indention + "</group>" );
    }

    public String toString()
    {
      return name;
    }
  }
}
