/*
 * Represents a stateless session bean object bound to one home. Its identity, logging, descriptor
 * and string form all come from that home. The transaction-end and call-start hooks are empty, so
 * the object holds no per-call state.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.rmi.RemoteException;

public class StatelessSessionEJBObject
  extends AbstractEJBObject
{
  /** the EJBHome of which this object is part */
  public StatelessSessionEJBHome home;
  
  public StatelessSessionEJBObject(StatelessSessionEJBHome home,
                                   boolean _isRemote)
  {
    this.isRemote = _isRemote;
    this.home = home;
    setMyHome(home);
  }

  public boolean isIdentical_X(StatelessSessionEJBObject v) 
    throws RemoteException
  {
    // Compares home references only, so any two objects created by the same home count as
    // identical.
    return (v.home==this.home);
  }
  
  public void endTransaction(ThreadState state,
                             boolean commit)
  {
    // nothing to do
  }
  
  public void log(String message, Throwable t)
  {
    home.log(message, t);
  }
  
  protected void startCallInit() 
  {
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return home;
  }
  
  public boolean isRecursive()
  {
    return false;
  }

  public String toString()
  {
    return home.bindingPath+" stateless session";
  }
  
  public BeanDescriptor getBeanDescriptor() {
      return home.getBeanDescriptor();
  }

}
