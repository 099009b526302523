package oracle.oc4j.admin.management.callbackinterfaces;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.oc4j.admin.management.mbeans.StateManageable;

/**
 * A running application as its J2EEApplication managed object sees it: its state (its modules
 * share it), and the data sources, mail sessions, users, groups and group permissions it has.
 */
public interface J2EEApplicationCallBackIf
  extends J2EEDeployedObjectCallBackIf, StateManageable
{
  /**
   * The users of the application, as oracle.oc4j.admin.management.shared.User values.
   */
  public Set getUsers();

  /**
   * The groups of the application, as oracle.oc4j.admin.management.shared.Group values.
   */
  public Set getGroups();

  public Set getGroupsForUser( String username );

  /**
   * Adds a data source described by the keys of a data-sources.xml entry (className, location,
   * xaLocation, ejbLocation, connectionDriver, username, password, url, ...).
   */
  public void addDataSource( Map params );

  public void removeDataSource( String location );

  public void addMailSession( String location, Properties properties );

  public void removeMailSession( String location );

  public void addUser( String username, String password, String description );

  public void removeUser( String username );

  public void addGroup( String groupname, String description );

  public void removeGroup( String groupname );

  public void addUserToGroup( String username, String groupname );

  public void removeUserFromGroup( String username, String groupname );

  public void addPermissionToGroup( String permissionclass, String permissionname, String actions, String groupname );

  public void removePermissionFromGroup( String permissionclass, String permissionname, String actions, String groupname );
}
