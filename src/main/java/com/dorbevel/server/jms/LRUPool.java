package com.dorbevel.server.jms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A pool with component access tracking and LRU release.
 */
public final class LRUPool
implements Pool
{
  /** wait slice while the pool is full */
  private static final long WAIT_TIME = 1000L;

  /**
   * C'tor.  'size' is maximum pool size (> 0,) and 'name' is
   * how a pool displays itself.
   */
  public LRUPool(final int size, final String name)
  {
    // All pool state is guarded by the m_objs monitor. At most m_size objects may be active or
    // idle at once. When the pool is full, the idle object put back longest ago is passivated to
    // make room.
    m_size = size;
    // When JMSUtils.isNull(name) holds, the pool is shown as "@" plus its hash code.
    m_name = (JMSUtils.isNull(name) ? "@" + hashCode() : name);
    if (!(m_size > 0))
    {
      throw new RuntimeException(ErrorCodes.getMessage(
        ErrorCodes.INVALID_POOL_SIZE, new Integer(m_size)));
    }
  }

  /**
   * A pool description
   */
  public String toString()
  {
    return (
      "LRUPool[" + m_name + ",size=" + m_size + ",objects=" +
      m_objs.size() + ",idle=" + m_idle.size() + ",active=" +
      m_active.size() + "]");
  }

  /**
   * Add 'p' to the pool.  'p' starts out neither idle
   * nor active.
   */
  public void add(final Poolable p)
  throws Exception
  {
    checkNull(p);

    synchronized (m_objs)
    {
      invariant();
      try
      {
        if (m_objs.containsKey(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.DUPLICATE_POOLABLE, this, p));
        }
        // The map value is a stamp from a rising counter, so a larger value means more recently
        // added or put back. waitForPool uses it to pick the eviction victim.
        m_objs.put(p, new Long(++m_count));
      }
      finally
      {
        invariant();
        // Wakes one waiter in waitForPool. Waits are sliced at WAIT_TIME, so a missed wakeup
        // delays a waiter by at most one second.
        m_objs.notify();
      }
    }	// sync
  }

  /**
   * Remove 'p' from the pool.  'p' must not be currently
   * being used.  Further use of 'p' is not valid after
   * this call has been made.
   */
  public void remove(final Poolable p)
  throws Exception
  {
    checkNull(p);

    synchronized (m_objs)
    {
      invariant();
      try
      {
        if (!m_objs.containsKey(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.INVALID_POOLABLE, this, p));
        }
        if (m_active.contains(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.REMOVE_ACTIVE, this, p));
        }

        // Only an idle object still holds activated state. An object that is neither idle nor
        // active was never activated or was already evicted.
        final boolean doPassivate = m_idle.contains(p);
        m_active.remove(p);
        m_idle.remove(p);
        m_objs.remove(p);

        if (doPassivate)
        {
          p.passivate();
        }
      }
      finally
      {
        invariant();
        m_objs.notify();
      }
    }	// sync
  }

  /**
   * Get (i.e. check out) 'p' from the pool.  this
   * blocks if needed before the call is allowed to return.
   */
  public void get(final Poolable p)
  throws Exception
  {
    checkNull(p);

    synchronized (m_objs)
    {
      invariant();
      try
      {
        if (!m_objs.containsKey(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.INVALID_POOLABLE, this, p));
        }
        if (m_active.contains(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.GET_ACTIVE, this, p));
        }

        Poolable v = null;
        boolean doActivate = false;
        if (m_idle.contains(p))
        {
          m_idle.remove(p);
        }
        else
        {
          // p is not idle, so it was never activated or was evicted. It needs a slot and then
          // activation.
          v = waitForPool(p);
          doActivate = true;
        }

        // p is marked active before the victim is passivated, so a throwing passivate still leaves
        // p active and activated.
        m_active.add(p);
        try
        {
          if (v != null)
          {
            v.passivate();
          }
        }
        finally
        {
          if (doActivate)
          {
            p.activate();
          }
        }
      }
      finally
      {
        invariant();
        m_objs.notify();
      }
    }	// sync
  }

  /**
   * Put (i.e., check back in) 'p' to the pool.
   */
  public void put(final Poolable p)
  throws Exception
  {
    checkNull(p);

    synchronized (m_objs)
    {
      invariant();
      try
      {
        if (!m_objs.containsKey(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.INVALID_POOLABLE, this, p));
        }
        if (!m_active.contains(p))
        {
          throw new RuntimeException(ErrorCodes.getMessage(
            ErrorCodes.PUT_INACTIVE, this, p));
        }

        m_active.remove(p);
        m_idle.add(p);
        m_objs.put(p, new Long(++m_count));
      }
      finally
      {
        invariant();
        m_objs.notify();
      }
    }	// sync
  }

  // -- begin private --

  /** throw if 'p' is null */
  private void checkNull(final Poolable p)
  {
    if (p == null)  throw new RuntimeException(
      ErrorCodes.getMessage(ErrorCodes.NULL_OBJECT, this, "p"));
  }

  /**
   * Wait until space available in either active or idle.
   * This is called <p>in</p> a m_objs lock.
   */
  private Poolable waitForPool(final Poolable forp)
  throws Exception
  {
    // wait() releases the m_objs lock, so put() and remove() on other threads can make progress.
    while (m_active.size() >= m_size)
    {
      m_objs.wait(WAIT_TIME);
    }

    // There is free capacity, so no idle object needs to be evicted.
    if (m_active.size() + m_idle.size() < m_size)
    {
      return (null);
    }

    invariant();

    Poolable v = null;
    long min = Long.MAX_VALUE;
    // The smallest stamp is the least recently used idle object, e.g. stamps 3, 7 and 5 choose the
    // one stamped 3.
    for (Iterator iter = m_idle.iterator(); iter.hasNext(); )
    {
      final Poolable p = (Poolable)iter.next();
      final long c = ((Long)m_objs.get(p)).longValue();
      if (c < min)
      {
        min = c;
        v = p;
      }
    }

    if (v == null)
    {
      throw new RuntimeException(ErrorCodes.getMessage(
        ErrorCodes.NO_VICTIM, this, forp));
    }

    m_idle.remove(v);
    invariant();

    return (v);
  }

  /**
   * Consistency check hook; currently does nothing.
   */
  private void invariant()
  {
  }

  private long m_count = 0;
  private final int m_size;
  private final String m_name;
  /** component to count pairs */
  private final Map m_objs = new HashMap();
  private final Set m_idle = new HashSet();
  private final Set m_active = new HashSet();
}
