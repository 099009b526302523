// Stands in for the old ORB's POA-based ORB (com.sun.corba.ee.internal.POA.POAORB): glassfish-corba's
// ORB does the work, with "InitialNameService" added to its initial references.
package com.sun.corba.ee.internal.POA;

import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;

import com.sun.corba.ee.ActivationIDL.InitialNameService;
import com.sun.corba.ee.impl.orb.ORBImpl;

public class POAORB extends ORBImpl
{
  protected void set_parameters( String[] args, Properties properties )
  {
    super.set_parameters( args, properties );
    try
    {
      register_initial_reference( "InitialNameService", new NameService() );
    }
    catch( InvalidName e )
    {
      throw new INITIALIZE( e.toString() );
    }
  }

  /** Binds names as initial references of this ORB. */
  private class NameService extends LocalObject implements InitialNameService
  {
    public void bind( String name, org.omg.CORBA.Object object, boolean isPersistent ) throws InvalidName
    {
      register_initial_reference( name, object );
    }
  }
}
