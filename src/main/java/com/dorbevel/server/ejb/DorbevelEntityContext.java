/*
 * Entity bean context that ties a bean instance to the local or remote home it was built with, and
 * to whichever local or remote wrapper it is currently associated with. The primary key, the
 * transaction and the string form are all read through those wrappers. If neither wrapper is set,
 * getPrimaryKey throws and equals returns false. The lazy flag starts true, and resetFields sets
 * it back to true, so a reused context starts in the same state.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class DorbevelEntityContext extends AbstractEJBContext
        implements EntityContext {

    /**
     * Bean instance this context serves; toString reports its class, or a generic label when it is
     * null.
     */
    public EntityBean object;

    /**
     * Prefers the local object and falls back to the remote one; any exception from the local
     * lookup is swallowed so that the remote path is still tried.
     */
    public EntityEJBObject getAnEJBObject_Local_or_Remote() {
        Object o;
        try {
            if ((o = this.getEJBLocalObject()) != null)
                return (EntityEJBObject) o;
        } catch (Exception e) {
            /** ignore */
        }

        return (EntityEJBObject) this.getEJBObject();
    }

    private boolean lazy = true;

    /**
     * @see com.dorbevel.server.ejb.AbstractEJBContext#resetFields()
     */
    public void resetFields() {
        this.lazy = true;
        super.resetFields();
    }


    public DorbevelEntityContext(EntityEJBHome home, EntityBean object) {
        // Only one of the two homes is assigned here, chosen by the home's isRemote flag; the
        // cloning and logging methods below each pick a home field accordingly.
        if (home.isRemote)
            this.remoteHome = home;
        else {
            this.localHome = home;
        }
        this.object = object;
    }

    public Object getPrimaryKey() {
        if (localWrapper == null && remoteWrapper == null)
            throw new IllegalStateException("EntityBean not associated with " +
                                            "an instance, see chapter 10.5.4 " +
                                            "of the EJB 2.0 specification");
        Object pkL = null;
        Object pkR = null;
        Exception ise = null;
        // Both wrappers are asked and a local key wins; if local throws but remote returns a key,
        // the remote key is used. When both fail, the remote exception's message is reported,
        // because it overwrites the local one.
        try {
            if (localWrapper != null)
                pkL = ((EntityEJBObject) localWrapper).getPrimaryKey_X();
        } catch (Exception e2) {
            ise = e2;
        }

        try {
            if (remoteWrapper != null)
                pkR = ((EntityEJBObject) remoteWrapper).getPrimaryKey_X();
        } catch (Exception e2) {
            ise = e2;
        }
        if (pkL != null)
            return pkL;
        else if (pkR != null)
            return pkR;
        else
            throw new IllegalStateException(ise != null ? ise.getMessage() :
                                            "Primary key not available");
    }


    public final Object cloneObject(Object object) throws RemoteException {
        // Copies through the remote home; cloneLocalObject below does the same through the local
        // home.
        return EJBUtils.cloneObject(object, remoteHome);
    }

    /* (non-Javadoc)
     * @see com.dorbevel.server.ejb.AbstractEJBContext#cloneLocalObject(java.lang.Object)
     */
    public final Object cloneLocalObject(Object object) {
        return EJBUtils.cloneLocalObject(object, localHome);
    }

    public void setRollbackOnly(Transaction transaction, String message,
                                Throwable throwable) {
        try {
            // An ApplicationServerTransaction also records the message and cause, while any other
            // transaction is only marked. A SystemException is logged rather than rethrown,
            // through the local home when set, else the remote home.
            if (transaction instanceof ApplicationServerTransaction)
                ((ApplicationServerTransaction) transaction).setRollbackOnly(message,
                                                                             throwable);
            else
                transaction.setRollbackOnly();
        } catch (javax.transaction.SystemException exception) {
            if (this.localHome != null)
                this.localHome.log("Error marking transaction for " +
                                   "rollback", exception);
            else
                this.remoteHome.log("Error marking transaction for " +
                                    "rollback", exception);
        }
    }

    public void setRollbackOnly() {
        Transaction transaction;
        // The transaction comes from the remote wrapper, then the local one, then the current
        // thread state, so an unassociated context can still mark the caller's transaction.
        if (remoteWrapper != null)
            transaction = remoteWrapper.transaction;
        else if (localWrapper != null)
            transaction = localWrapper.transaction;
        else
            transaction = ThreadState.getCurrentState().transaction;
        if (transaction == null)
            throw new IllegalStateException("No active transaction");

        try {
            transaction.setRollbackOnly();
        } catch (SystemException exception) {
            if (this.localHome != null)
                this.localHome.log("Error marking transaction for " +
                                   "rollback", exception);
            else
                this.remoteHome.log("Error marking transaction for " +
                                    "rollback", exception);
        }
    }

    public String toString() {
        if (object == null)
            return "Generic EntityContext";
        // Names containing _PersistenceManager are replaced by the superclass name. The key then
        // comes from the remote wrapper if set, else the local one, and a RemoteException while
        // reading it yields the unknown ID form.
        String objectClassName = object.getClass().getName()
                .indexOf("_PersistenceManager") >= 0 ?
                                 object.getClass().getSuperclass().getName() :
                                 object.getClass().getName();
        AbstractEJBObject gwrapper;
        if (remoteWrapper != null)
            gwrapper = remoteWrapper;
        else
            gwrapper = localWrapper;
        if (gwrapper == null)
            return objectClassName + " EntityContext, [" + object + "]";
        try {
            return objectClassName + " " +
                   ((EntityEJBObject) gwrapper).getPrimaryKey_X() +
                   " EntityContext";
        } catch (RemoteException e) {
            return objectClassName + " unknown ID EntityContext, [" + object +
                   "]";
        }
    }

    public boolean isLazy() {
        return this.lazy;
    }

    synchronized public void setLazy(boolean aValue) {
        this.lazy = aValue;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof DorbevelEntityContext))
            return false;
        if (localWrapper == null && remoteWrapper == null)
            return false;
        // Equality is by primary key; if o has no wrapper, its getPrimaryKey throws
        // IllegalStateException, which propagates instead of returning false.
        if (this.getPrimaryKey().equals(((DorbevelEntityContext) o)
                .getPrimaryKey()))
            return true;
        return false;
    }
}
