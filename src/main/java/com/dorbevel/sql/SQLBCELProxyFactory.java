package com.dorbevel.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one generated proxy per target class and clones it for each target, so each class is
 * generated only once per factory.
 */
public class SQLBCELProxyFactory extends BCELProxyFactory
{
  private Map m_proxyCloneableInstances = new HashMap();

  public SQLBCELProxyFactory(BCELProxyClassLoader parentClassLoader)
  {
    super(parentClassLoader);
  }
  
  // one proxy prototype is created per target class and cloned for each target
  protected SQLBCELProxy createSQLBCELProxy(Class targetClass, SQLBCELProxyBuilder init)
    throws InstantiationException
  {
    SQLBCELProxy cloneable = null;

    // Lookup and creation share one lock so concurrent callers never generate the same class
    // twice; cloning happens outside the lock.
    synchronized (m_proxyCloneableInstances)
    {
      cloneable = (SQLBCELProxy) m_proxyCloneableInstances.get(targetClass);

      if (cloneable == null)
      {
        cloneable = (SQLBCELProxy) createProxy(init.getProxyName(targetClass), targetClass, init);
        m_proxyCloneableInstances.put(targetClass, cloneable);
      }
    }

    SQLBCELProxy retVal = (SQLBCELProxy) cloneable.clone(init.m_target, init.m_parent);
    retVal.setFactory(this);
    return retVal;
  }
}
