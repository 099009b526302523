/*
 * Drives the Tester MBean of the factory's shared server through JMX only. It resets Count, sets
 * Threshold to 2, increments twice and records the type of every notification a listener receives.
 * The listener is removed in finally, so later tests on the same server get no stray calls.
 */
package oracle.oc4j.admin.jmx.server.mbeans;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;

import org.junit.Test;

public class TesterTest
{
  /**
   * The server's Tester MBean tells its listeners when the count reaches the threshold, and keeps
   * the count at the threshold.
   */
  @Test
  public void thresholdSendsItsNotification() throws Exception
  {
    MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
    // Takes the first name that matches in any domain. If no Tester is registered, next throws
    // NoSuchElementException before any assertion.
    ObjectName tester = server.queryNames( new ObjectName( "*:Test=TesterMBean" ), null ).iterator().next();
    final List types = new ArrayList();
    NotificationListener listener = new NotificationListener()
    {
      public void handleNotification( Notification notification, Object handback )
      {
        types.add( notification.getType() );
      }
    };
    server.addNotificationListener( tester, listener, null, null );
    try
    {
      server.setAttribute( tester, new Attribute( "Count", Integer.valueOf( 0 ) ) );
      server.setAttribute( tester, new Attribute( "Threshold", Integer.valueOf( 2 ) ) );

      server.invoke( tester, "increment", new Object[0], new String[0] );
      assertEquals( 0, types.size() );
      // This increments by 5 from 1, which would give 6. The expected Count of 2 shows the value
      // is held at Threshold, and the one notification is sent when it gets there.
      server.invoke( tester, "increment", new Object[] { Integer.valueOf( 5 ) }, new String[] { Integer.class.getName() } );
      assertEquals( "threshold.upper.reached", types.get( 0 ) );
      assertEquals( Integer.valueOf( 2 ), server.getAttribute( tester, "Count" ) );
    }
    finally
    {
      server.removeNotificationListener( tester, listener );
    }
  }
}
