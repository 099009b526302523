/*
 * Implements the transaction bean cache interface without storing anything: registrations are
 * refused, lookups find nothing, and removals and clears do nothing, so no call depends on earlier
 * ones.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;

import java.util.List;

/**
 * Stub bean cache that stores nothing.
 */
public class ApplicationServerTransactionLinearBeanCache
implements ApplicationServerTransactionBeanCache{

    public void removeInstance(EntityEJBObject _bean) {
    }


    public EntityEJBObject getEntityObject_AnyCopy(EntityContextID _contextID, boolean _remote) {
        return null;
    }

    public DorbevelEntityContext getEntityContext(EntityContextID _contextID) {
        return null;
    }

    /**
     * False reports the bean as not registered, the same answer the hash cache gives for a
     * duplicate when checkDuplicate is set.
     */
    public boolean registerBean(EntityEJBObject bean, boolean checkDuplicate) {
        return false;
    }


    /**
     * Yields null, not an empty list, and ignores the flag.
     */
    public List getAllbeans(boolean _clearCtxFlag) {
        return null;
    }

    public void removeAllInstances(EntityContextID _contextID) {
    }


    public void clear() {
    }

    public boolean registerBean(EntityEJBObject bean, EntityContextID _contextID, boolean checkDuplicate) {
        return false;
    }

}
