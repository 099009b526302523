/*
 * Serves the MBeanServerRemote calls by forwarding each one to a local MBeanServer. Object names
 * arrive in the encoded form the remote interface uses and are turned back into names with
 * RemoteMBeanServer.decodeObjectName before each call. The ObjectInstance results of createMBean
 * go back through RemoteMBeanServer.encodeObjectInstance. Exceptions from the server propagate
 * unchanged to the caller.
 */
package com.dorbevel.server.jmx;

import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.ReflectionException;

public class DefaultMBeanServerRemote
  implements MBeanServerRemote
{
  /**
   * Package-visible and set by no code in this class; it must be assigned before any method runs,
   * since every method dereferences it.
   */
  MBeanServer server;

  public void addNotificationListener(Object name, Object listener, NotificationFilter filter, Object handback)
    throws InstanceNotFoundException
  {
    // The listener goes through the same decoding as the MBean name before being handed to the
    // server.
    server.addNotificationListener(RemoteMBeanServer.decodeObjectName(name), RemoteMBeanServer.decodeObjectName(listener), filter, handback);
  }

  public Object createMBean(String className, Object name)
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className, RemoteMBeanServer.decodeObjectName(name)));
  }

  public Object createMBean(String className, Object name, Object loaderName)
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className, RemoteMBeanServer.decodeObjectName(name), RemoteMBeanServer.decodeObjectName(loaderName)));
  }

  public Object createMBean(String className, Object name, Object[] arguments, String[] signatures)
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className, RemoteMBeanServer.decodeObjectName(name), arguments, signatures));
  }

  public Object createMBean(String className, Object name, Object loaderName, Object[] arguments, String[] signatures)
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException
  {
    return RemoteMBeanServer.encodeObjectInstance(server.createMBean(className, RemoteMBeanServer.decodeObjectName(name), RemoteMBeanServer.decodeObjectName(loaderName), arguments, signatures));
  }

  public String getDefaultDomain()
  {
    return server.getDefaultDomain();
  }

  public int getMBeanCount()
  {
    return server.getMBeanCount();
  }

  /**
   * The invoke result is returned as the server gives it, unlike createMBean results, which are
   * encoded first.
   */
  public Object invoke(Object objectName, String action, Object[] arguments, String[] signatures)
    throws InstanceNotFoundException, MBeanException, ReflectionException
  {
    return server.invoke(RemoteMBeanServer.decodeObjectName(objectName), action, arguments, signatures);
  }

  public boolean isRegistered(Object objectName)
  {
    return server.isRegistered(RemoteMBeanServer.decodeObjectName(objectName));
  }

  public List getAttributes(Object name, String[] names)
    throws InstanceNotFoundException, ReflectionException
  {
    // The server's AttributeList is copied into a plain ArrayList, matching the List return type
    // of the remote interface.
    return new ArrayList(server.getAttributes(RemoteMBeanServer.decodeObjectName(name), names));
  }
}
