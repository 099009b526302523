/*
 * Declares what an application managed bean exposes beyond a deployed object: the module list,
 * plus operations on users, groups, permissions, data sources and mail sessions. J2EEApplication
 * implements each one by handing it to its callback. The shorter overloads fill in null or fixed
 * values.
 */
package oracle.oc4j.admin.management.mbeans;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * J2EE Application type (intermediate default interface)
 *
 */
public interface J2EEApplicationMBean extends J2EEDeployedObject

{
   /**
    * get Modules used by this J2EEApplication
    *
    * @return array of object names of the j2ee modules used by this app
    * @throws JMXException
    *
    */
    public ObjectName[] getmodules()
    throws JMXException;


  //
  // - management extensions specific to oc4j
  //
  public Set getUsers();
  public Set getGroups();
  public void addDataSource(java.util.Map params);
  /**
   * The four data source overloads differ only in how the URL is given, either whole or as host,
   * port and sid, and in whether pool limits are passed. All of them end in addDataSource.
   */
  public void addOracleDataSource(String name, String username, String password, String url);
  public void addOracleDataSource(String name, String username, String password, String host, String port, String sid);
  public void addOracleDataSource(String name, String username, String password, String host, String port, String sid,
                                  Integer maxInactivityTimeout, Integer minConnections, Integer maxConnections);
  public void addOracleDataSource(String name, String username, String password, String url,
                                  Integer maxInactivityTimeout, Integer minConnections, Integer maxConnections);
  /**
   * Data sources and mail sessions are removed by location.
   */
  public void removeDataSource(String location);
  public void addMailSession(String location, java.util.Properties properties);
  public void removeMailSession(String location);
  /**
   * Overloads without a description or actions argument are implemented by passing null for it.
   */
  public void addUser(String username, String password);
  public void addUser(String username, String password, String description);
  public void removeUser(String username);
  public void addGroup(String groupname);
  public void addGroup(String groupname, String description);
  public void removeGroup(String groupname);
  public void addUserToGroup(String username, String groupname);
  public void addPermissionToGroup(String permissionclass, String permissionname, String actions, String groupname);
  public void addPermissionToGroup(String permissionclass, String permissionname, String groupname);
  public Set getGroupsForUser(String username);
  public void removeUserFromGroup(String username, String groupname);
  public void removePermissionFromGroup(String permissionclass, String permissionname, String actions, String groupname);
  public void removePermissionFromGroup(String permissionclass, String permissionname, String groupname);

}
