// Stands in for the old ORB's singleton class (com.sun.corba.ee.internal.corba.ORBSingleton), named
// by org.omg.CORBA.ORBSingletonClass: glassfish-corba's singleton ORB does the work.
package com.sun.corba.ee.internal.corba;

public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton
{
}
