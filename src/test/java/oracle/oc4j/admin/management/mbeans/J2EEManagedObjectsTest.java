/*
 * Registers managed-object MBeans on the factory's shared server and reads them through JMX; each
 * object is backed by a proxy callback. The callbacks of one test share one int array, so writing
 * its first element changes the state every object reports. Each registered name is recorded so
 * the @After method can unregister it and the fixed names are free for the next test.
 */
package oracle.oc4j.admin.management.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.shared.deploy.NotificationUserData;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEApplicationCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEServerCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;

import org.junit.After;
import org.junit.Test;

public class J2EEManagedObjectsTest
{
  private final MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
  /**
   * Names registered by the running test. JUnit makes a new instance for each test, so the list
   * starts empty.
   */
  private final List registered = new ArrayList();

  /**
   * The running object a managed object describes: state from the array, starts that may fail.
   */
  static Object callback( Class type, final int[] state, final RuntimeException startFailure )
  {
    // Answers by method name only. getstate reads state[0] on each call, getstartTime gives 42,
    // and start throws startFailure when one is given. getWebURL gives /web, and any other method
    // returns null.
    return Proxy.newProxyInstance( type.getClassLoader(), new Class[] { type }, new InvocationHandler()
    {
      public Object invoke( Object proxy, Method method, Object[] args )
      {
        String name = method.getName();
        if ( name.equals( "getstate" ) )
          return Integer.valueOf( state[0] );
        if ( name.equals( "getstartTime" ) )
          return Long.valueOf( 42 );
        if ( name.equals( "start" ) && startFailure != null )
          throw startFailure;
        if ( name.equals( "getWebURL" ) )
          return "/web";
        return null;
      }
    } );
  }

  private ObjectName register( J2EEManagedObjectBase object ) throws Exception
  {
    ObjectName name = object.getobjectName();
    Oc4jMBeanServerFactory.registerMBean( object, name );
    registered.add( name );
    return name;
  }

  @After
  public void unregister()
  {
    for ( int i = 0; i < registered.size(); i++ )
      Oc4jMBeanServerFactory.unregisterMBean( (ObjectName) registered.get( i ) );
  }

  /**
   * The server lists the application and its web module; the module has the application's state.
   */
  @Test
  public void moduleFollowsItsApplication() throws Exception
  {
    int[] state = { 1 };
    register( new J2EEServer( (J2EEServerCallBackIf) callback( J2EEServerCallBackIf.class, state, null ) ) );
    ObjectName application = register( new J2EEApplication( (J2EEApplicationCallBackIf) callback( J2EEApplicationCallBackIf.class, state, null ), "mgmtapp" ) );
    ObjectName module = register( new WebModule( (WebModuleCallBackIf) callback( WebModuleCallBackIf.class, state, null ), "mgmtapp", "web" ) );
    // The servlet gets no callback. It is only listed by its module and is never read.
    ObjectName servlet = register( new Servlet( null, "mgmtapp", "web", "hello" ) );

    // The server lists the application and the module that were registered after it, so
    // deployedObjects follows what is registered and is not fixed when the server is made.
    List deployed = Arrays.asList( (Object[]) server.getAttribute( new ObjectName( "oc4j:j2eeType=J2EEServer,name=standalone" ), "deployedObjects" ) );
    assertTrue( deployed.toString(), deployed.contains( application ) && deployed.contains( module ) );
    assertEquals( Arrays.asList( new ObjectName[] { servlet } ), Arrays.asList( (Object[]) server.getAttribute( module, "servlets" ) ) );
    assertEquals( "/web", server.getAttribute( module, "WebURL" ) );

    assertEquals( Integer.valueOf( 1 ), server.getAttribute( module, "state" ) );
    // Changing the shared array moves the module's state from 1 to 3 without any call on the
    // module, so the state is asked of the callback on every read.
    state[0] = 3;
    assertEquals( Integer.valueOf( 3 ), server.getAttribute( module, "state" ) );
    assertEquals( Long.valueOf( 42 ), server.getAttribute( module, "startTime" ) );
  }

  /**
   * A start that fails is told to the listeners with the error, not thrown to the caller, and is
   * not followed by a notice that it is running.
   */
  @Test
  public void failedStartIsNotified() throws Exception
  {
    IllegalStateException failure = new IllegalStateException( "cannot start" );
    ObjectName application = register( new J2EEApplication( (J2EEApplicationCallBackIf) callback( J2EEApplicationCallBackIf.class, new int[] { 3 }, failure ), "failingapp" ) );
    final List notifications = new ArrayList();
    server.addNotificationListener( application, new NotificationListener()
    {
      public void handleNotification( Notification notification, Object handback )
      {
        notifications.add( notification );
      }
    }, null, null );

    // invoke returns normally although the callback throws; only the listener hears of the
    // failure.
    server.invoke( application, "start", new Object[0], new String[0] );

    // Exactly one notification is expected: a running notice after the failed start would make the
    // count 2.
    assertEquals( 1, notifications.size() );
    Notification failed = (Notification) notifications.get( 0 );
    assertEquals( "j2ee.state.failed", failed.getType() );
    // The user data carries the thrown exception itself and the application's name, so a listener
    // can tell which object failed.
    assertEquals( failure, ( (NotificationUserData) failed.getUserData() ).getError() );
    assertEquals( application, ( (NotificationUserData) failed.getUserData() ).getTargetObjectName() );
  }
}
