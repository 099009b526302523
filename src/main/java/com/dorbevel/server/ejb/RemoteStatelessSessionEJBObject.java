/*
 * Provides the remote-facing base for a stateless session bean object. Under IIOP code generation
 * each object gets an EJB key packing the home's application name, its binding path and a fresh id
 * taken from getNextStatelessID. Handles are IIOP handles or StatelessSessionHandles naming the
 * home's binding path. Identity comparison falls back to the POA protocol manager for CORBA stubs.
 * remove does nothing and getPrimaryKey always throws.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.iiop.server.POAProtocolMgr;
import com.sun.corba.ee.internal.util.Utility;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Stub;

public abstract class RemoteStatelessSessionEJBObject
        extends StatelessSessionEJBObject
        implements EJBObject {
                                             
    public RemoteStatelessSessionEJBObject(StatelessSessionEJBHome home) {
        super(home, true);
        // createInstanceKey reads home.appName and home.bindingPath, so both must be non-null
        // whenever Compilation.iiopGen is set, or getBytes throws NullPointerException.
        if (Compilation.iiopGen)
            ejbKey = IIOPUtil.createEJBKey(300000L, createInstanceKey());
    }

    
    public void remove() throws RemoveException, RemoteException {
    }
   
   
    public boolean isIdentical_Y(AbstractEJBObject otherEJBOBject) {
        try {
            return isIdentical((EJBObject)otherEJBOBject);
        } catch (Exception e) {}
        
        return false;
    }
            
    public boolean isIdentical(EJBObject otherEJBOBject)
            throws RemoteException {
        try {
            // A ClassCastException means the other object is not a local stateless instance; only
            // a CORBA Stub is then compared through the protocol manager.
            return isIdentical_X((StatelessSessionEJBObject)otherEJBOBject);
        } catch (ClassCastException e) {
            if (otherEJBOBject instanceof Stub) {
                return POAProtocolMgr.getManager().isIdentical(
                    this,
                    (Stub) otherEJBOBject,
                    this.getClass().getClassLoader());
            } else {
                return false;
            }
        }
    }
   
    public synchronized Handle getHandle()
            throws RemoteException {
        if (IIOPUtil.iiop()) {
            return getIIOPHandle();
        } else {
                                                            
            // The third argument records whether the home is a LocalStatelessSessionEJBHome.
            return new StatelessSessionHandle(
                home.bindingPath,
                this,
                home instanceof LocalStatelessSessionEJBHome);
        }
    }

   
    public EJBHome getEJBHome() throws RemoteException {
        return (EJBHome) super.getEJBHome_X();
    }

    public Object getPrimaryKey()
        throws RemoteException
    {
        throw new OrionRemoteException("Session beans do not have primary keys");
    }

    byte[] instanceKey;
    /**
     * Builds the key as: 4-byte name length, name bytes, 4-byte path length, path bytes, 8-byte
     * id, with no checksum. With a 3-byte name and a 5-byte path the key is 24 bytes, with the id
     * at offset 16. Each call consumes a new id from the home.
     */
    private byte[] createInstanceKey() {
        byte[] app = home.appName.getBytes();
        int j = app.length;
        byte[] path = home.bindingPath.getBytes();
        int i = path.length;
        this.instanceKey = new byte[4 + app.length + 4 + path.length + 8];
        Utility.intToBytes(app.length, instanceKey, 0);
        System.arraycopy(app, 0, instanceKey, 4, j);
        Utility.intToBytes(path.length, instanceKey, 4+j);
        System.arraycopy(path, 0, instanceKey, 4+j+4, i);
        Utility.longToBytes(home.getNextStatelessID(), instanceKey, 4+j+i+4);                
        return instanceKey;
    }
}
