/*
 * Entity context subclass whose constructor and four home and object getters each print a
 * diagnostic stack trace to standard output; the getters then return null. Because both object
 * getters return null, the inherited getAnEJBObject_Local_or_Remote yields null for this context.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

public class LocalEntityContext extends DorbevelEntityContext {

    /**
     * Constructor for LocalEntityContext.
     *
     * @param home
     * @param object
     */
    public LocalEntityContext(EntityEJBHome home, EntityBean object) {
        super(home, object);
        // The superclass constructor has already assigned the home and bean, so the trace is
        // printed only after the context is fully set up.
        new Exception("LocalEntityContext:<init>, this should not be invoked").printStackTrace(System.out);
    }

    /**
     * @see javax.ejb.EntityContext#getEJBObject()
     */
    public EJBObject getEJBObject() {
        new Exception("LocalEntityContext:getEJBObject, this should not be invoked").printStackTrace(System.out);
        return null;
    }

    /**
     * @see javax.ejb.EntityContext#getEJBLocalObject()
     */
    public EJBLocalObject getEJBLocalObject() {
        new Exception("LocalEntityContext:getEJBLocalObject, this should not be invoked").printStackTrace(System.out);
        return null;
    }

    /**
     * @see javax.ejb.EntityContext#getEJBLocalHome()
     */
    public EJBLocalHome getEJBLocalHome() {
        new Exception("LocalEntityContext:getEJBLocalHome, this should not be invoked").printStackTrace(System.out);
        return null;
    }

    /**
     * @see javax.ejb.EntityContext#getEJBHome()
     */
    public EJBHome getEJBHome() {
        new Exception("LocalEntityContext:getEJBHome, this should not be invoked").printStackTrace(System.out);
        return null;
    }

}
