/*
 * Local-interface view of a stateful session object. It maps EJBLocalObject methods onto the
 * server-side _X forms and wraps RemoteException in EJBException. The session is described by its
 * id and checksum, since getPrimaryKey always refuses.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;

public abstract class LocalStatefulSessionEJBObject extends
  StatefulSessionEJBObject implements javax.ejb.EJBLocalObject {  
  
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, com.dorbevel.security.User user){
    super(context, user, false);
  }
  
  /**
   * Variant taking an explicit id and checksum. Both constructors pass false as the remote flag.
   */
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user){
    super(context, id, checksum, user, false);
  }
  
  public void remove() throws javax.ejb.RemoveException, EJBException {
    try {
      super.remove_X();
    } catch (RemoteException ex) {
      throw new EJBException(ex);
    }//end try..catch
  }
  
  public javax.ejb.EJBLocalHome getEJBLocalHome() throws javax.ejb.EJBException {
    return (EJBLocalHome)this.getMyHome();
  }
  
  public java.lang.Object getPrimaryKey() throws javax.ejb.EJBException {
    throw new EJBException("Session beans do not have primary keys");
  } 
  
  public boolean isIdentical_Y(AbstractEJBObject o) {
    try {
      return this.isIdentical((javax.ejb.EJBLocalObject)o);
    } catch (Exception ex) {
      //ignore
      return false;
    }//end try..catch
  } 
  
  /**
   * Objects that are not StatefulSessionEJBObject compare as not identical. A RemoteException from
   * the comparison becomes EJBException.
   */
  public boolean isIdentical(javax.ejb.EJBLocalObject o) throws EJBException {
    try {
      return this.isIdentical_X((StatefulSessionEJBObject)o);
    } catch (ClassCastException ex) {
      //ignore
      return false;
    } catch (RemoteException ex) {
      throw new EJBException(ex);
    }//end try..catch
  }
  
  /**
   * The holder records the binding path, id and checksum, since this object has no primary key.
   */
  public LocalSessionBeanReferenceHolder getLocalReference() {
    LocalSessionBeanReferenceHolder holder = new LocalSessionBeanReferenceHolder();
    holder.path = this.getMyHome().getBindingPath();
    holder.checksum = this.checksum;
    holder.id = this.id;
    return holder;
  }

}
