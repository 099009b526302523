/*
 * XA queue session that is also its own XAResource, keeping one JMSTransactionParticipation per
 * Xid. The transactions map compares keys through this session's hashCode and equals, which look
 * at the Xid's bytes and format id, so equal Xids from different objects find the same entry.
 * start makes a participation current, and while it is current addTransactionMessage and
 * addTransactionAcknowledgedMessage buffer into it; commit sends the buffered messages and
 * acknowledges, rollback discards them. end, forget, prepare and recover change no state.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * @see javax.jms.QueueSession
 */

public class DorbevelXAQueueSession extends DorbevelQueueSession 
implements XAQueueSession, XAResource, ExternalComparator
{
  /**
   * Stored by setTransactionTimeout and returned by getTransactionTimeout; no other shown code
   * reads it.
   */
  protected int timeout;
  // keyed by Xid content, compared through this session's hashCode/equals
  protected Map transactions = new ExternalHashMap(this);

  /**
   * Participation that session sends and acknowledgements go into; set by start and cleared when
   * commit or rollback removes it.
   */
  protected JMSTransactionParticipation currentTransaction;

  //ignored
  protected int transactionTimeout;

  public
  javax.jms.QueueSession getQueueSession()
  {
    return this;
  }

  public
  javax.transaction.xa.XAResource getXAResource()
  {
    // an XASession is also its own XAResource
    return this;
  }

  /**
   * Leaves currentTransaction as it is; it stays current until commit or rollback removes it or
   * another start replaces it.
   */
  public
  synchronized void end(Xid xid, int i)
  {
    return;
  }

  /**
   * Forget about a completed transaction.
   */
  public
  synchronized void forget(Xid xid)
  {
  }

  /**
   * Returns XA_OK for any Xid, known or not.
   */
  public
  synchronized int prepare(Xid xid)
  {
    return XA_OK;
  }

  /**
   * Folds each signed byte of the global id, then of the branch qualifier, into value = 2*value +
   * byte, then adds the format id; global id {1,2}, qualifier {3} and format 4 give 1, 4, 11, then
   * 15. Large arrays wrap in int arithmetic. Non-Xid keys use their own hashCode.
   */
  public
  int hashCode(Object o)
  {
    try
    {
      Xid xid = (Xid) o;
      int value = 0;

      byte[] gid = xid.getGlobalTransactionId();

      for(int ii = 0; ii < gid.length; ii++)
        value = 2*value + gid[ii];

      gid = xid.getBranchQualifier();

      for(int ii = 0; ii < gid.length; ii++)
        value = 2*value + gid[ii];

      value += xid.getFormatId();

      return value;
    }
    catch(ClassCastException e)
    {
      return o.hashCode();
    }
  }

  /**
   * The session itself is created non-transacted with auto-acknowledge;
   * transactions run through its XAResource.
   */
  public
  DorbevelXAQueueSession(final DorbevelQueueConnection connection)
  {
    // Passing false and AUTO_ACKNOWLEDGE makes the session non-transacted outside XA;
    // getTransacted reports true only while a participation is current.
    super(connection, /*transacted=*/false, Session.AUTO_ACKNOWLEDGE);
  }

  /**
   * True only for a DorbevelXAQueueConnection argument.
   */
  public
  boolean isSameRM(XAResource rm)
  {
    return rm instanceof DorbevelXAQueueConnection;
  }

  /**
   * Always reports no in-doubt transactions.
   */
  public
  synchronized Xid[] recover(int flag)
  {
    return new Xid[0];
  }

  public
  synchronized void rollback(Xid xid)
    throws XAException
  {
    JMSTransactionParticipation p;

    // Removing first means a second rollback or commit of the same Xid finds nothing and throws
    // XAER_INVAL.
    p = (JMSTransactionParticipation)transactions.remove(xid);

    if(p == null)
      throw new XAException(XAException.XAER_INVAL);

    if(p == currentTransaction)
      currentTransaction = null;

    // Buffered sends are dropped without being sent.
    if(p.messages != null)
      p.messages.clear();

    try
    {
      // Acknowledged and unacknowledged messages are both passed with false as the last argument,
      // where commit passes true for acknowledged ones.
      connection.acknowledgeMessages(p.acknowledgedMessages,
                                     0, p.acknowledgedMessagesCount, false);

      if(p.unacknowledgedMessagesCount > 0)
      {
        try
        {
          connection.acknowledgeMessages(p.unacknowledgedMessages,
                                        0, p.unacknowledgedMessagesCount, false);
        }
        finally
        {
          p.unacknowledgedMessagesCount = 0;
        }
      }
    }
    catch(JMSException e)
    {
      throw new MarshallingXAException("Error rolling back JMS-Transaction", e);
    }
    finally
    {
      // The count is reset even when acknowledging fails, so the participation holds no
      // acknowledgement state afterwards.
      p.acknowledgedMessagesCount = 0;
    }
  }

  protected
  void addTransactionMessage(DorbevelMessage m)
  {
    // Under an XA transaction the message is buffered for commit, with the list created on first
    // use; otherwise the base session handles it.
    if(currentTransaction != null)
    {
      if(currentTransaction.messages == null)
        currentTransaction.messages = new ArrayList();

      currentTransaction.messages.add(m);
    }
    else
      super.addTransactionMessage(m);
  }

  public
  int getTransactionTimeout()
  {
    return timeout;
  }

  /**
   * Reports the session as transacted while an XA participation is current, even though it was
   * created non-transacted.
   */
  public
  boolean getTransacted()
  {
    if(currentTransaction != null)
      return true;

    return super.getTransacted();
  }

  public
  boolean setTransactionTimeout(int seconds)
  {
    timeout = seconds;

    return true;
  }

  /**
   * Matches hashCode: equal only when both id arrays match byte for byte and the format ids match.
   * Non-Xid arguments fall back to equals.
   */
  public
  boolean equals(Object o1, Object o2)
  {
    try
    {
      Xid xid1 = (Xid) o1;
      Xid xid2 = (Xid) o2;

      byte[] gid1 = xid1.getGlobalTransactionId();
      byte[] gid2 = xid2.getGlobalTransactionId();

      if(gid1.length != gid2.length)
        return false;

      for(int ii = 0; ii < gid1.length; ii++)
      {
        if(gid1[ii] != gid2[ii])
          return false;
      }

      gid1 = xid1.getBranchQualifier();
      gid2 = xid2.getBranchQualifier();

      if(gid1.length != gid2.length)
        return false;

      for(int ii = 0; ii < gid1.length; ii++)
        if(gid1[ii] != gid2[ii])
          return false;

      return xid1.getFormatId() == xid2.getFormatId();
    }
    catch(ClassCastException e)
    {
      return o1.equals(o2);
    }
  }

  public
  synchronized void start(Xid xid, int flag)
  {
    // A join or resume continues the existing participation for an equal Xid. Otherwise a fresh
    // participation is created and replaces any entry. Either way it becomes current.
    JMSTransactionParticipation p = null;

    // TMJOIN or TMRESUME reuses an existing participation for an equal Xid; any other flag, or no
    // entry, creates a new one.
    if((flag & (TMJOIN | TMRESUME)) != 0)
      p = (JMSTransactionParticipation)transactions.get(xid);

    if(p == null)
    {
      p = new JMSTransactionParticipation(xid);
      transactions.put(xid, p);
    }

    currentTransaction = p;
  }

  public
  void addTransactionAcknowledgedMessage(DorbevelMessage m)
  {
    // Goes to the current participation under XA, otherwise to the base session.
    if(currentTransaction != null)
      currentTransaction.addTransactionAcknowledgedMessage(m);
    else
      super.addTransactionAcknowledgedMessage(m);
  }

  /**
   * Sends buffered messages first; if that fails, acknowledged messages are passed with false and
   * the error is wrapped in MarshallingXAException. onePhase does not change the path.
   */
  public
  synchronized void commit(Xid xid, boolean onePhase)
    throws XAException
  {
    JMSTransactionParticipation p;

    p = (JMSTransactionParticipation)transactions.remove(xid);

    if(p == null)
      throw new XAException(XAException.XAER_INVAL);

    if(p == currentTransaction)
      currentTransaction = null;

    try
    {
      if(p.messages != null)
      {
        try
        {
          send(p.messages);
        }
        catch(JMSException e)
        {
          connection.acknowledgeMessages(p.acknowledgedMessages,
                                         0, p.acknowledgedMessagesCount, false);
          throw e;
        }
      }

      // With no acknowledged messages commit returns here, leaving any unacknowledged ones
      // untouched.
      if(p.acknowledgedMessagesCount == 0)
        return;

      // Acknowledged messages are passed with true only after the sends succeeded.
      connection.acknowledgeMessages(p.acknowledgedMessages,
                                     0, p.acknowledgedMessagesCount, true);

      if(p.unacknowledgedMessagesCount > 0)
      {
        try
        {
          connection.acknowledgeMessages(p.unacknowledgedMessages,
                                        0, p.unacknowledgedMessagesCount, false);
        }
        finally
        {
          p.unacknowledgedMessagesCount = 0;
        }
      }
    }
    catch(JMSException e)
    {
      throw new MarshallingXAException("Error sending JMS-messages", e);
    }
    finally
    {
      p.acknowledgedMessagesCount = 0;
    }
  }
}
