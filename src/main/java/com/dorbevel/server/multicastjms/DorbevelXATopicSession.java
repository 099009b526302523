/*
 * XA topic session that is also its own XAResource, keeping one JMSTransactionParticipation per
 * Xid in a map keyed through this session's hashCode and equals over the Xid's bytes and format
 * id. start makes a participation current so that published messages and acknowledgements are
 * buffered in it; commit publishes the buffered messages and rollback drops the participation.
 * end, forget, prepare and recover change no state.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * @see javax.jms.TopicSession
 */

public class DorbevelXATopicSession extends DorbevelTopicSession 
implements XATopicSession, XAResource, ExternalComparator
{
  /**
   * Stored by setTransactionTimeout and returned by getTransactionTimeout; no other shown code
   * reads it.
   */
  protected int timeout;
  // keyed by Xid content, compared through this session's hashCode/equals
  protected Map transactions = new ExternalHashMap(this);

  /**
   * Participation that publishes and acknowledgements go into; set by start and cleared when
   * commit or rollback removes it.
   */
  protected JMSTransactionParticipation currentTransaction;

  //ignored
  protected int transactionTimeout;

  public
  javax.transaction.xa.XAResource getXAResource()
  {
    // an XASession is also its own XAResource
    return this;
  }

  /**
   * Leaves currentTransaction set; only commit, rollback or another start changes it.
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
   * Same fold as equals uses: value = 2*value + byte over the global id and then the branch
   * qualifier, plus the format id; {1,2}, {3} and format 4 give 15. Non-Xid keys use their own
   * hashCode.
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
  DorbevelXATopicSession(final DorbevelTopicConnection connection)
  {
    // Non-transacted with auto-acknowledge outside XA; getTransacted reports true only while a
    // participation is current.
    super(connection, /*transacted=*/false, Session.AUTO_ACKNOWLEDGE);
  }

  public
  boolean isSameRM(XAResource rm)
  {
    // True for any DorbevelTopicConnection argument.
    return rm instanceof DorbevelTopicConnection;
  }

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

    // An unknown or already finished Xid throws XAER_INVAL.
    p = (JMSTransactionParticipation)transactions.remove(xid);

    if(p == null)
      throw new XAException(XAException.XAER_INVAL);

    // Buffered messages go away with the removed participation; no acknowledgement call is made
    // here.
    if(p == currentTransaction)
      currentTransaction = null;
  }

  public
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
   * Equal only when both id arrays match byte for byte and the format ids match, matching
   * hashCode; non-Xid arguments fall back to equals.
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
  void addTransactionAcknowledgedMessage(DorbevelMessage m)
  {
    if(currentTransaction != null)
      currentTransaction.addTransactionAcknowledgedMessage(m);
    else
      super.addTransactionAcknowledgedMessage(m);
  }

  public
  synchronized void start(Xid xid, int flag)
  {
    // A join or resume continues the existing participation for an equal Xid. Otherwise a fresh
    // participation is created and replaces any entry. Either way it becomes current.
    JMSTransactionParticipation p = null;

    // TMJOIN or TMRESUME reuses an existing participation for an equal Xid; otherwise a new one
    // replaces any entry.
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
  synchronized void commit(Xid xid, boolean onePhase)
    throws XAException
  {
    JMSTransactionParticipation p;

    // Removing first means a repeated commit of the same Xid throws XAER_INVAL.
    p = (JMSTransactionParticipation)transactions.remove(xid);

    if(p == null)
      throw new XAException(XAException.XAER_INVAL);

    if(p == currentTransaction)
      currentTransaction = null;
      
    try
    {
      // With nothing buffered commit returns; acknowledged messages recorded in the participation
      // are not passed on here.
      if(p.messages == null)
        return;

      // A publish failure is wrapped in MarshallingXAException; the participation is already
      // removed at that point.
      publish(p.messages);
    }
    catch(JMSException e)
    {
      throw new MarshallingXAException("Error sending JMS-messages", e);
    }
  }

  public 
  TopicSession getTopicSession() 
  {
    return this;
  }
}
