/*
 * Naming context filter that passes lookups to a wrapped context, but refuses to return an EJB
 * home while the current thread's context container is a SetContextContextContainer. In that case
 * it throws IllegalStateException with the message given at construction.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.FilterContext;
import com.dorbevel.server.ThreadState;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class IllegalStateContext extends FilterContext {

    private String message;

    public IllegalStateContext(Context c, String aMessage) {
        super(c);
        message = aMessage;
    }

    public Object lookup(String name) throws NamingException {
        // The lookup runs first, so a missing name still raises NamingException before the home
        // check.
        Object o = getContext().lookup(name);
        if (o instanceof EJBHome
                && ((ThreadState.getCurrentState().contextContainer instanceof SetContextContextContainer)))
            throw new IllegalStateException(message);

        return o;
    }

    public Object lookup(Name name) throws NamingException {
        Object o = getContext().lookup(name);
        if (o instanceof EJBHome
                && ((ThreadState.getCurrentState().contextContainer instanceof SetContextContextContainer)))
            throw new IllegalStateException(message);
        return o;
    }
}
