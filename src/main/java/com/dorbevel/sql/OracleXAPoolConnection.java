package com.dorbevel.sql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource a pooled vendor XA connection enlists in a transaction. It passes every call to
 * the vendor XAResource of its physical connection, which getXAResource hands to the vendor's
 * two-phase commit coordinator. The transaction starts it with TMJOIN each time it is enlisted
 * again, even when it equals an enlisted one.
 */
public class OracleXAPoolConnection implements XAResource
{
  private XAResource m_xaResource;

  public OracleXAPoolConnection( XAResource xaResource )
  {
    m_xaResource = xaResource;
  }

  public XAResource getXAResource()
  {
    return m_xaResource;
  }

  public void start( Xid xid, int flags ) throws XAException
  {
    m_xaResource.start( xid, flags );
  }

  public void end( Xid xid, int flags ) throws XAException
  {
    m_xaResource.end( xid, flags );
  }

  public int prepare( Xid xid ) throws XAException
  {
    return m_xaResource.prepare( xid );
  }

  public void commit( Xid xid, boolean onePhase ) throws XAException
  {
    m_xaResource.commit( xid, onePhase );
  }

  public void rollback( Xid xid ) throws XAException
  {
    m_xaResource.rollback( xid );
  }

  public void forget( Xid xid ) throws XAException
  {
    m_xaResource.forget( xid );
  }

  public Xid[] recover( int flag ) throws XAException
  {
    return m_xaResource.recover( flag );
  }

  /**
   * Another pool connection is compared through the vendor resource it carries.
   */
  public boolean isSameRM( XAResource xaResource ) throws XAException
  {
    if ( xaResource instanceof OracleXAPoolConnection )
      xaResource = ( (OracleXAPoolConnection) xaResource ).getXAResource();
    return m_xaResource.isSameRM( xaResource );
  }

  public int getTransactionTimeout() throws XAException
  {
    return m_xaResource.getTransactionTimeout();
  }

  public boolean setTransactionTimeout( int seconds ) throws XAException
  {
    return m_xaResource.setTransactionTimeout( seconds );
  }
}
