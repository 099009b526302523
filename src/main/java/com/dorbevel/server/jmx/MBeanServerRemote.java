/*
 * Declares the RMI-callable subset of MBeanServer operations: registration queries, MBean
 * creation, invocation, bulk attribute reads and notification listener registration. Object names
 * and created instances are typed as Object so that their encoded forms can cross the remote
 * boundary. Every method declares RemoteException, as RMI requires of remote interface methods.
 * The four createMBean overloads mirror the server's: with or without a class loader name, and
 * with or without constructor arguments plus their signature strings.
 */
package com.dorbevel.server.jmx;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.ReflectionException;

public interface MBeanServerRemote
  extends Remote
{
  public int getMBeanCount() throws RemoteException;

	/**
	 * Both the MBean and the listener are passed as encoded names.
	 */
	public void addNotificationListener(Object name, Object listener, NotificationFilter filter, Object handback)
    throws RemoteException, InstanceNotFoundException;

  public Object createMBean(String className, Object name)
    throws RemoteException, ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException;
  public Object createMBean(String className, Object name, Object loaderName)
    throws RemoteException, ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;
  public Object createMBean(String className, Object name, Object[] arguments, String[] signatures)
    throws RemoteException, ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException;
  public Object createMBean(String className, Object name, Object loaderName, Object[] arguments, String[] signatures)
    throws RemoteException, ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;

  public boolean isRegistered(Object objectName)
    throws RemoteException;

  public String getDefaultDomain()
    throws RemoteException;

  public Object invoke(Object objectName, String action, Object[] arguments, String[] signatures)
    throws RemoteException, InstanceNotFoundException, MBeanException, ReflectionException;

  /**
   * The result is typed as a plain List instead of AttributeList.
   */
  public List getAttributes(Object name, String[] names)
    throws RemoteException, InstanceNotFoundException, ReflectionException;
}
