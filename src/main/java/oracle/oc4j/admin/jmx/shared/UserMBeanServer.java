/*
 * Wraps the server's MBeanServer so that one application's code works only on names in its own
 * scope. Each call that takes the name of a target MBean first runs it through scope and then
 * passes it on. Scope adds J2EEApplication=<application> to the name, keeps a name that already
 * carries this application's value, or throws RuntimeOperationsException for another application's
 * value. Calls that take only a class name, a class loader's name or no name at all go to the
 * wrapped server unchanged. The application name and the wrapped server are fixed at construction
 * and shared by every call.
 */
package oracle.oc4j.admin.jmx.shared;

import java.io.ObjectInputStream;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.loading.ClassLoaderRepository;

/**
 * The MBean server an application sees: the server's, narrowed to the MBeans of that application.
 * Every name it is given gets the key J2EEApplication=&lt;application&gt; when it has none, so an
 * application registers its MBeans under its own names and finds only those (its JSR-77 modules
 * and components among them, which carry that key already).
 */
public class UserMBeanServer
  implements MBeanServer
{
  /**
   * The key that ties a name to an application; scope compares its value with equals, so it must
   * match applicationName exactly, case included.
   */
  private static final String APPLICATION_KEY = "J2EEApplication";

  /**
   * The value put under APPLICATION_KEY as is, unquoted, so it may hold only characters that are
   * legal in an ObjectName value, or scope throws.
   */
  private final String applicationName;
  /**
   * All registration and lookup happens here, so the MBeans registered through this wrapper show
   * up on this server under their scoped names.
   */
  private final MBeanServer server;

  public UserMBeanServer( String applicationName, MBeanServer server )
  {
    this.applicationName = applicationName;
    this.server = server;
  }

  /**
   * The name in the application's scope: with the application's key added when it has none, and
   * refused when it has another application's. A pattern stays a pattern; null (all names) becomes
   * every name of the application.
   */
  ObjectName scope( ObjectName name )
  {
    // Each ObjectName built below can throw the checked MalformedObjectNameException; it becomes
    // RuntimeOperationsException because methods such as queryNames declare no checked exception
    // that could carry it.
    try
    {
      // For application shop, null yields *:J2EEApplication=shop,*, which matches any domain and
      // any other keys, so a query without a name still sees only shop's MBeans.
      if ( name == null )
        return new ObjectName( "*:" + APPLICATION_KEY + "=" + applicationName + ",*" );
      // A name that already names an application is never rewritten, since appending the key a
      // second time would give a malformed name with a duplicate key.
      if ( name.getKeyProperty( APPLICATION_KEY ) != null )
      {
        if ( name.getKeyProperty( APPLICATION_KEY ).equals( applicationName ) )
          return name;
        // Another application's value throws before the wrapped server is reached, so a name with
        // an explicit key never reaches another application's MBeans.
        throw new RuntimeOperationsException( new IllegalArgumentException( "Name outside application " + applicationName + ": " + name ), "Name outside application " + applicationName + ": " + name );
      }

      // This is the key list as written, without the ,* of a property pattern; that wildcard is
      // added back after the application key below.
      String properties = name.getKeyPropertyListString();
      // For shop, user:type=Cache becomes user:type=Cache,J2EEApplication=shop, and
      // user:type=Cache,* becomes user:type=Cache,J2EEApplication=shop,*; a domain pattern such as
      // *:type=Cache keeps its * domain.
      StringBuffer scoped = new StringBuffer( name.getDomain() ).append( ':' );
      // With no keys, as in user:*, the comma is skipped, so the result is
      // user:J2EEApplication=shop,* and not a name that starts with an empty key.
      if ( properties.length() > 0 )
        scoped.append( properties ).append( ',' );
      scoped.append( APPLICATION_KEY ).append( '=' ).append( applicationName );
      // Without this step a pattern would be rebuilt as an exact name, and a query would match
      // only an MBean with exactly these keys.
      if ( name.isPropertyPattern() )
        scoped.append( ",*" );
      return new ObjectName( scoped.toString() );
    }
    catch ( MalformedObjectNameException e )
    {
      // The original message is kept inside the IllegalArgumentException, while the outer text
      // names the name that failed.
      throw new RuntimeOperationsException( new IllegalArgumentException( e.getMessage() ), "Invalid name in application " + applicationName + ": " + name );
    }
  }

  public ObjectInstance createMBean( String className, ObjectName name )
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException
  {
    return server.createMBean( className, scope( name ) );
  }

  public ObjectInstance createMBean( String className, ObjectName name, ObjectName loaderName )
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException
  {
    return server.createMBean( className, scope( name ), loaderName );
  }

  public ObjectInstance createMBean( String className, ObjectName name, Object[] params, String[] signature )
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException
  {
    return server.createMBean( className, scope( name ), params, signature );
  }

  public ObjectInstance createMBean( String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature )
    throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException
  {
    return server.createMBean( className, scope( name ), loaderName, params, signature );
  }

  public ObjectInstance registerMBean( Object object, ObjectName name )
    throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
  {
    // The object is registered under the scoped name, so a caller can later pass the same short
    // name, user:type=Cache, and scope turns it into the same full name.
    return server.registerMBean( object, scope( name ) );
  }

  public void unregisterMBean( ObjectName name )
    throws InstanceNotFoundException, MBeanRegistrationException
  {
    server.unregisterMBean( scope( name ) );
  }

  public ObjectInstance getObjectInstance( ObjectName name )
    throws InstanceNotFoundException
  {
    return server.getObjectInstance( scope( name ) );
  }

  public Set queryMBeans( ObjectName name, QueryExp query )
  {
    // The caller's QueryExp is kept as it is; scope narrows only the name pattern, so the results
    // come only from names that carry this application's key.
    return server.queryMBeans( scope( name ), query );
  }

  public Set queryNames( ObjectName name, QueryExp query )
  {
    return server.queryNames( scope( name ), query );
  }

  public boolean isRegistered( ObjectName name )
  {
    return server.isRegistered( scope( name ) );
  }

  public Integer getMBeanCount()
  {
    // Counts only this application's MBeans by querying with the scope of null, not the wrapped
    // server's total.
    return Integer.valueOf( server.queryNames( scope( null ), null ).size() );
  }

  public Object getAttribute( ObjectName name, String attribute )
    throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException
  {
    return server.getAttribute( scope( name ), attribute );
  }

  public AttributeList getAttributes( ObjectName name, String[] attributes )
    throws InstanceNotFoundException, ReflectionException
  {
    return server.getAttributes( scope( name ), attributes );
  }

  public void setAttribute( ObjectName name, Attribute attribute )
    throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
  {
    server.setAttribute( scope( name ), attribute );
  }

  public AttributeList setAttributes( ObjectName name, AttributeList attributes )
    throws InstanceNotFoundException, ReflectionException
  {
    return server.setAttributes( scope( name ), attributes );
  }

  public Object invoke( ObjectName name, String operationName, Object[] params, String[] signature )
    throws InstanceNotFoundException, MBeanException, ReflectionException
  {
    return server.invoke( scope( name ), operationName, params, signature );
  }

  public String getDefaultDomain()
  {
    // Domains are not scoped: this method and getDomains report what the wrapped server holds,
    // including domains where this application has no MBean.
    return server.getDefaultDomain();
  }

  public String[] getDomains()
  {
    return server.getDomains();
  }

  public void addNotificationListener( ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback )
    throws InstanceNotFoundException
  {
    server.addNotificationListener( scope( name ), listener, filter, handback );
  }

  public void addNotificationListener( ObjectName name, ObjectName listener, NotificationFilter filter, Object handback )
    throws InstanceNotFoundException
  {
    // Both the broadcaster and the listener MBean are scoped, so the listener MBean must belong to
    // this application as well.
    server.addNotificationListener( scope( name ), scope( listener ), filter, handback );
  }

  public void removeNotificationListener( ObjectName name, ObjectName listener )
    throws InstanceNotFoundException, ListenerNotFoundException
  {
    server.removeNotificationListener( scope( name ), scope( listener ) );
  }

  public void removeNotificationListener( ObjectName name, ObjectName listener, NotificationFilter filter, Object handback )
    throws InstanceNotFoundException, ListenerNotFoundException
  {
    server.removeNotificationListener( scope( name ), scope( listener ), filter, handback );
  }

  public void removeNotificationListener( ObjectName name, NotificationListener listener )
    throws InstanceNotFoundException, ListenerNotFoundException
  {
    // Here the listener is an object and not a name, so only the broadcaster's name is scoped.
    server.removeNotificationListener( scope( name ), listener );
  }

  public void removeNotificationListener( ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback )
    throws InstanceNotFoundException, ListenerNotFoundException
  {
    server.removeNotificationListener( scope( name ), listener, filter, handback );
  }

  public MBeanInfo getMBeanInfo( ObjectName name )
    throws InstanceNotFoundException, IntrospectionException, ReflectionException
  {
    return server.getMBeanInfo( scope( name ) );
  }

  public boolean isInstanceOf( ObjectName name, String className )
    throws InstanceNotFoundException
  {
    return server.isInstanceOf( scope( name ), className );
  }

  public Object instantiate( String className )
    throws ReflectionException, MBeanException
  {
    // Instantiating registers nothing, so the class name passes straight through; the overloads
    // that take a loader name pass that name on unchanged too.
    return server.instantiate( className );
  }

  public Object instantiate( String className, ObjectName loaderName )
    throws ReflectionException, MBeanException, InstanceNotFoundException
  {
    return server.instantiate( className, loaderName );
  }

  public Object instantiate( String className, Object[] params, String[] signature )
    throws ReflectionException, MBeanException
  {
    return server.instantiate( className, params, signature );
  }

  public Object instantiate( String className, ObjectName loaderName, Object[] params, String[] signature )
    throws ReflectionException, MBeanException, InstanceNotFoundException
  {
    return server.instantiate( className, loaderName, params, signature );
  }

  /**
   * @deprecated as in MBeanServer
   */
  public ObjectInputStream deserialize( ObjectName name, byte[] data )
    throws InstanceNotFoundException, OperationsException
  {
    return server.deserialize( scope( name ), data );
  }

  /**
   * @deprecated as in MBeanServer
   */
  public ObjectInputStream deserialize( String className, byte[] data )
    throws OperationsException, ReflectionException
  {
    // This overload is given a class name and no MBean name, so there is nothing to scope.
    return server.deserialize( className, data );
  }

  /**
   * @deprecated as in MBeanServer
   */
  public ObjectInputStream deserialize( String className, ObjectName loaderName, byte[] data )
    throws InstanceNotFoundException, OperationsException, ReflectionException
  {
    return server.deserialize( className, loaderName, data );
  }

  public ClassLoader getClassLoaderFor( ObjectName name )
    throws InstanceNotFoundException
  {
    // This scopes the MBean whose loader is wanted, while getClassLoader below takes the loader's
    // own name unchanged, as the instantiate overloads do.
    return server.getClassLoaderFor( scope( name ) );
  }

  public ClassLoader getClassLoader( ObjectName loaderName )
    throws InstanceNotFoundException
  {
    return server.getClassLoader( loaderName );
  }

  public ClassLoaderRepository getClassLoaderRepository()
  {
    // The repository returned is the wrapped server's own.
    return server.getClassLoaderRepository();
  }
}
