// Stands in for the old ORB's stub delegate (com.sun.corba.se.internal.javax.rmi.CORBA.
// StubDelegateImpl), named by javax.rmi.CORBA.StubClass: glassfish-corba's delegate does the work.
package com.sun.corba.se.internal.javax.rmi.CORBA;

public class StubDelegateImpl extends com.sun.corba.ee.impl.javax.rmi.CORBA.StubDelegateImpl
{
}
