/*
 * Answers role questions for one application by combining the security roles from its deployment
 * configuration with its user manager. Each role maps to group names and user names. addToRole and
 * removeFromRole act only through groups, adding the user to or removing it from each existing
 * group the role maps to. isPrincipalInRole checks those groups before the listed user names.
 * login authenticates against the user manager and records the user on the current thread state.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.RoleManager;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * Role manager backed by the security roles of an application.
 *
 * <p>A principal is in a role if it is a member of one of the groups
 * mapped to that role, or if its name is listed among the role's users.
 */
public class ApplicationRoleManager
  implements RoleManager
{
  private Application application;

  public ApplicationRoleManager(Application application)
  {
    this.application = application;
  }

  public Principal getPrincipal(String name)
  {
    return application.getUserManager().getUser(name);
  }

  public void addToRole(Principal principal, String roleName)
  {
    User user = getUser(principal);

    // for role=group mapping iterate over the groups
    
      SecurityRole sr = ((EnterpriseArchive) application.getConfig()).getSecurityRole(roleName);
      
      if (sr == null) 
        throw new IllegalArgumentException("No such role: " + roleName);
      
      // The empty flag records only whether the role lists any groups at all. Names with no
      // matching Group are skipped, so a role that lists only missing groups returns without
      // changing the user, while a role with an empty list throws below.
      Collection c = sr.getGroups();
      
      boolean empty = true;
      
      for (Iterator it = c.iterator(); it.hasNext();) {
      
        empty = false;
        
        Group g = application.getUserManager().getGroup(it.next().toString());
        
        if (g != null) user.addToGroup(g);
      }
      
      if (empty) {
        throw new IllegalArgumentException("Role '"+roleName+"' is not mapped to any groups in it's <security-role-mapping>." +
            " Check your deployment configuration (orion-* file).");
      }
    
  }

  public Principal createPrincipal(String name,
                                   String password,
                                   String roleName)
    throws
      InstantiationException,
      UserAlreadyExistsException
  {
    if (name == null)
      throw new NullPointerException("username was null");

    // The user is created before the role is added. If addToRole throws, the new user is
    // removed again.
    User user = application.getUserManager().createUser(name, password);

    if(roleName != null) {
      try {
        addToRole(user, roleName);
      } catch (RuntimeException e) {
        application.getUserManager().remove(user);
        throw e;
      }
    }

    return user;
  }

  public Principal createPrincipal(String name,
                                   String password,
                                   X509Certificate cert)
    throws
      InstantiationException,
      UserAlreadyExistsException
  {
      
    if (name == null)
      throw new NullPointerException("username was null");
      

    User user = application.getUserManager().createUser(name, password);

    // The certificate is attached after the user is created; this variant assigns no role.
    user.setCertificate(cert);

    return user;
  }

  public Principal createPrincipal(String name, String password)
    throws
      InstantiationException,
      UserAlreadyExistsException
  {
    if (name == null)
      throw new NullPointerException("username was null");
      

    return application.getUserManager().createUser(name, password);
  }

  public void remove(Principal principal)
  {
    application.getUserManager().remove(getUser(principal));
  }

  public void removeFromRole(Principal principal, String roleName)
  {
    User user = getUser(principal);

    
    SecurityRole sr = ((EnterpriseArchive) application.getConfig()).getSecurityRole(roleName);

    if (sr == null) 
      throw new IllegalArgumentException("No such role: " + roleName);
    
    // Unlike addToRole, an empty group list is accepted here and changes nothing.
    Collection c = sr.getGroups();
    
    for (Iterator it = c.iterator(); it.hasNext();) {
    
        Group g = application.getUserManager().getGroup(it.next().toString());
        
        if (g != null) user.removeFromGroup(g);
    }
    
  }
      
  public void store()
    throws IOException
  {
    application.getUserManager().store();
  }

  protected User getUser(Principal principal)
  {
    // A User is returned as it is; any other principal is looked up by name, and an unknown name
    // throws IllegalArgumentException.
    if(principal instanceof User)
      return (User)principal;

    User user = application.getUserManager().getUser(principal.getName());

    if(user == null)
      throw
        new IllegalArgumentException("No such user: " + principal.getName());

    return user;
  }

  public boolean isPrincipalInRole(Principal user, String role)
  {
    User thiz = getUser(user);

    SecurityRole sr = ((EnterpriseArchive) application.getConfig()).getSecurityRole(role);
    
    if(sr == null)
      throw
        new IllegalArgumentException("No such role: " + role);
    
    Collection c = sr.getGroups();

    // check groups first, then users
    
    Iterator it = c.iterator();
    
    while(it.hasNext()) {
      
      Object groupName = it.next();
      
      Group group;

      // group objects are used as they are, names are looked up
      if(groupName instanceof Group)
        group = (Group)groupName;
      else
        group = application.getUserManager().getGroup(groupName.toString());

      if(group == null)
        continue;

      if(thiz.isMemberOf(group))
        return true;
    }
    
    // Entries in the role's user list are cast to String and compared with the user's name using
    // exact, case-sensitive equality.
    c = sr.getUsers();
    
    it = c.iterator();
    
    while(it.hasNext()) {
        
      String un = (String) it.next();
        if(thiz.getName().equals(un))
        {return true;}
    }
    
    return false;
  }

  public void login(String username, String password)
    throws SecurityException
  {
    User u = application.getUserManager().getUser(username);

    // An unknown user and a wrong password raise the same message.
    if(u == null || !u.authenticate(password))
      throw new SecurityException("Invalid username/password");

    ThreadState ts = ThreadState.getCurrentState();

    // The user is bound to the current thread, and if the thread is serving an HTTP request, that
    // request's remote user is set as well.
    ts.user = u;

    if((ts.applicationThread != null)
        && (ts.applicationThread.httpHandler != null))
    {
      ts.applicationThread.httpHandler.request.setRemoteUser(u);
    }
  }
}
