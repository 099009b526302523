/*
 * Queue form of ServerDestination. Each operation is synchronized on the queue, timed with
 * startPhase and stopPhase, and handed to one ServerStore built with a null consumer. After the
 * superclass picks the file, loadMessages refills the store from the stored records. Adding or
 * removing a consumer only records a timing phase, and listDurableConsumers returns an empty list.
 */
package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;

public final class
ServerQueue
  extends ServerDestination
{
  ServerQueue (TxMap txMap, Queue queue)
    throws Throwable
  {
    super (txMap, queue);
    // Field initializers run after super returns, so m_store already exists here, and makeStore
    // can use the statistics name the superclass set.
    loadMessages ();
  }

  protected final void
  closeDestination ()
    throws Throwable
  {
    // Only the store is closed here; the base close then closes the file.
    m_store.close ();
  }

  public synchronized void
  enq (String connID, String sessionID, boolean keepState, DorbevelMessage msg)
    throws JMSException
  {
    long tok = startPhase ("enq");
    try
    {
      m_store.enq (connID, sessionID, keepState, msg);
    }
    finally { stopPhase ("enq", tok); }
  }

  public synchronized DorbevelMessage
  deq (ConsumerInfo cons, String sessionID, String txid, boolean keepState)
    throws JMSException
  {
    long tok = startPhase ("deq");
    try
    {
      return m_store.deq (cons, sessionID, txid, keepState);
    }
    finally { stopPhase ("deq", tok); }
  }

  public synchronized void
  expireMessages ()
  {
    long tok = startPhase ("expireMessages");
    try
    {
      m_store.expireMessages ();
    }
    finally { stopPhase ("expireMessages", tok); }
  }

  public synchronized List
  listMessages (String name, String sessionID, MessageSelector selector)
    throws JMSException
  {
    long tok = startPhase ("listMessages");
    try
    {
      return m_store.listMessages (sessionID, selector);
    }
    finally { stopPhase ("listMessages", tok); }
  }

  public synchronized DorbevelMessage
  peekMessage (String name, String msgID)
    throws JMSException
  {
    long tok = startPhase ("peekMessage");
    try
    {
      return m_store.peekMessage (msgID);
    }
    finally { stopPhase ("peekMessage", tok); }
  }

  public synchronized void
  commit (String sessionID)
    throws JMSException
  {
    long tok = startPhase ("commit");
    try
    {
      // The store commits before the file; if the store throws, the file commit for the session is
      // skipped.
      m_store.commit (sessionID);
      commitFile (sessionID);
    }
    finally { stopPhase ("commit", tok); }
  }

  public synchronized void
  rollback (String sessionID)
    throws JMSException
  {
    long tok = startPhase ("rollback");
    try
    {
      // Same order as commit: the store rolls back first, then the file.
      m_store.rollback (sessionID);
      rollbackFile (sessionID);
    }
    finally { stopPhase ("rollback", tok); }
  }

  public synchronized void
  addConsumer (ConsumerInfo cons)
    throws JMSException
  {
    long tok = startPhase ("addConsumer");
    // Records an empty timing phase; the queue keeps no per-consumer state here.
    stopPhase ("addConsumer", tok);
  }

  public synchronized void
  removeConsumer (ConsumerInfo cons)
    throws JMSException
  {
    long tok = startPhase ("removeConsumer");
    stopPhase ("removeConsumer", tok);
  }

  public synchronized List
  listDurableConsumers ()
  {
    long tok = startPhase ("listDurableConsumers");
    try
    {
      // Always a new, empty list.
      return new ArrayList ();
    }
    finally { stopPhase ("listDurableConsumers", tok); }
  }


  /* Private methods -- no synchronization performed */
  private void
  loadMessages ()
    throws Throwable
  {
    Integer objs [] = getFile ().scanObjects ();
    if (objs == null)
      return;
    for (int i =0; i <objs.length; ++i)
    {
      // A record that does not reconstruct to a DorbevelMessage is deleted from the file; every
      // other record is loaded into the store together with its handle.
      Object obj = ServerFile.reconstruct (getFile ().readObject (objs [i]));
      if (! (obj instanceof DorbevelMessage))
        getFile ().removeObject (objs [i], null);
      else
      {
        DorbevelMessage msg = (DorbevelMessage) obj;
        m_store.loadMessage (msg, objs [i]);
      }
    }

    // Runs once, after every stored record has been loaded.
    m_store.cleanMessages ();
  }


  /* state */
  private final ServerStore m_store = makeStore (null);
}
