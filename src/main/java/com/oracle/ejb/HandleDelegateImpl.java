package com.oracle.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;

/**
 * The container's handle delegate (java:comp/HandleDelegate): portable handles write their EJB
 * object or home as the object's stub, which carries its remote reference, and read it back as a
 * stub narrowed to the EJB interface.
 */
public class HandleDelegateImpl
  implements HandleDelegate
{
  public void writeEJBObject( EJBObject ejbObject, ObjectOutputStream ostream )
    throws IOException
  {
    ostream.writeObject( ejbObject );
  }

  public EJBObject readEJBObject( ObjectInputStream istream )
    throws IOException, ClassNotFoundException
  {
    return (EJBObject) PortableRemoteObject.narrow( istream.readObject(), EJBObject.class );
  }

  public void writeEJBHome( EJBHome ejbHome, ObjectOutputStream ostream )
    throws IOException
  {
    ostream.writeObject( ejbHome );
  }

  public EJBHome readEJBHome( ObjectInputStream istream )
    throws IOException, ClassNotFoundException
  {
    return (EJBHome) PortableRemoteObject.narrow( istream.readObject(), EJBHome.class );
  }
}
