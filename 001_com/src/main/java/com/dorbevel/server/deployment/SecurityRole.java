package com.dorbevel.server.deployment;

import com.dorbevel.net.AccessRegionSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A security role of an application and what it is mapped to: the names of the groups and users
 * in it, or everyone (impliesAll), optionally only from the addresses of an access mask.
 */
public class SecurityRole
{
  private String name;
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

  public String getName()
  {
    return name;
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

  public String toString()
  {
    return name;
  }
}
