/*
 * Provides the remote-facing base for a stateful session bean object, whose identity is an id plus
 * a checksum. Under IIOP code generation the object also gets an EJB key packing the application
 * name, the home's binding path, the id and the checksum. Handles are either IIOP handles or
 * StatefulSessionHandles carrying the id, checksum and home binding path. Identity comparison
 * first tries a local stateful object, then falls back to the POA protocol manager for CORBA
 * stubs.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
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

public abstract class RemoteStatefulSessionEJBObject
        extends StatefulSessionEJBObject
        implements EJBObject {
                                             
    public RemoteStatefulSessionEJBObject(
            StatefulSessionContext context,
            User user) {
        super(context,user,true);
        if (Compilation.iiopGen) {
                    // Random longs are drawn until one is nonzero, so zero is never kept. This
                    // must happen before createInstanceKey, which writes the checksum into the
                    // key.
                    while (checksum == 0) {
                        checksum = EJBUtils.getRandomLong();
                    }
                    if (Compilation.iiopGen)
                        ejbKey = IIOPUtil.createEJBKey(400000L, createInstanceKey());
        }
    }

   /**
    * Rebuilds an object with a known id and checksum; the checksum is used as given, with no zero
    * check.
    */
   public RemoteStatefulSessionEJBObject(
            StatefulSessionContext context,
            long id,
            long checksum,
            User user) {
        super(context, id, checksum, user, true);
        if (Compilation.iiopGen)
            ejbKey = IIOPUtil.createEJBKey(400000L, createInstanceKey());
   }

    public void remove() throws RemoveException, RemoteException {
        super.remove_X();
    }
   
    public EJBHome getEJBHome() throws RemoteException {
        return (EJBHome) super.getMyHome();
    }
   
    /**
     * Any exception, including a failed cast, yields false instead of propagating.
     */
    public boolean isIdentical_Y(AbstractEJBObject otherEJBOBject) {
        try {
            return isIdentical((EJBObject)otherEJBOBject);
        } catch (Exception e) {}

        return false;
    }
            
    public boolean isIdentical(EJBObject otherEJBOBject)
            throws RemoteException {
        try {
            // A ClassCastException means the other object is not a local stateful instance. Only a
            // CORBA Stub then goes to the protocol manager; anything else is not identical.
            return isIdentical_X((StatefulSessionEJBObject)otherEJBOBject);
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
   
    /**
     * Synchronized because the non-IIOP path writes lastAccessedTime and may assign checksum.
     */
    public synchronized Handle getHandle()
            throws RemoteException {
        if (IIOPUtil.iiop()) {
            return getIIOPHandle();
        } else {
                                                            
            // Handing out a handle counts as an access and refreshes the idle timestamp.
            lastAccessedTime = StatefulSessionEJBObject.getCurrentTime();
            StatefulSessionHandle handle = new StatefulSessionHandle(this);
            handle.id = id;
            while (checksum == 0) {
                checksum = EJBUtils.getRandomLong();
            }
            handle.checksum = checksum;  
            // The home must be a RemoteStatefulSessionEJBHome, or this cast throws
            // ClassCastException.
            handle.homePath = ( (RemoteStatefulSessionEJBHome) getMyHome()).getBindingPath();
            return handle;
        }
    }

    public Object getPrimaryKey() throws RemoteException {
       throw new OrionRemoteException("Session beans do not have primary keys");
    } 

    byte[] intanceKey;
    byte[] instanceKey;
    /**
     * Builds the key as: 4-byte name length, name bytes, 4-byte path length, path bytes, 8-byte
     * id, 8-byte checksum, using the platform default charset. For example, with a 3-byte name and
     * a 5-byte path the array is 4+3+4+5+8+8 = 32 bytes, with the id at offset 16 and the checksum
     * at offset 24.
     */
    private byte[] createInstanceKey() {
        byte[] app = ((RemoteStatefulSessionEJBHome) context.remoteHome).appName.getBytes();
        int j = app.length;
        byte[] path = ((RemoteStatefulSessionEJBHome) context.remoteHome).bindingPath.getBytes();
        int i = path.length;
        this.instanceKey = new byte[4 + app.length + 4 + path.length + 8 + 8];
        Utility.intToBytes(app.length, instanceKey, 0);
        System.arraycopy(app, 0, instanceKey, 4, j);
        Utility.intToBytes(path.length, instanceKey, 4+j);
        System.arraycopy(path, 0, instanceKey, 4+j+4, i);
        Utility.longToBytes(id, instanceKey, 4+j+i+4);
        Utility.longToBytes(checksum, instanceKey, 4+j+i+8+4);
        return instanceKey;
    }
}
