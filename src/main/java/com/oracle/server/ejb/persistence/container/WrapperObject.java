/*
 * Describes an object that holds an entity bean together with its EntityContext and primary key.
 * It also records whether it is remote and exposes the PersistenceManager that works on it.
 */
package com.oracle.server.ejb.persistence.container;

import com.oracle.server.ejb.persistence.pm.PersistenceManager;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

public interface WrapperObject
{
    // Entity-related

    public EntityContext getContext();

    public EntityBean getBean();

    /**
     * The context and the bean are assigned together in one call.
     */
    public void assignBean(EntityContext ctx, EntityBean bean);

    // PK-related

    public Object getPrimaryKey();

    public void setPrimaryKey(Object key);

    // Environment

    public boolean isRemote();

    public PersistenceManager getPM();
}
