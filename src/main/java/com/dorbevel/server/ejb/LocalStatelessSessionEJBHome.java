/*
 * Abstract local home for stateless session beans that reports itself as local and rejects remove
 * by key with RemoveException.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

public abstract class LocalStatelessSessionEJBHome
    extends StatelessSessionEJBHome implements EJBLocalHome {
    /**
     * @see javax.ejb.EJBLocalHome#remove(Object)
     */
    public void remove(Object o) throws RemoveException {
        throw new RemoveException (
                   "cannot invoke home.remove(Object) on seesion beans");
    }

    public boolean __isLocal() {
        return true;
    }

}
