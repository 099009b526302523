/*
 * Supplies removal and metadata behaviour to compiled stateless homes. Removal by handle does
 * nothing and removal by key always throws. Under IIOP the metadata wraps a stub for this home
 * from the protocol manager. Otherwise it is DorbevelEJBMetaData built from this home, its
 * interface classes and the bean descriptor's pool count.
 */
package com.dorbevel.server.ejb;

import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * This abstract class is extended by classes which are produced by the ejb compiler,
 * which indicate a stateless session bean home that implements javax.ejb.EJBHome
 **/

public abstract class RemoteStatelessSessionEJBHome
        extends StatelessSessionEJBHome
        implements EJBHome {
                                 
    public RemoteStatelessSessionEJBHome() {
        super();
    }
   
    /**
     * Returns without error for any handle, including null.
     */
    public void remove(Handle handle)
            throws RemoteException, RemoveException {
                       
    }
   
    public void remove(java.lang.Object primaryKey)
            throws javax.ejb.RemoveException,
                   java.rmi.RemoteException {
        throw new RemoveException("cannot invoke home.remove(Object) on seesion beans");
    }

   
    public EJBMetaData getEJBMetaData()
            throws RemoteException {
        
        if (IIOPUtil.iiop()) {
            return new EJBMetaDataImpl(
                getProtocolMgr().getStub(
                    this, 
                    this.getClass().getClassLoader()),
                metaData.getHomeInterfaceClass(),
                metaData.getRemoteInterfaceClass(),
                null,
                true,
                true);
        } else {
            // The remote interface class is passed before the home interface class here, and
            // __poolCount is read at call time.
            return new DorbevelEJBMetaData(this,metaData.getRemoteInterfaceClass(),metaData.getHomeInterfaceClass(),null,true,true, 0,getBeanDescriptor().__poolCount);
        }
    }
    
}
