/*
 * Abstract local home for stateful session beans: it reports itself as local, and both remove by
 * key and getRemoteSession always fail.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;

public abstract class LocalStatefulSessionEJBHome
        extends StatefulSessionEJBHome  implements EJBLocalHome{
    /**
     *
     * Never call this remove .. throw exception
     *
     * @see javax.ejb.EJBLocalHome#remove(Object)
     */
    public void remove(Object o) throws RemoveException {
        // Session beans have no primary key, so removal by key is rejected with RemoveException.
        throw new RemoveException (
                "cannot invoke home.remove(Object) on session beans");
    }

    public boolean __isLocal() {
        return true;
    }

    public EJBObject getRemoteSession(long id, long checksum) throws RemoteException {
        // Thrown as an unchecked RuntimeException, not the declared RemoteException.
        throw new RuntimeException("Cannot call getRemoteSession on Local Beans");
    }
}
