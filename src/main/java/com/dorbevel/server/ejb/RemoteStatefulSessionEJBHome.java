/*
 * Holds the remote home behaviour for stateful session beans. Removal by handle resolves the
 * handle to its EJBObject and removes that object, and removal by key is refused. Metadata depends
 * on the transport: under IIOP it carries a stub for this home from the protocol manager, and
 * otherwise it is DorbevelEJBMetaData built from the stored metadata and the instance count.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteStatefulSessionEJBHome
        extends StatefulSessionEJBHome
        implements EJBHome {
                                   
    public RemoteStatefulSessionEJBHome() {
        super();
    }

   
    public void remove(Handle handle)
            throws RemoteException, RemoveException {
        EJBObject ref = null;
        // A RemoteException during lookup and a null result both end in the same
        // OrionRemoteException, so callers cannot tell the two cases apart.
        try {
            ref = handle.getEJBObject();
        } catch (RemoteException e) {
            throw new OrionRemoteException("EJBObject not found");
        }

        if (ref == null) {
            throw new OrionRemoteException("EJBObject not found");
        }
        
        ref.remove();
    }
   
    public void remove(java.lang.Object primaryKey)
            throws javax.ejb.RemoveException,
                   java.rmi.RemoteException {
        // Session beans have no primary key, so this always throws.
        throw new RemoveException("cannot invoke home.remove(Object) on session beans");
    }

   
    public EJBMetaData getEJBMetaData()
            throws RemoteException {
    
        // The final two flags passed here are true and false, whereas the stateless home passes
        // true and true.
        if (IIOPUtil.iiop()) {
            return new EJBMetaDataImpl(
                getProtocolMgr().getStub(
                    this, 
                    this.getClass().getClassLoader()),
                metaData.getHomeInterfaceClass(),
                metaData.getRemoteInterfaceClass(),
                null,
                true,
                false);
        } else {
            // instances.size() is read at call time, so the returned count is a snapshot.
            return new DorbevelEJBMetaData(metaData, instances.size(), 0);
        }
    }
    
}
