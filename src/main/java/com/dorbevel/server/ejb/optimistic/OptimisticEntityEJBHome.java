/*
 * Abstract base for optimistic-transaction entity homes, combining AbstractEJBHome with
 * ExternalComparator.
 */
package com.dorbevel.server.ejb.optimistic;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.util.ExternalComparator;

/**
 * Optimistic transactions implementation class.
 *
 * @see javax.ejb.EJBHome
 */
public abstract class OptimisticEntityEJBHome extends AbstractEJBHome implements ExternalComparator
{
  public OptimisticEntityEJBHome()
  {
  }
}
