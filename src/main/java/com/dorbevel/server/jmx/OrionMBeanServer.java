/*
 * Partial MBeanServer base: instantiate returns null for any type, and addNotificationListener
 * with a listener name does nothing.
 */
package com.dorbevel.server.jmx;

import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

public abstract class OrionMBeanServer
  implements MBeanServer
{
  private ClassLoader loader;

  public Object instantiate(String type) { return null; }

  public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
  {
  }
}
