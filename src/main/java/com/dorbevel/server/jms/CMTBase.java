package com.dorbevel.server.jms;

import com.dorbevel.server.ThreadState;

import javax.jms.JMSException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Base of the container-managed sessions: before the session sends or receives, checkForCMT
 * enlists the session's XA resource in the calling thread's global transaction (once per
 * transaction), so the work is committed or rolled back with it.
 */
abstract class CMTBase
  implements CMTTricks
{
  CMTBase( XAResource resource )
  {
    m_resource = resource;
  }

  /**
   * Enlists the session in the current transaction, ending its part in an earlier one first; does
   * nothing more outside a transaction.
   */
  final synchronized void checkForCMT()
    throws JMSException
  {
    Transaction tx = ThreadState.getCurrentTransaction();
    if ( tx == m_tx )
      return;
    try
    {
      delistCurrent();
      if ( tx != null && tx.enlistResource( m_resource ) )
        m_tx = tx;
    }
    catch ( Exception ex )
    {
      JMSUtils.toJMSException( "checkForCMT(" + tx + ")", ex );
    }
  }

  /**
   * Ends the session's part in the transaction it is enlisted in, unless that transaction has
   * already completed.
   */
  public final synchronized void delistCurrent()
    throws Exception
  {
    Transaction tx = m_tx;
    m_tx = null;
    if ( tx != null && tx.getStatus() == Status.STATUS_ACTIVE )
      tx.delistResource( m_resource, XAResource.TMSUCCESS );
  }

  private final XAResource m_resource;
  private Transaction m_tx = null;
}
