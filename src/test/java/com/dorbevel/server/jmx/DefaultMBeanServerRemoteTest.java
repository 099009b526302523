package com.dorbevel.server.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.management.Attribute;
import javax.management.MBeanServerFactory;

import org.junit.Test;

public class DefaultMBeanServerRemoteTest
{
  /**
   * The remote MBean server takes names as strings and answers an MBean it made with its name and
   * class as strings.
   */
  @Test
  public void namesCrossAsStrings() throws Exception
  {
    DefaultMBeanServerRemote remote = new DefaultMBeanServerRemote();
    remote.server = MBeanServerFactory.newMBeanServer( "remote" );

    Object instance = remote.createMBean( "oracle.oc4j.admin.jmx.server.mbeans.Tester", "remote:Test=made" );

    assertEquals( Arrays.asList( new String[] { "remote:Test=made", "oracle.oc4j.admin.jmx.server.mbeans.Tester" } ), Arrays.asList( (String[]) instance ) );
    assertTrue( remote.isRegistered( "remote:Test=made" ) );
    assertEquals( new Attribute( "Count", Integer.valueOf( 0 ) ), remote.getAttributes( "remote:Test=made", new String[] { "Count" } ).get( 0 ) );
  }
}
