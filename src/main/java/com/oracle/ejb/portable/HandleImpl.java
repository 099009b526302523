package com.oracle.ejb.portable;

import com.oracle.ejb.HandleDelegateImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The handle of an EJB object reached over IIOP: it is serialized through the handle delegate, as
 * the object's stub, so any client ORB can read it back.
 */
public class HandleImpl
  implements Handle
{
  private transient EJBObject ejbObject;

  public HandleImpl( EJBObject ejbObject )
  {
    this.ejbObject = ejbObject;
  }

  public EJBObject getEJBObject()
  {
    return ejbObject;
  }

  private void writeObject( ObjectOutputStream out )
    throws IOException
  {
    new HandleDelegateImpl().writeEJBObject( ejbObject, out );
  }

  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    ejbObject = new HandleDelegateImpl().readEJBObject( in );
  }
}
