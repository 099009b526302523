/*
 * Wraps a fresh MBeanServer in a UserMBeanServer for the application shop. Names it registers gain
 * a J2EEApplication=shop key. Its queries, count and attribute reads see only those names, and
 * they accept the name without that key.
 */
package oracle.oc4j.admin.jmx.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.mbeans.Tester;

import org.junit.Test;

public class UserMBeanServerTest
{
  /**
   * An application registers under its own names and sees only its own MBeans.
   */
  @Test
  public void applicationSeesItsOwnMBeans() throws Exception
  {
    MBeanServer server = MBeanServerFactory.newMBeanServer( "scope" );
    // An MBean registered directly, outside the application, which the wrapper's query and count
    // must leave out.
    server.registerMBean( new Tester(), new ObjectName( "scope:Test=other" ) );
    UserMBeanServer shop = new UserMBeanServer( "shop", server );

    shop.registerMBean( new Tester(), new ObjectName( "scope:Test=mine" ) );

    ObjectName scoped = new ObjectName( "scope:Test=mine,J2EEApplication=shop" );
    assertTrue( server.isRegistered( scoped ) );
    assertEquals( Collections.singleton( scoped ), shop.queryNames( new ObjectName( "scope:*" ), null ) );
    assertEquals( Integer.valueOf( 1 ), shop.getMBeanCount() );
    assertEquals( Integer.valueOf( 0 ), shop.getAttribute( new ObjectName( "scope:Test=mine" ), "Count" ) );
  }
}
