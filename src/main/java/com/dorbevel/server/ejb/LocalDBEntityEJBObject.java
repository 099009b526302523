/*
 * Adapts DB-backed entity objects to the local EJB interface. The _X and _Y methods used by shared
 * server code delegate to the EJBLocalObject methods, and EJBException is turned into the
 * RemoteException that code expects.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public abstract class LocalDBEntityEJBObject extends
  DBEntityEJBObject implements javax.ejb.EJBLocalObject {
    
  /**
   * Marks the object as local by passing false as the remote flag.
   */
  public LocalDBEntityEJBObject(DorbevelEntityContext context, boolean init){
    super(context, init, false);
  }
  
  public LocalDBEntityEJBObject(){
  }

  public AbstractEJBHome getEJBHome_X() {
    return this.getMyHome();
  }
  
  public EJBLocalHome getEJBLocalHome()
    throws javax.ejb.EJBException {
    return (EJBLocalHome)this.getEJBHome_X();
  }
  
  public java.lang.Object getPrimaryKey_X()
    throws RemoteException {
    try {
      return this.getPrimaryKey();
    } catch (EJBException ex) {
      throw new RemoteException(ex.toString());
    }//end try..catch
  }
  
  /**
   * Any failure, such as o not being a local object, answers false instead of throwing.
   */
  public boolean isIdentical_Y(AbstractEJBObject o) {
    
    try {
      return this.isIdentical((EJBLocalObject)o);
    } catch (Exception ex) {
      //ignore
      return false;
    }//end try..catch
    
  }
    
  public void remove_X()
    throws RemoveException, RemoteException {
    try {
      this.remove();
    } catch (EJBException ex) {
      throw new RemoteException(ex.toString());
    }//end try..catch
  }
    
  /**
   * Packs the home's binding path and the primary key into a holder. An EJBException from
   * getPrimaryKey propagates unwrapped.
   */
  public LocalEntityBeanReferenceHolder getLocalReference() {
    LocalEntityBeanReferenceHolder holder = new LocalEntityBeanReferenceHolder();
    holder.homePath = this.getMyHome().getBindingPath();
    holder.primaryKey = this.getPrimaryKey();
    return holder;
  }
}
