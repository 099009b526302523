// Stands in for the old ORB's initial name service (com.sun.corba.ee.ActivationIDL.
// InitialNameService): binds a name that the ORB's resolve_initial_references then answers.
package com.sun.corba.ee.ActivationIDL;

public interface InitialNameService extends org.omg.CORBA.Object
{
  /** isPersistent is not kept: a binding lasts as long as the ORB. */
  void bind( String name, org.omg.CORBA.Object object, boolean isPersistent ) throws org.omg.CORBA.ORBPackage.InvalidName;
}
