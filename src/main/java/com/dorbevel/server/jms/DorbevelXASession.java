/*
 * Ties a JMS session to XA transaction branches. The transaction manager drives the inner
 * Resource, whose start and end set and clear the session's current Xid under the session's
 * monitor. Meanwhile txName, isTxActive and isXAActive let the session's own code file its work
 * under the branch's name instead of the session ID. prepare, commit and rollback act on branch
 * names, need no current branch, and pass the name to the broker through getServer. A branch ended
 * with TMFAIL is remembered, so that prepare refuses it and commit rolls it back instead.
 */
package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A session whose work belongs to the global transaction its XAResource is started in: from
 * start to end of a transaction branch, what it sends and receives is held by the broker under
 * the name of the branch, until the transaction manager commits or rolls it back. Outside a
 * branch it behaves as an auto-acknowledge session.
 */
public final class DorbevelXASession
  extends DorbevelSession
  implements XAQueueSession, XATopicSession
{
  DorbevelXASession( DorbevelConnection conn, int domain )
    throws JMSException
  {
    super( conn, true, Session.SESSION_TRANSACTED, true, domain );
  }

  public XAResource getXAResource()
  {
    return m_resource;
  }

  public Session getSession()
    throws JMSException
  {
    return this;
  }

  public QueueSession getQueueSession()
    throws JMSException
  {
    return this;
  }

  public TopicSession getTopicSession()
    throws JMSException
  {
    return this;
  }

  synchronized String txName()
  {
    // Outside a branch the name is the session's own ID; inside one, for example format 1 with
    // global ID {0x0A} and qualifier {0xFF}, it is "XA:1:0a:ff".
    return m_xid == null ? getID() : name( m_xid );
  }

  synchronized boolean isTxActive()
  {
    return m_xid != null;
  }

  synchronized boolean isXAActive()
  {
    return m_xid != null;
  }

  /**
   * The broker's name of a transaction branch.
   */
  private static String name( Xid xid )
  {
    // Equal Xid contents give equal names, which is why end and ended compare names rather than
    // Xid objects.
    return "XA:" + xid.getFormatId() + ":" + hex( xid.getGlobalTransactionId() ) + ":" + hex( xid.getBranchQualifier() );
  }

  private static String hex( byte[] data )
  {
    StringBuffer buf = new StringBuffer();
    for ( int i = 0; i < data.length; i++ )
    {
      // Each byte becomes two lowercase hex digits, high half first; & 15 drops the sign bits that
      // >> 4 spreads over negative bytes, so byte -1 gives -1 & 15 = 15, "f", twice.
      buf.append( Character.forDigit( ( data[i] >> 4 ) & 15, 16 ) );
      buf.append( Character.forDigit( data[i] & 15, 16 ) );
    }
    return buf.toString();
  }

  /**
   * The branch started on this session, or null; read and written only while holding the session's
   * monitor.
   */
  private Xid m_xid = null;
  private final XAResource m_resource = new Resource();

  /**
   * The session's resource for the transaction manager.
   */
  private final class Resource
    implements XAResource
  {
    /**
     * Names of branches ended with TMFAIL; a synchronized set because prepare, commit, rollback
     * and forget use it without the session's monitor.
     */
    private final Set m_failed = Collections.synchronizedSet( new HashSet() );
    private int m_timeout = 0;

    public void start( Xid xid, int flags )
      throws XAException
    {
      synchronized ( DorbevelXASession.this )
      {
        // TMJOIN and TMRESUME are accepted but handled exactly like a fresh start.
        if ( flags != TMNOFLAGS && flags != TMJOIN && flags != TMRESUME )
          throw xaError( XAException.XAER_INVAL, ErrorCodes.getMessage( ErrorCodes.INVALID_XA_FLAGS, DorbevelXASession.this, "start" ) );
        // Starting an Xid equal to the current one again is allowed; a different one while a
        // branch is active is refused.
        if ( m_xid != null && !m_xid.equals( xid ) )
          throw xaError( XAException.XAER_PROTO, ErrorCodes.getMessage( ErrorCodes.NESTING_UNSUPPORTED, DorbevelXASession.this, "start", name( m_xid ) ) );
        m_xid = xid;
        state( "xid", name( xid ) );
      }
    }

    public void end( Xid xid, int flags )
      throws XAException
    {
      synchronized ( DorbevelXASession.this )
      {
        if ( m_xid == null || !name( m_xid ).equals( name( xid ) ) )
          throw xaError( XAException.XAER_PROTO, ErrorCodes.getMessage( ErrorCodes.XA_STATE_ERROR, name( xid ), m_xid == null ? "idle" : name( m_xid ), "" + flags ) );
        // Only TMFAIL is remembered; any other flag, TMSUSPEND included, simply detaches the
        // branch.
        if ( flags == TMFAIL )
          m_failed.add( name( xid ) );
        m_xid = null;
        state( "xid", "" );
      }
    }

    public int prepare( Xid xid )
      throws XAException
    {
      // Only a branch ended with TMFAIL is refused here.
      if ( m_failed.contains( name( xid ) ) )
        throw xaError( XAException.XA_RBROLLBACK, name( xid ) );
      return XA_OK;
    }

    public void commit( Xid xid, boolean onePhase )
      throws XAException
    {
      // remove both tests and clears the mark, so a failed branch is rolled back at the broker
      // once and reported as rolled back; onePhase is not consulted.
      if ( m_failed.remove( name( xid ) ) )
      {
        rollback( xid );
        throw xaError( XAException.XA_RBROLLBACK, name( xid ) );
      }
      // Detaches the branch even when commit arrives without end.
      ended( xid );
      try
      {
        getServer().commit( name( xid ) );
      }
      catch ( JMSException ex )
      {
        throw xaError( XAException.XAER_RMERR, JMSUtils.pp( ex ) );
      }
    }

    public void rollback( Xid xid )
      throws XAException
    {
      m_failed.remove( name( xid ) );
      ended( xid );
      try
      {
        getServer().rollback( name( xid ) );
      }
      catch ( JMSException ex )
      {
        throw xaError( XAException.XAER_RMERR, JMSUtils.pp( ex ) );
      }
    }

    /**
     * A branch that completes is no longer the session's, even when end was not called.
     */
    private void ended( Xid xid )
    {
      synchronized ( DorbevelXASession.this )
      {
        // A branch is detached only while it is still the session's current one.
        if ( m_xid != null && name( m_xid ).equals( name( xid ) ) )
          m_xid = null;
      }
    }

    public void forget( Xid xid )
    {
      // Only clears a TMFAIL mark; the broker is not called.
      m_failed.remove( name( xid ) );
    }

    /**
     * Nothing is prepared beyond the broker's memory, so there is nothing to recover.
     */
    public Xid[] recover( int flag )
    {
      return new Xid[0];
    }

    public boolean isSameRM( XAResource other )
    {
      if ( !( other instanceof Resource ) )
        return false;
      try
      {
        // Two resources count as the same resource manager when their sessions reach the identical
        // broker object; failing to get one counts as different.
        return ( (Resource) other ).server() == server();
      }
      catch ( JMSException ex )
      {
        return false;
      }
    }

    private JMSCommands server()
      throws JMSException
    {
      return getServer();
    }

    public int getTransactionTimeout()
    {
      return m_timeout;
    }

    public boolean setTransactionTimeout( int seconds )
      throws XAException
    {
      // Zero is accepted; the stored value is only returned by getTransactionTimeout.
      if ( seconds < 0 )
        throw xaError( XAException.XAER_INVAL, ErrorCodes.getMessage( ErrorCodes.INVALID_XA_TIMEOUT, DorbevelXASession.this, "setTransactionTimeout" ) );
      m_timeout = seconds;
      return true;
    }

    private XAException xaError( int code, String msg )
    {
      XAException ret = new XAException( msg );
      ret.errorCode = code;
      return ret;
    }
  }

}
