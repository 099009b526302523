package com.dorbevel.server.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The handler of a stand-in (object) for an object of the other end of a connection: calls on the
 * stand-in's remote interfaces are sent to that object; equals, hashCode and toString are
 * answered here.
 */
public class RemoteInvocationHandler
  implements InvocationHandler
{
  public RMIConnection    connection;
  public long             id;
  public long             checksum;
  public RMIInterfaceType type;
  public Object           object;

  public RemoteInvocationHandler( RMIConnection connection )
  {
    this.connection = connection;
  }

  /**
   * Whether calls can still reach the object: its connection is open.
   */
  public boolean isActive()
  {
    return connection.isAlive();
  }

  public Object invoke( Object proxy, Method method, Object[] args )
    throws Throwable
  {
    Class declaringClass = method.getDeclaringClass();

    if ( declaringClass == Object.class )
    {
      String name = method.getName();

      if ( name.equals( "equals" ) )
        return Boolean.valueOf( proxy == args[0] );
      else if ( name.equals( "hashCode" ) )
        return new Integer( (int) ( id ^ ( id >>> 32 ) ) );
      else
        return "Remote " + type.interfaces[0].getName() + " #" + id + " (" + connection + ")";
    }

    if ( declaringClass == DorbevelRemote.class )
      return this;

    return connection.invoke( this, method, args );
  }
}
