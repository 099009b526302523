/*
 * A stateful session bean that keeps one string, set and read through the Counter remote
 * interface; its lifecycle callbacks are all empty.
 */
package com.dorbevel.server.cluster;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The class of ClusterNamespaceTest's stateful bean.
 */
public class CounterBean
  implements SessionBean
{
  public String value;

  /**
   * Takes no arguments, matching CounterHome.create().
   */
  public void ejbCreate()
  {
  }

  public void setValue( String value )
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }

  public void setSessionContext( SessionContext context )
  {
  }

  public void ejbRemove()
  {
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }
}
