package com.dorbevel.sql;

/**
 * What every proxy of a SQLBCELProxyFactory implements besides the interfaces of its target.
 */
public interface SQLBCELProxy
{
  /**
   * A proxy of the same class for another target; parent is the proxy of the object that made
   * the target (a statement's connection, a result set's statement).
   */
  public Object clone( Object target, Object parent );

  /**
   * The factory that makes the proxies of the statements and result sets this proxy returns.
   */
  public void setFactory( SQLBCELProxyFactory factory );
}
