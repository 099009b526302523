package com.oracle.iiop.javax.rmi;

/**
 * The delegate of javax.rmi.PortableRemoteObject that IIOPUtil names
 * (javax.rmi.CORBA.PortableRemoteObjectClass): the ORB's own delegate does the exporting and
 * narrowing.
 */
public class PortableRemoteObjectImpl
  extends com.sun.corba.ee.impl.javax.rmi.PortableRemoteObject
{
}
