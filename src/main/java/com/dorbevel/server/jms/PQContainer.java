package com.dorbevel.server.jms;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

/**
 * The pending messages of a store, in delivery order: higher JMS priority first, and within one
 * priority in the order they were added.
 */
final class PQContainer
{
  private final LinkedHashSet[] m_levels = new LinkedHashSet[DorbevelMessageProducer.NUM_PRIORITY];

  PQContainer()
  {
    for ( int i = 0; i < m_levels.length; i++ )
      m_levels[i] = new LinkedHashSet();
  }

  void add( DorbevelMessage msg )
  {
    m_levels[level( msg )].add( msg );
  }

  /**
   * Removes msg through iter, the iterator that has just returned it, or by lookup when iter is
   * null.
   */
  void remove( DorbevelMessage msg, Iterator iter )
  {
    if ( iter != null )
      iter.remove();
    else
      m_levels[level( msg )].remove( msg );
  }

  void clear()
  {
    for ( int i = 0; i < m_levels.length; i++ )
      m_levels[i].clear();
  }

  int size()
  {
    int ret = 0;
    for ( int i = 0; i < m_levels.length; i++ )
      ret += m_levels[i].size();
    return ret;
  }

  Iterator iterator()
  {
    return new Iterator()
    {
      private int m_level = m_levels.length - 1;
      private Iterator m_iter = m_levels[m_level].iterator();
      private Iterator m_last = null;

      public boolean hasNext()
      {
        while ( !m_iter.hasNext() && m_level > 0 )
          m_iter = m_levels[--m_level].iterator();
        return m_iter.hasNext();
      }

      public Object next()
      {
        if ( !hasNext() )
          throw new NoSuchElementException();
        m_last = m_iter;
        return m_iter.next();
      }

      public void remove()
      {
        if ( m_last == null )
          throw new IllegalStateException();
        m_last.remove();
        m_last = null;
      }
    };
  }

  private static int level( DorbevelMessage msg )
  {
    return Math.max( DorbevelMessageProducer.MIN_PRIORITY, Math.min( DorbevelMessageProducer.MAX_PRIORITY, msg.priority() ) );
  }
}
