package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

/**
 * Base of the client objects (connection, session, producer, consumer, browser, connection
 * consumer). Each has a unique ID and a parent it is attached to; closing an object closes its
 * children first, then itself (localClose). Every JMS method runs between lock and unlock: lock
 * refuses a closed object and, unless told not to, touches it: the first touch of an object (and
 * of its parents) runs its dirtyFunc, which for a connection registers it with the broker.
 * startAll and stopWait start and stop message delivery below an object. The object's state goes
 * to the statistics under its own noun.
 */
public abstract class JMSObject
{
  protected JMSObject( String type, JMSObject parent )
  {
    m_type = type;
    m_parent = parent;
    m_id = JMSUtils.newID( type );
    m_dmsName = "/JMS/" + type + "/" + m_id;
    JMSStats.noun( m_dmsName, "JMS" + type + "Stats" );
  }

  public final String getID()
  {
    return m_id;
  }

  //===========================================================================
  // LOCKING
  //===========================================================================

  final boolean lock( String func )
    throws JMSException
  {
    return lock( func, true );
  }

  /**
   * Refuses a closed object, counts the lock and, with doTouch, touches the object.
   */
  final synchronized boolean lock( String func, boolean doTouch )
    throws JMSException
  {
    if ( m_isClosed.test() )
      throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.IS_CLOSED, this ) + " (" + func + ")" );
    if ( doTouch )
      touch();
    m_locks++;
    m_func = func;
    return true;
  }

  final synchronized void unlock()
  {
    if ( m_locks <= 0 )
    {
      JMSUtils.error( ErrorCodes.getMessage( ErrorCodes.INVALID_UNLOCK, this, m_func, "unlock" ) );
      return;
    }
    m_locks--;
  }

  /**
   * Marks the object (and its parents) as used; the first time it runs dirtyFunc.
   */
  final void touch()
    throws JMSException
  {
    if ( m_isDirty.test() )
      return;
    if ( m_parent != null )
      m_parent.touch();
    if ( !m_isDirty.testAndSet( true ) )
    {
      try
      {
        dirtyFunc();
      }
      catch ( JMSException ex )
      {
        m_isDirty.set( false );
        throw ex;
      }
    }
  }

  final boolean isDirty()
  {
    return m_isDirty.test();
  }

  /**
   * What the first use of the object does.
   */
  protected void dirtyFunc()
    throws JMSException
  {
  }

  //===========================================================================
  // CHILDREN AND CLOSE
  //===========================================================================

  final void attach( JMSObject child )
  {
    synchronized ( m_children )
    {
      if ( m_locks <= 0 )
        JMSUtils.error( ErrorCodes.getMessage( ErrorCodes.ATTACH_ERROR, this, child ) );
      m_children.add( child );
    }
  }

  private void detach( JMSObject child )
  {
    synchronized ( m_children )
    {
      m_children.remove( child );
    }
  }

  /**
   * An open child, or null.
   */
  final JMSObject anyChild()
  {
    synchronized ( m_children )
    {
      for ( Iterator iter = m_children.iterator(); iter.hasNext(); )
      {
        JMSObject child = (JMSObject) iter.next();
        if ( child.isOpen() )
          return child;
      }
    }
    return null;
  }

  private List children()
  {
    synchronized ( m_children )
    {
      return new ArrayList( m_children );
    }
  }

  final boolean isClosed()
  {
    return m_isClosed.test();
  }

  final boolean isOpen()
  {
    return !m_isClosed.test();
  }

  /**
   * Closes the children, then the object itself; a second close does nothing.
   */
  public void close()
    throws JMSException
  {
    if ( m_isClosed.test() )
      return;

    List exList = new ArrayList();
    for ( Iterator iter = children().iterator(); iter.hasNext(); )
    {
      JMSObject child = (JMSObject) iter.next();
      try
      {
        child.close();
      }
      catch ( Throwable ex )
      {
        exList.add( ex );
      }
    }

    // Marked closed before the monitor is taken: a receive blocked on this object holds the
    // monitor and returns (null) once it sees the object closed; only then does localClose run.
    if ( m_isClosed.testAndSet( true ) )
      return;
    synchronized ( this )
    {
      try
      {
        localClose();
      }
      catch ( Throwable ex )
      {
        exList.add( ex );
      }
      finally
      {
        if ( m_parent != null )
          m_parent.detach( this );
        JMSStats.close( m_dmsName );
      }
    }

    if ( exList.size() > 0 )
      JMSUtils.toJMSException( "close(" + this + ")", exList );
  }

  /**
   * What closing the object itself does, after its children are closed.
   */
  protected void localClose()
    throws JMSException
  {
  }

  //===========================================================================
  // DELIVERY
  //===========================================================================

  final void startAll()
  {
    m_isStarted.set( true );
    for ( Iterator iter = children().iterator(); iter.hasNext(); )
      ( (JMSObject) iter.next() ).startAll();
  }

  /**
   * Stops delivery and waits until no delivery is in progress below the object.
   */
  final void stopWait()
  {
    m_isStarted.set( false );
    for ( Iterator iter = children().iterator(); iter.hasNext(); )
      ( (JMSObject) iter.next() ).stopWait();
    waitIdle();
  }

  final boolean isStarted()
  {
    return m_isStarted.test();
  }

  /**
   * Returns once no delivery of the object is in progress.
   */
  void waitIdle()
  {
  }

  //===========================================================================
  // STATISTICS
  //===========================================================================

  final void state( String name, String val )
  {
    JMSStats.state( m_dmsName, name, val );
  }

  final void state( String name, int val )
  {
    JMSStats.state( m_dmsName, name, val );
  }

  //===========================================================================
  // STATE
  //===========================================================================

  private final String m_type;
  private final JMSObject m_parent;
  private final String m_id;
  private final String m_dmsName;
  private final List m_children = new ArrayList();
  private final Tset m_isClosed = new Tset( false );
  private final Tset m_isDirty = new Tset( false );
  private final Tset m_isStarted = new Tset( false );
  private int m_locks = 0;
  private String m_func = null;
}
