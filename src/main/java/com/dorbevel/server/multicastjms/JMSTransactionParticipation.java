package com.dorbevel.server.multicastjms;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * What a session does within one transaction (an XA branch, or a transacted session's current
 * transaction, whose xid is null): the messages it sends, kept until commit, and the queue
 * messages it took, acknowledged at commit and handed back at rollback. The unacknowledged ones
 * go back to their queues whichever way the transaction ends.
 */
public class JMSTransactionParticipation
{
  public Xid xid;
  public List messages;
  public DorbevelMessage[] acknowledgedMessages;
  public int acknowledgedMessagesCount;
  public DorbevelMessage[] unacknowledgedMessages;
  public int unacknowledgedMessagesCount;

  public
  JMSTransactionParticipation(Xid xid)
  {
    this.xid = xid;
  }

  public
  void addTransactionAcknowledgedMessage(DorbevelMessage m)
  {
    if(acknowledgedMessages == null)
      acknowledgedMessages = new DorbevelMessage[8];
    else if(acknowledgedMessagesCount == acknowledgedMessages.length)
    {
      DorbevelMessage[] larger = new DorbevelMessage[acknowledgedMessages.length * 2];
      System.arraycopy(acknowledgedMessages, 0, larger, 0, acknowledgedMessagesCount);
      acknowledgedMessages = larger;
    }

    acknowledgedMessages[acknowledgedMessagesCount++] = m;
  }
}
