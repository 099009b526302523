/*
 * Serves as the persistence layer's factory for entity wrappers and bean instances, using one
 * entity descriptor given at construction. Each wrapper request builds a home instance from the
 * descriptor and asks that home for a wrapper; the primary-key variant then sets the key on it.
 * Shallow bean instances are created reflectively from the descriptor's concrete bean class. The
 * release methods do nothing, and allocateBeanInstance always returns null.
 */
package com.oracle.server.ejb.container;

import com.dorbevel.server.ejb.EntityEJBHome;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.persistence.container.ContainerCallback;
import com.oracle.server.ejb.persistence.container.WrapperObject;

/**
 * ContainerCallbackImpl
 * Implementation of the ContainerCallback interface.
 * Provides callbacks to instantiate wrappers and beans.
 */
public class ContainerCallbackImpl
  implements ContainerCallback {

    ContainerEntityDescriptor ced;

    public ContainerCallbackImpl(ContainerEntityDescriptor ced) {
        this.ced = ced;
    }

     // wrappers are actually
    // allocated by My home, not the container
    public WrapperObject allocateWrapperInstance(boolean islocal)
            throws InstantiationException {
        // A new home instance is created from the descriptor on every call. The cast fails with
        // ClassCastException if that home is not an EntityEJBHome.
        EntityEJBHome ehome = (EntityEJBHome)
        ced.createHomeInstance(islocal);
        return (WrapperObject)
        ehome.createBeanWrapperInstance(null, false);
    }

    // wrappers are actually
    // allocated by My home, not the container
    public WrapperObject allocateWrapperInstance(boolean islocal, Object pk)
            throws InstantiationException {
        WrapperObject wrapper = allocateWrapperInstance(islocal);
        // The wrapper comes from the no-key overload first, so the key is set on a fresh wrapper
        // that has a null key.
        wrapper.setPrimaryKey(pk);
        return wrapper;
    }

    public void releaseWrapperInstance(WrapperObject wrapper)
    {}

    public Object allocateBeanInstance()
    throws InstantiationException {
        return null;
    }

    public void releaseBeanInstance(Object bean)
    {}

    public Object allocateShallowBeanInstance()
    throws InstantiationException {
        Object bean = null;

        try {
            // Uses the class's no-argument constructor. An InstantiationException from newInstance
            // passes straight to the caller, while IllegalAccessException is printed and rethrown
            // as InstantiationException so that callers handle one exception type.
            Class clazz = ced.getConcreteBeanClass();
            bean = clazz.newInstance();
        } catch (IllegalAccessException e) {
            System.out.println("Illegal access instantiating the bean class " +
                               e.getMessage());
            throw new InstantiationException("Illegal access instantiating " +
                                             "the bean class " + e.getMessage());
        }
        return bean;
    }

    public void releaseShallowBeanInstance(Object bean)
    {}

}
