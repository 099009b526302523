package com.dorbevel.server;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A role runtime representation, data is loaded from the specified role
 * during runtime. This allows to dynamically change users and groups for
 * security roles.
 *
 */
public class RuntimeSecurityRole
{

  /**
   * The manager which retrieves users and groups
   */
  private UserManager manager;

  /**
   * The roles implied by this runtime entity
   */
  private Set roles;

  /**
   * Implies everything
   */
  private boolean impliesAll;

  /**
   * The groups this role implies
   */
  private Group[] groups;

  /**
   * The users this role implies
   */
  private User[] users;

  /**
   * When set, callers whose address the mask rejects are refused, and impliesAll() returns false.
   */
  private AccessRegionSet accessMask;

  /**
   * Single-role wrappers for roles that carry their own access mask, split off when several roles
   * are held; stays null when there are none.
   */
  private RuntimeSecurityRole[] subRoles;
  
  /**
   * Construct a new Runtime Role.
   *
   * @param manager The user manager used to retrieve the users and groups
   * @param roles a java.lang.Set object, containing the roles.
   */
  public RuntimeSecurityRole(UserManager manager, Set roles)
  {
    if (manager == null)
    {
      throw new NullPointerException("UserManager was null");
    }
    
    if (roles == null)
    {
      throw new NullPointerException("Roles where null");
    }
    
    this.manager = manager;
    // The set is kept by reference, and initPrincipals removes split-off roles from it, so it must
    // support Iterator.remove.
    this.roles = roles;
  }

  /**
   * Checks if this Role object implies this user using the given address.
   *
   * @param user The user object to be checked
   * @param addressContainer The AddressContainer that should be checked for validity. Note that if null is passed in,
   * then the internal address container is checked.
   * @return if this user is implied by this object using the given Address.
   */
  public boolean impliesUser(User user, AddressContainer addressContainer)
  {
    if (user == null)
    {
      // If no user is specified, it is the anonymous user
      user = ApplicationServer.instance.getUserManager().getAnonymousUser();
      if (user == null) {
        // at least some user manager implementation
        // doesn't support anonymous users
        return false;
      }
    }

    
    // reject callers outside the access mask
    if (accessMask != null)
    {
      if (addressContainer == null)
      {
        addressContainer = ThreadState.getCurrentState().getAddressContainer();
      }
      // If no address is available from the argument or from the thread state, the mask check is
      // passed rather than failed.
      if ((addressContainer != null) && (!accessMask.allow(addressContainer.getInetAddress() ) ))
      {
        return false;
      }
    }
    
    // impliesAll is honoured only after the mask check, so a masked implies-all role admits only
    // allowed addresses.
    if (impliesAll)
    {
    return true;
    
   }
   
   
    // A RoleUser is implied if its role is one of these roles, or if every user name of its role
    // matches one of this role's users. An empty name list leaves contains false and falls through
    // to the group checks.
    if (user instanceof RoleUser)
    {
       if (roles!=null)
       {
          boolean containsRole = roles.contains(((RoleUser)user).getRole());
          if (containsRole)
          {
             return true;
          }
       }
                
            // Any exception during the comparison, such as a non-String name, is swallowed and
            // counts as no match.
            try {
                
                  Collection c1 = null;
                  Collection c2 = null;
                  
                  c1 = getUsers();
                  if (impliesAll)
                  {
                     return true;
                  }
                  c2 = ((RoleUser)user).getRole().getUsers();

                  // every user name of the role must be among this role's users
                  
                  Iterator iter2 = c2.iterator();
                  
                  boolean contains = false;

                  while ( iter2.hasNext() )
                  {
                     contains = false;
                     String str = (String)iter2.next();
                     
                     Iterator iter1 = c1.iterator();
                     while ( iter1.hasNext() )
                     {
                        User usr = (User)iter1.next();
                        if (usr.getName().equals(str))
                        {
                           contains = true;
                           break;
                        }
                     }
                     
                     if (!contains)
                     {
                        return false;
                     }
                  }
                  
                  if (contains)
                  {
                     return true;
                  }                                   
             }
             catch (Exception e)
             {
             }               
       
       
       
       if (groups == null)
       {
        initPrincipals();
        if (impliesAll)
        {
            return true;
        }
       }
    }
    
    
    // Principals are resolved on first use. initPrincipals can set accessMask and impliesAll for
    // the first time, so the mask check is repeated before impliesAll is trusted.
    if (groups == null)
    {
      initPrincipals();
      if (accessMask != null)
      {
          if (addressContainer == null)
          {
            addressContainer = ThreadState.getCurrentState().getAddressContainer();
          }
          if ((addressContainer != null) && (!accessMask.allow(addressContainer.getInetAddress() ) ))
          {
            return false;
          }
      }
      if (impliesAll)
      {
        return true;
      }
    }

    // Group membership is checked first, then direct user entries, then sub roles; each sub role
    // applies its own mask to the same address.
    for (int i=0;i<groups.length;i++)
    {
      if (user.isMemberOf(groups[i]))
      {
        return true;
      }
    }

    for (int i=0;i<users.length;i++)
    {
      if (user.equals(users[i]))
      {
        return true;
      }
    }
    
    if (subRoles != null)
    {
      for (int i=0;i< subRoles.length;i++)
      {
        if (subRoles[i].impliesUser(user, addressContainer))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Initializes this object's related principals from the roles. Roles
   * with their own access mask are split off into sub roles when there
   * is more than one role.
   */
  public void initPrincipals()
  {
    Set userNames=new HashSet();
    
    Set groupNames=new HashSet();
    
    Iterator iterator=roles.iterator();
    
    int roleCount = roles.size();
    
    List subRoles = new ArrayList();
    
    while (iterator.hasNext())
    {
      SecurityRole role = (SecurityRole)iterator.next() ;
      
      if (role == null)
      {
        continue;
      }
      
      // An implies-all role without a mask ends resolution at once, leaving groups and users null.
      // With a mask it does so only when it is the only role; among several roles it contributes
      // just its users and groups.
      if (role.impliesAll())
      {
 
        if (role.getAccessMask() == null)
        {
          this.impliesAll = true;
          return;
        }
        else if (roleCount == 1)
        {
          // implies everyone within the access mask
          accessMask = role.getAccessMask();
          this.impliesAll = true;
          return;
        }
      }
      else if (role.getAccessMask() != null)
      {
        if (roleCount == 1)
        {
          accessMask = role.getAccessMask();
        }
        else
        {
          // The role is moved into its own sub role and removed from roles, so the later pass over
          // roles no longer sees it.
          Set subAssemblyRoles = new HashSet();
          subAssemblyRoles.add(role);
          subRoles.add(new RuntimeSecurityRole(this.manager, subAssemblyRoles));
          iterator.remove();
          continue;
        }
      }
      
      userNames.addAll (role.getUsers());

      groupNames.addAll (role.getGroups());
    }
    
    List userList=new ArrayList();
    
    List groupList=new ArrayList();
    
    if (userNames.isEmpty() && groupNames.isEmpty()) // If no group or user is declared, the role names are used as group names
    {
      // While more than one role remains, a masked role becomes a sub role; otherwise its mask is
      // applied to this object and its name is used as a group name.
      iterator = roles.iterator();
      
      while (iterator.hasNext())
      {
        SecurityRole role = (SecurityRole)iterator.next() ;
        if (role.getAccessMask() != null)
        {
          if (roleCount > 1)  // split up the role
          {
            Set subAssemblyRoles = new HashSet();
            subAssemblyRoles.add(role);
            subRoles.add(new RuntimeSecurityRole(this.manager, subAssemblyRoles));
            continue;
            
          }
          else
          {
            groupNames.add(role.getName());
            accessMask = role.getAccessMask();
          }
        }
        else
        {
          groupNames.add(role.getName());
        }
      }
    }
    
    iterator = userNames.iterator();
    
    while (iterator.hasNext())
    {
      // Names that the user manager does not know are dropped silently; the same applies to groups
      // below.
      User foundUser = manager.getUser(iterator.next().toString());
      
      if (foundUser != null)
      {
        userList.add(foundUser);
      }
    }
    
    iterator = groupNames.iterator();
    
    while (iterator.hasNext())
    {
      Object next = iterator.next() ;
      if (next != null)
      {
        Group foundGroup = manager.getGroup(next.toString());
        if (foundGroup != null)
        {
          groupList.add(foundGroup);
        }
      }
    }
    
    // A non-null groups marks the principals as resolved; getUsers and impliesUser test groups,
    // not users.
    groups = (Group[]) groupList.toArray(new Group[groupList.size()]);
    
    users = (User[]) userList.toArray(new User[userList.size()]);
    
    if (subRoles.size() > 0)
    {
      this.subRoles = (RuntimeSecurityRole[])subRoles.toArray(new RuntimeSecurityRole[subRoles.size()]);  
    }
   
  }
  
  /**
   * Gets an java.util.Collection of Group objects associated with these roles.
   *
   * @return a java.util.Collection object, filled with Group objects
   */
  public Collection getGroups()
  {
    if (groups == null)
    {
      initPrincipals();
    }
    return groups == null ? new ArrayList() : Arrays.asList(groups);
  }
  
  /**
   * Gets an java.util.Collection of User objects associated with these roles.
   *
   * @return a java.util.Collection object, filled with User objects
   */
  public Collection getUsers()
  {
    if (groups == null)
    {
      initPrincipals();
    }
    return users == null ? new ArrayList() : Arrays.asList(users);
  }
  
  /**
   * Sets if the roles assigned to this user implies every user.
   *
   * @param implies boolean indicating if everybody should be allowed.
   */
  public void setImpliesAll(boolean implies)
  {
    // Set directly, without resolving principals; impliesAll() still returns false while a mask is
    // set.
    impliesAll = implies;
  }
  
  /**
   * Returns if this RuntimeSecurityRole implies all other security roles.
   *
   * @return boolean indicating if this role implies all users. This includes
   * anonymous or authenticated.
   */
  public boolean impliesAll()
  {
    if (groups == null)
    {
      initPrincipals();
    }
    // A masked role never reports implies-all here, because it admits only some addresses.
    if (accessMask != null)
    {
      return false;
    }
    return impliesAll;
  }
}
