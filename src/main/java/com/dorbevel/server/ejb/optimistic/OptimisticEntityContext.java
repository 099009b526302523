package com.dorbevel.server.ejb.optimistic;

import com.dorbevel.server.ejb.AbstractEJBContext;

import javax.ejb.EntityContext;

/**
 * Optimistic transactions implementation class.
 *
 * @see javax.ejb.EntityContext
 */

public abstract class OptimisticEntityContext extends AbstractEJBContext implements EntityContext
{
}
