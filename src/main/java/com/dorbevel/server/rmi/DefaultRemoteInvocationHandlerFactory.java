/*
 * Accepts every class and object info, builds a new RemoteInvocationHandler from the connection
 * alone, ignoring the object info, and describes any object with an empty ObjectInfo.
 */
package com.dorbevel.server.rmi;

public class DefaultRemoteInvocationHandlerFactory
        implements RemoteInvocationHandlerFactory {
  public DefaultRemoteInvocationHandlerFactory() {
  }

  public boolean implies(Class aClass) {
    return true;
  }

  public boolean implies(ObjectInfo objectInfo) {
    return true;
  }

  public RemoteInvocationHandler getHandler(RMIConnection connection,
                                            ObjectInfo objectInfo) {
    return new RemoteInvocationHandler(connection);
  }

  public ObjectInfo getObjectInfo(Object object, RMIInterfaceType rmiType) {
    return new ObjectInfo();
  }
}
