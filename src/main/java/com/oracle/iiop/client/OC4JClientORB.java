package com.oracle.iiop.client;

import com.sun.corba.ee.internal.POA.POAORB;

/**
 * The ORB of IIOP clients, which IIOPInitialContextFactory and IIOPUtil name as
 * org.omg.CORBA.ORBClass outside the server.
 */
public class OC4JClientORB
  extends POAORB
{
}
