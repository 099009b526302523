package com.dorbevel.server.rmi;

/**
 * Makes the handlers of the stand-ins for remote objects, and the ObjectInfo that stands for an
 * object when it is sent.
 */
public interface RemoteInvocationHandlerFactory
{
  /**
   * Whether objects of the class are sent through this factory.
   */
  public boolean implies( Class aClass );

  /**
   * Whether this factory makes the handler of the received object.
   */
  public boolean implies( ObjectInfo objectInfo );

  public RemoteInvocationHandler getHandler( RMIConnection connection, ObjectInfo objectInfo );

  public ObjectInfo getObjectInfo( Object object, RMIInterfaceType rmiType );
}
