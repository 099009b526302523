/*
 * Represents a deployed application as a managed bean named by application and server. It lists
 * its modules by querying four name patterns and describes the state notifications it emits. It
 * passes user, group, permission, data source and mail session changes straight to the callback
 * given at construction. The addOracleDataSource overloads build a parameter map with fixed driver
 * settings and derived JNDI locations, then hand it to the same callback addDataSource used for
 * caller-built maps.
 */
package oracle.oc4j.admin.management.mbeans;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEApplicationCallBackIf;

/**
 * Represents
 * J2EEApplication
 *
 */

public class J2EEApplication  extends J2EEDeployedObjectBase
                        implements J2EEApplicationMBean
{
  /**
   * The application name, used both in this bean's object name and to match modules in getmodules.
   */
  private String name_                   = null;
  /**
   * The same object the base class stores, kept at its application type so the extra operations
   * can call it without a cast.
   */
  private J2EEApplicationCallBackIf callBackIf_ = null;

  // Constructors
  public J2EEApplication(J2EEApplicationCallBackIf callBackIf
                ,String appName
                ,String domain
                ,String j2eeServerName)
  {
    super(callBackIf, domain
           ,j2eeServerName);

    name_ = appName;
    callBackIf_ = callBackIf;

    // Only the j2eeType, name and J2EEServer keys are set here. The domain argument does not
    // appear in this string.
    setBaseObjectName(
    ":j2eeType=J2EEApplication"
    + ",name=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
                     );

  }

  public J2EEApplication(J2EEApplicationCallBackIf callBackIf
                ,String appName)
  {
    // With only the application name given, the server name read by getJ2eeServerName comes from
    // the base class rather than from an argument.
    super(callBackIf);

    name_ = appName;
    callBackIf_ = callBackIf;

    setBaseObjectName(
    ":j2eeType=J2EEApplication"
    + ",name=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
                     );

  }

  public ObjectName[] getmodules()throws JMXException
  {
    ObjectName[][] modules = new ObjectName[4][];
    // Patterns start with '*' for any domain and end with ',*' so modules carrying extra keys
    // still match. Only modules naming this application and server are returned.
    String ejbModulePattern =
    "*:j2eeType=EJBModule"
    + ",J2EEApplication=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;

    modules[0] = this.getObjectNameForPattern(ejbModulePattern);

    String appClModulePattern =
    "*:j2eeType=AppClientModule"
    + ",J2EEApplication=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;

    modules[1] = this.getObjectNameForPattern(appClModulePattern);

    String webModulePattern =
    "*:j2eeType=WebModule"
    + ",J2EEApplication=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;

    modules[2] = this.getObjectNameForPattern(webModulePattern);

    String resourceModulePattern =
    "*:j2eeType=ResourceAdapterModule"
    + ",J2EEApplication=" + name_
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;

    modules[3] = this.getObjectNameForPattern(resourceModulePattern);

    // Consolidate the list and return

    int moduleCount = 0;
    // Null lookups are skipped. The result is ordered EJB, application client, web, then resource
    // adapter modules. For example, 1 EJB, null client, 2 web and 0 adapter modules give a
    // length-3 array, and no matches give an empty array.
    for(int i = 0; i < 4;i++) {
      if(modules[i] != null)
      {
        moduleCount += modules[i].length;
      }
    }

    ObjectName[] res = new ObjectName[moduleCount];

    int c = 0;
    for(int i = 0; i < 4;i++) {
      if(modules[i] != null)
      {

        for(int j =0;j < modules[i].length;j++)
        {
          res[c++] = modules[i][j];
        }
      }
    }
    return res;
  }

  /**
   * Returns the callback held by J2EEDeployedObjectBase, cast back to its application type. Both
   * constructors pass the same object, so it is the same as callBackIf_.
   */
  private J2EEApplicationCallBackIf getJ2EEApplicationCallBackIf()
  {
    return (J2EEApplicationCallBackIf)getJ2EEDeployedObjectCallBackIf();
  }
  
  /**
   * Meta data describing the notification types emitted by this
   * MBean.
   *
   * @return list of the Notification types this MBean emits.
   */
  public final MBeanNotificationInfo[] getNotificationInfo()
  {
    // One descriptor is reported. It lists the three state event types, all emitted as
    // javax.management.Notification.
    MBeanNotificationInfo[] notif = new MBeanNotificationInfo[1];

    String[] eventsType = new String[3];

    eventsType[0] = "j2ee.state.running";
    eventsType[1] = "j2ee.state.stopped";
    eventsType[2] = "j2ee.state.failed";

    notif[0] = new MBeanNotificationInfo( eventsType,
                    "javax.management.Notification",
                    "events triggered by the J2EEApplication");
   
    return notif;
   
  }
  
  
  //
  //
  // Oc4j Specific Interface
  //
  public Set getUsers()
  {
    // The Set comes straight from the callback; no copy is made here.
    return callBackIf_.getUsers();
  }

  public Set getGroups()
  {
    return callBackIf_.getGroups();
  }

  public void addDataSource(java.util.Map params)
  {
    callBackIf_.addDataSource(params);
  }


  /**
   * Builds the same map as the other overloads. For the name 'hr' the locations are 'jdbc/hrCore',
   * 'jdbc/xa/hrXA' and 'jdbc/hr'. The URL is passed as given.
   */
  public void addOracleDataSource(String name, 
                                  String username, 
                                  String password, 
                                  String url)
  {        
    java.util.Map params = new java.util.HashMap();
    params.put("className", "com.dorbevel.sql.DriverManagerDataSource");
    params.put("displayName", name);
    params.put("location", "jdbc/" + name + "Core");
    params.put("xaLocation", "jdbc/xa/" + name + "XA");
    params.put("ejbLocation", "jdbc/" + name);
    params.put("connectionDriver", "oracle.jdbc.driver.OracleDriver");
    params.put("username", username);
    params.put("password", password);
    params.put("url", url);
    callBackIf_.addDataSource(params);
  }

  
  public void addOracleDataSource(String name, 
                                  String username, 
                                  String password, 
                                  String host,
                                  String port,
                                  String sid)
  {        
    java.util.Map params = new java.util.HashMap();
    params.put("className", "com.dorbevel.sql.DriverManagerDataSource");
    params.put("displayName", name);
    params.put("location", "jdbc/" + name + "Core");
    params.put("xaLocation", "jdbc/xa/" + name + "XA");
    params.put("ejbLocation", "jdbc/" + name);
    params.put("connectionDriver", "oracle.jdbc.driver.OracleDriver");
    params.put("username", username);
    params.put("password", password);
    params.put("url", "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid);
    callBackIf_.addDataSource(params);
  }

  
  /**
   * Adds pool settings on top of the host, port and sid form. The Integer values go into the map
   * as given, null included.
   */
  public void addOracleDataSource(String name, 
                                  String username, 
                                  String password, 
                                  String host,
                                  String port,
                                  String sid,
                                  Integer maxInactivityTimeout,
                                  Integer minConnections,
                                  Integer maxConnections)
  {        
    java.util.Map params = new java.util.HashMap();
    params.put("className", "com.dorbevel.sql.DriverManagerDataSource");
    params.put("displayName", name);
    params.put("location", "jdbc/" + name + "Core");
    params.put("xaLocation", "jdbc/xa/" + name + "XA");
    params.put("ejbLocation", "jdbc/" + name);
    params.put("connectionDriver", "oracle.jdbc.driver.OracleDriver");
    params.put("username", username);
    params.put("password", password);
    params.put("url", "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid);
    params.put("maxInactivityTimeout", maxInactivityTimeout);
    params.put("minConnections", minConnections);    
    params.put("maxConnections", maxConnections);    
    callBackIf_.addDataSource(params);
  }

  
  /**
   * Same as the whole-URL form, plus the three pool settings under the keys maxInactivityTimeout,
   * minConnections and maxConnections.
   */
  public void addOracleDataSource(String name, 
                                  String username, 
                                  String password, 
                                  String url,
                                  Integer maxInactivityTimeout,
                                  Integer minConnections,
                                  Integer maxConnections)
  {        
    java.util.Map params = new java.util.HashMap();
    params.put("className", "com.dorbevel.sql.DriverManagerDataSource");
    params.put("displayName", name);
    params.put("location", "jdbc/" + name + "Core");
    params.put("xaLocation", "jdbc/xa/" + name + "XA");
    params.put("ejbLocation", "jdbc/" + name);
    params.put("connectionDriver", "oracle.jdbc.driver.OracleDriver");
    params.put("username", username);
    params.put("password", password);
    params.put("url", url);
    params.put("maxInactivityTimeout", maxInactivityTimeout);
    params.put("minConnections", minConnections);    
    params.put("maxConnections", maxConnections);    
    callBackIf_.addDataSource(params);
  }



  /**
   * Takes a location, not the name given to addOracleDataSource.
   */
  public void removeDataSource(String location)
  {
    callBackIf_.removeDataSource(location);
  }

  /**
   * The properties go to the callback unchanged under the given location.
   */
  public void addMailSession(String location, java.util.Properties properties)
  {
    callBackIf_.addMailSession(location, properties);
  }

  public void removeMailSession(String location)
  {
    callBackIf_.removeMailSession(location);
  }

  /**
   * The two-argument form passes a null description to the callback.
   */
  public void addUser(String username, String password)
  {
    callBackIf_.addUser(username, password, null);
  }

  public void addUser(String username, String password, String description)
  {
    callBackIf_.addUser(username, password, description);
  }

  public void removeUser(String username)
  {
    callBackIf_.removeUser(username);
  }
  
  /**
   * Passes a null description, as addUser does.
   */
  public void addGroup(String groupname)
  {
    callBackIf_.addGroup(groupname, null);
  }

  public void addGroup(String groupname, String description)
  {
    callBackIf_.addGroup(groupname, description);
  }

  public void removeGroup(String groupname)
  {
    callBackIf_.removeGroup(groupname);
  }

  public void addUserToGroup(String username, String groupname)
  {
    callBackIf_.addUserToGroup(username, groupname);
  }

  public void addPermissionToGroup(String permissionclass, String permissionname, String actions, String groupname)
  {
    callBackIf_.addPermissionToGroup(permissionclass, permissionname, actions, groupname);
  }

  /**
   * Passes null for actions, matching the four-argument form without them.
   */
  public void addPermissionToGroup(String permissionclass, String permissionname, String groupname)
  {
    callBackIf_.addPermissionToGroup(permissionclass, permissionname, null, groupname);
  }

  public Set getGroupsForUser(String username)
  {
    return callBackIf_.getGroupsForUser(username);
  }

  public void removeUserFromGroup(String username, String groupname)
  {
    callBackIf_.removeUserFromGroup(username, groupname);
  }

  public void removePermissionFromGroup(String permissionclass, String permissionname, String actions, String groupname)
  {
    callBackIf_.removePermissionFromGroup(permissionclass, permissionname, actions, groupname);
  }

  /**
   * Null actions here mirror the three-argument addPermissionToGroup.
   */
  public void removePermissionFromGroup(String permissionclass, String permissionname, String groupname)
  {
    callBackIf_.removePermissionFromGroup(permissionclass, permissionname, null, groupname);
  }
}
