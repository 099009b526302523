// Stands in for the old ORB's RMI-IIOP utility delegate (com.sun.corba.ee.internal.POA.
// ShutdownUtilDelegate), named by javax.rmi.CORBA.UtilClass: glassfish-corba's delegate does the work.
package com.sun.corba.ee.internal.POA;

public class ShutdownUtilDelegate extends com.sun.corba.ee.impl.javax.rmi.CORBA.Util
{
}
