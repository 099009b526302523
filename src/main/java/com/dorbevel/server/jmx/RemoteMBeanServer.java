package com.dorbevel.server.jmx;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

/**
 * How MBean names cross the remote MBean server (MBeanServerRemote): as their canonical strings,
 * and an ObjectInstance as the pair { name, class name }, so neither end needs the other's JMX
 * classes to read them.
 */
public class RemoteMBeanServer
{
  /**
   * The remote MBean server over the given one, for the server to bind in its naming.
   */
  public static MBeanServerRemote of( MBeanServer server )
  {
    DefaultMBeanServerRemote remote = new DefaultMBeanServerRemote();
    remote.server = server;
    return remote;
  }

  /**
   * The name sent by the other end: a string (or an ObjectName as it is); null stays null.
   */
  public static ObjectName decodeObjectName( Object name )
  {
    if ( name == null || name instanceof ObjectName )
      return (ObjectName) name;
    try
    {
      return new ObjectName( (String) name );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new RuntimeOperationsException( new IllegalArgumentException( e.getMessage() ), "Invalid object name " + name );
    }
  }

  public static Object encodeObjectInstance( ObjectInstance instance )
  {
    return instance == null ? null : new String[] { instance.getObjectName().getCanonicalName(), instance.getClassName() };
  }
}
