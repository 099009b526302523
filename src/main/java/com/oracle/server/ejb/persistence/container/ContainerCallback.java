/*
 * Declares the services a container gives the persistence layer for wrapper objects and bean
 * instances. Each allocate method has a release method for the same kind of object. Failed
 * allocations are reported as InstantiationException.
 */
package com.oracle.server.ejb.persistence.container;

public interface ContainerCallback
{
    // Wrapper management

    public WrapperObject allocateWrapperInstance(boolean remote)
            throws InstantiationException;

    /**
     * This overload takes a primary key object as well as the remote flag.
     */
    public WrapperObject allocateWrapperInstance(boolean remote, Object primKey)
            throws InstantiationException;

    public void releaseWrapperInstance(WrapperObject obj);

    // Entity management

    public Object allocateBeanInstance() throws InstantiationException;

    public void releaseBeanInstance(Object instance);

    /**
     * Shallow instances have their own allocate and release pair, separate from full bean
     * instances.
     */
    public Object allocateShallowBeanInstance() throws InstantiationException;

    public void releaseShallowBeanInstance(Object instance);
}
