/*
 * Base for the server-side queue and topic objects. The constructor gives each instance a sequence
 * number, registers a statistics entry under a name built from it, and picks the backing
 * ServerFile. Subclasses implement the messaging operations, time them with startPhase and
 * stopPhase, and use commitFile, rollbackFile and makeStore. close takes effect once: it marks the
 * Tset, runs closeDestination, then closes the file and releases the statistics entry even if
 * closeDestination throws.
 */
package com.dorbevel.server.jms;

import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public abstract class
ServerDestination
{
  /**
   * d must be a temporary destination or an DorbevelDestination, since each branch below casts it.
   */
  protected
  ServerDestination (TxMap txMap, Destination d)
    throws Throwable
  {
    m_dest = d;
    int dCount = 0;
    synchronized (s_sync)
    {
      // Incremented under s_sync so that destinations built concurrently get distinct numbers; the
      // first one gets 1.
      dCount = ++s_dCount;
    }

    String tmp = JMSUtils.isTemp (d) ? "Temporary" : "";
    String domain = JMSUtils.isQ (d) ? "Queue" : "Topic";

    m_name = "Server" + domain + "[" + JMSUtils.getName (d) + "]";
    // For example, the third destination, if it is a temporary queue, is named
    // "/JMS/TemporaryQueue.3".
    m_dmsName = "/JMS/" + tmp + domain + "." + dCount;

    if (JMSUtils.isTemp (d))
    {
      JMSStats.noun (m_dmsName, "JMSTemporaryDestinationStats");
      JMSStats.state (m_dmsName,"connectionID", ((DorbevelTemporaryDestination) d).getConnectionID ());
    }
    else
    {
      JMSStats.noun (m_dmsName, "JMSDestinationStats");

      String locs =null;
      // Joins the locations with a comma and newline, so ["a","b"] gives "a,\nb"; an empty list
      // leaves locs null.
      for (Iterator iter = ((DorbevelDestination) d).getLocations ().iterator ();
        iter.hasNext ();
        )
      {
        String l = (String) iter.next ();
        if (locs == null)
          locs = l;
        else
          locs = locs + ",\n" + l;
      }
      JMSStats.state (m_dmsName,"locations", locs);
    }

    JMSStats.state (m_dmsName,"name", JMSUtils.getName (d));
    JMSStats.state (m_dmsName,"domain", JMSUtils.domain (d));

    // Comes after the statistics setup because makeFile receives m_dmsName.
    m_file = makeFile (
        txMap, d,
        JMSUtils.isQ (d) ? ServerFile.STORE_QUEUE : ServerFile.STORE_TOPIC,
        m_dmsName);
  }

  public String
  toString ()
  {
    return m_name;
  }


  /** Factory Method */
  static ServerDestination
  createDestination (TxMap txMap, Destination dest)
    throws Throwable
  {
    // The subclass is chosen by JMSUtils.isQ, and the destination is cast to Queue or Topic to
    // match.
    return JMSUtils.isQ (dest) ?
      (ServerDestination) new ServerQueue (txMap, (Queue) dest) :
      (ServerDestination) new ServerTopic (txMap, (Topic) dest);
  }

  /* For all derived classes */
  protected final long
  startPhase (String func)
  {
    // Returns 0 after close, and stopPhase then records nothing.
    return m_isClosed.test () ? 0 : JMSStats.phase (m_dmsName, func);
  }

  protected final void
  stopPhase (String func, long tok)
  {
    if (! m_isClosed.test ())
      JMSStats.phase (m_dmsName, func, tok);
  }

  protected final ServerStore
  makeStore (ConsumerInfo cons)
    throws Throwable
  {
    return new ServerStore (m_dmsName, this, cons);
  }

  protected final void
  commitFile (String sessionID)
    throws JMSException
  {
    try
    {
      m_file.commit (sessionID);
    }
    catch (Throwable ex)
    {
      // Any Throwable from the file is passed to toJMSException along with the file and session,
      // so callers only deal with JMSException.
      JMSUtils.toJMSException ("commitFile(" + m_file + "," + sessionID + ")", ex);
    }
  }

  protected final void
  rollbackFile (String sessionID)
    throws JMSException
  {
    try
    {
      m_file.rollback (sessionID);
    }
    catch (Throwable ex)
    {
      JMSUtils.toJMSException ("rollbackFile(" + m_file + "," + sessionID + ")", ex);
    }
  }


  protected abstract void closeDestination ()
    throws Throwable;

  public final synchronized void close ()
    throws Throwable
  {
    // close behaves like test-and-set
    if (m_isClosed.testAndSet (true)) return;
    try
    {
      closeDestination ();
    }
    finally
    {
      // Last chance to get ride of the file
      try
      {
        // Runs even when closeDestination throws; a failure here is only logged, so JMSStats.close
        // still runs.
        m_file.close ();
      }
      catch (Throwable ex)
      {
        JMSUtils.warn (toString (), ex);
      }
      JMSStats.close (m_dmsName);
    }
  }

  // Getters
  public final Destination getDestination () { return m_dest; }
  public final ServerFile getFile () { return m_file; }

  // API methods
  public abstract void enq (String connID, String sessionID, boolean keepState, DorbevelMessage msg)
    throws JMSException;

  public abstract DorbevelMessage deq (ConsumerInfo cons, String sessionID, String txid, boolean keepState)
    throws JMSException;

  public abstract void expireMessages ();

  public abstract List listMessages (String name, String sessionID, MessageSelector selector)
    throws JMSException;

  public abstract DorbevelMessage peekMessage (String name, String msgID)
    throws JMSException;

  public abstract void commit (String sessionID)
    throws JMSException;

  public abstract void rollback (String sessionID)
    throws JMSException;

  public abstract void addConsumer (ConsumerInfo cons)
    throws JMSException;

  public abstract void removeConsumer (ConsumerInfo cons)
    throws JMSException;

  public abstract List listDurableConsumers ();


  /* Private Methods */
  private static ServerFile
  makeFile (TxMap txMap, Destination d, byte dType, String dmsName)
    throws Throwable
  {
    // Falls back to a dummy file when there is no transaction map, persistence is off, the
    // destination is temporary, or it has no persistence file name. The cast to
    // DorbevelDestination happens only after temporary destinations have been ruled out.
    if (txMap== null)
      return ServerFile.getDummy ();
    if (! JMSServer.USE_PERSISTENCE)
      return ServerFile.getDummy ();
    if (JMSUtils.isTemp (d))
      return ServerFile.getDummy ();

    String file = ((DorbevelDestination) d).getPersistenceFile ();
    if (JMSUtils.isNull (file))
      return ServerFile.getDummy ();

    // The file name is folded and the destination name is passed along.
    return new ServerFile (txMap, dmsName, JMSUtils.fold (file), dType, JMSUtils.getName (d));
  }

  /* state */
  private final Destination m_dest;
  private final ServerFile m_file;
  private final String m_name;
  private final String m_dmsName;
  /**
   * Starts open; close sets it.
   */
  private final Tset m_isClosed = new Tset (false);

  /** Static stuff */
  private static final Boolean s_sync = new Boolean (true);
  /**
   * Shared by all destinations and changed only while holding s_sync.
   */
  private static int s_dCount = 0;
}
