/*
 * RemoteException subtype carrying an optional message; it adds no state or behavior of its own.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

public class InternalDBEntityException extends RemoteException {
    public InternalDBEntityException() {
        super();
    }

    public InternalDBEntityException(String s) {
        super(s);
    }
}
