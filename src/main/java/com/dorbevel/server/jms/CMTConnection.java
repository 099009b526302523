package com.dorbevel.server.jms;

import javax.jms.XAConnection;

/**
 * A wrapper around an XAConnection. */
public final class CMTConnection
{
  /**
   * Held exactly as given. This class never closes or replaces it.
   */
  private final XAConnection m_conn;

  /**
   * Obtain a reference to a CMTConnection that wraps
   * a given XAConnection. */  
  CMTConnection (final XAConnection conn)
  {
    m_conn = conn;
  }

  /**
   * Obtain the wrapped XAConnection. */  
  public XAConnection unwrap ()
  {
    return m_conn;
  }

  public String toString ()
  {
    return "CMTConnection[" + m_conn + "]";
  }
}
