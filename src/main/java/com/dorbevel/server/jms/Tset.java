package com.dorbevel.server.jms;

/**
 * A boolean flag whose reads and changes are atomic; testAndSet returns the value it replaced. It
 * is Serializable, as the state of objects that go over the wire (ConsumerInfo).
 */
final class Tset
  implements java.io.Serializable
{
  private boolean m_val;

  Tset( boolean val )
  {
    m_val = val;
  }

  synchronized boolean test()
  {
    return m_val;
  }

  synchronized void set( boolean val )
  {
    m_val = val;
  }

  /**
   * Sets the flag to val and returns what it was before.
   */
  synchronized boolean testAndSet( boolean val )
  {
    boolean old = m_val;
    m_val = val;
    return old;
  }

  public String toString()
  {
    return "" + test();
  }
}
