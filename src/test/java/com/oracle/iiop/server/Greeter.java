package com.oracle.iiop.server;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.EJBObject;

/**
 * The remote interface of IIOPServerTest's stateless session bean.
 */
public interface Greeter
  extends EJBObject
{
  String greet( String name )
    throws RemoteException;

  Enumeration greetings( String name )
    throws RemoteException;
}
