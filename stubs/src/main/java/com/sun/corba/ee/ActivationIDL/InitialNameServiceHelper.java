// Stands in for the old ORB's helper (com.sun.corba.ee.ActivationIDL.InitialNameServiceHelper).
package com.sun.corba.ee.ActivationIDL;

import org.omg.CORBA.BAD_PARAM;

public final class InitialNameServiceHelper
{
  private InitialNameServiceHelper()
  {
  }

  public static InitialNameService narrow( org.omg.CORBA.Object object )
  {
    if( object == null || object instanceof InitialNameService )
      return (InitialNameService)object;
    // Unlike generated helpers, this does not build a remote stub; any other object gets
    // BAD_PARAM.
    throw new BAD_PARAM( "not an InitialNameService" );
  }
}
