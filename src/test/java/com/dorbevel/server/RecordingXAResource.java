package com.dorbevel.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A resource manager for the transaction tests: it writes each call it gets ("A prepare") into a
 * list shared by the resources of a test, and keeps its branches as a resource manager does. One
 * that votes no answers prepare with XA_RBROLLBACK and forgets the branch; a call for a branch it
 * does not know, and forget of one it did not finish on its own, fail with XAER_NOTA.
 */
class RecordingXAResource
  implements XAResource
{
  private final String name;
  private final List calls;
  private final boolean votesNo;
  private final Map branches = new HashMap();

  RecordingXAResource( String name, List calls, boolean votesNo )
  {
    this.name = name;
    this.calls = calls;
    this.votesNo = votesNo;
  }

  private void record( String call )
  {
    synchronized ( calls )
    {
      calls.add( name + " " + call );
    }
  }

  private synchronized void known( Xid xid )
    throws XAException
  {
    if ( !branches.containsKey( xid ) )
      throw new XAException( XAException.XAER_NOTA );
  }

  public synchronized void start( Xid xid, int flags )
    throws XAException
  {
    record( "start" );
    if ( ( flags & ( TMJOIN | TMRESUME ) ) != 0 )
      known( xid );
    else
      branches.put( xid, "active" );
  }

  public synchronized void end( Xid xid, int flags )
    throws XAException
  {
    record( "end" );
    known( xid );
  }

  public synchronized int prepare( Xid xid )
    throws XAException
  {
    record( "prepare" );
    known( xid );
    if ( votesNo )
    {
      branches.remove( xid );
      throw new XAException( XAException.XA_RBROLLBACK );
    }
    branches.put( xid, "prepared" );
    return XA_OK;
  }

  public synchronized void commit( Xid xid, boolean onePhase )
    throws XAException
  {
    record( onePhase ? "commit one-phase" : "commit" );
    known( xid );
    branches.remove( xid );
  }

  public synchronized void rollback( Xid xid )
    throws XAException
  {
    record( "rollback" );
    known( xid );
    branches.remove( xid );
  }

  public void forget( Xid xid )
    throws XAException
  {
    record( "forget" );
    throw new XAException( XAException.XAER_NOTA );
  }

  public Xid[] recover( int flag )
  {
    return new Xid[0];
  }

  public boolean isSameRM( XAResource other )
  {
    return other == this;
  }

  public int getTransactionTimeout()
  {
    return 0;
  }

  public boolean setTransactionTimeout( int seconds )
  {
    return true;
  }

  public String toString()
  {
    return name;
  }
}
