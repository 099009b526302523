package com.dorbevel.server.ejb;

import com.dorbevel.server.administration.ResourceFinder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;

/**
 * Both read methods return null. writeEJBHome writes the binding path of the home's handle, which
 * readEJBHome reads back; writeEJBObject writes nothing.
 */
public class DorbevelHandleDelegate implements HandleDelegate, Serializable {
    private ResourceFinder resourceFinder;

    public DorbevelHandleDelegate(ResourceFinder resourceFinder) {
        this.resourceFinder = resourceFinder;
    }

    /**
     * Returns null for any input; an IOException from readUTF reaches the caller.
     */
    public EJBHome readEJBHome(ObjectInputStream istream) throws IOException {
        // The home path is consumed from the stream but not resolved
        istream.readUTF();
        return null;
    }

    public EJBObject readEJBObject(ObjectInputStream istream) {
        return null;
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) throws IOException {
        ostream.writeUTF(((DorbevelHomeHandle) ejbHome.getHomeHandle()).getBindingPath());
    }

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream ostream) {
    }
}
