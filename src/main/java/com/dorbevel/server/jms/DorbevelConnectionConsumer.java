/*
 * Implements a JMS ConnectionConsumer that, on its own daemon thread, repeatedly takes a
 * ServerSession from the application's pool, loads it with up to maxMessages messages from a
 * destination or durable subscription, and starts that session so its listener processes them.
 * Each batch runs under the consumer's monitor, and the loop ends once the consumer is no longer
 * open. A batch creates a short-lived consumer on the pooled session and closes it afterwards.
 * Only DorbevelSession instances of the same connection are loaded; others are logged and skipped.
 */
package com.dorbevel.server.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public final class DorbevelConnectionConsumer
    extends JMSObject
    implements ConnectionConsumer, Runnable
{

  DorbevelConnectionConsumer(DorbevelConnection conn,
                             Destination dest,
                             String name,
                             String selector,
                             ServerSessionPool pool,
                             int maxMessages)
      throws JMSException {
    // package-scope
    super("ConnectionConsumer", conn);
    // The destination type is checked before anything is attached or started; a null destination
    // passes this check.
    DorbevelDestination.checkDestination(dest);
    m_conn = conn;
    m_dest = dest;
    m_name = name;
    m_selector = selector;
    m_pool = pool;
    m_msgs = maxMessages;
    // The consumer is attached to the connection as a child before its thread starts.
    m_conn.attach(this);
    m_thr = new Thread(this);
    m_thr.setDaemon(true);
    m_thr.start();

    state("destination", JMSUtils.getName(m_dest));
    state("name", JMSUtils.fold(m_name));
    state("selector", JMSUtils.fold(m_selector));
    state("maxMessages", m_msgs);
    state("totalMessages", m_totMsgs);
  }
  public String toString() {
    String n = JMSUtils.isNull(m_name) ? "" : ("," + m_name);
    return "ConnectionConsumer[" + m_dest + n + "]";
  }
  public void run() {
    // rename the thread
    Thread.currentThread().setName(toString());
    for(;;) {
      // synch contact with close
      synchronized(this) {
        // Checked under the monitor so a close cannot interleave with loading a batch.
        if (!isOpen())
          return;
        try {
          // ServerSessionPool.getServerSession may block until a pooled session is free.
          ServerSession svrSess = m_pool.getServerSession();
          Session s = svrSess.getSession();
          loadMessages(s);
          // The session is started only after loading, so its listener sees the whole batch;
          // errors are logged, and the loop keeps trying on the next pass.
          svrSess.start();
        }
        catch (Throwable t) {
          // log and keep the loading loop alive
          JMSUtils.error("run", t);
        }
      }
      // yield
      Thread.yield();
    }
  }
  public synchronized ServerSessionPool getServerSessionPool()
    throws JMSException {
    lock("getServerSessionPool");
    try {
      return m_pool;
    }
    finally {
      unlock();
    }
  }
  private void loadMessages(Session s) {
    // only our own sessions on this connection can be loaded
    if (!(s instanceof DorbevelSession)) {
      JMSUtils.error(ErrorCodes.getMessage(ErrorCodes.ALIEN_SESSION_TYPE,
                                           this, s.getClass()));
      return;
    }
    DorbevelSession sess = (DorbevelSession)s;
    if (sess.getConnection() != m_conn) {
      JMSUtils.error(ErrorCodes.getMessage(ErrorCodes.CONNECTION_MISMATCH,
                                           this, m_conn,
                                           sess, sess.getConnection()));
      return;
    }
    // all session operations are single threaded
    synchronized(sess) {
      boolean lck = false;
      try {
        // lock may return false, in which case unlock is skipped in finally.
        lck = lock("loadMessages");
        load(sess);
      }
      catch (Throwable t) {
        JMSUtils.error("loadMessages", t);
      }
      finally {
        if (lck)
          unlock();
      }
    }
  }
  private void load(DorbevelSession s) {
    DorbevelMessageConsumer cons = null;
    try {
      // assert that s has message listener
      if (s.getMessageListener() == null) {
        JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.NULL_LISTENER,
                                                      this, s));
        return;
      }
      // create a consumer on the session for this batch
      cons = JMSUtils.isNull(m_name) ?
          (DorbevelMessageConsumer)s.createConsumer(m_dest, m_selector) :
          (DorbevelMessageConsumer)s.createDurableSubscriber((Topic)m_dest,
          m_name, m_selector, false);
      // may load maximum number of messages before returning synchronously!
      int nmsgs = 0;
      // With m_msgs at 10 and 3 messages waiting, three are loaded and the fourth receiveNoWait
      // returns null, ending the batch.
      while (nmsgs < m_msgs) {
        Message msg = cons.receiveNoWait();
        if (msg == null)
          break;
        s.loadMessage(msg);
        ++nmsgs;
        ++m_totMsgs;
      }
      state("totalMessages", m_totMsgs);
    }
    catch (Throwable t) {
      JMSUtils.error("loadMessages", t);
    }
    finally {
      // The per-batch consumer is always closed; closing a durable subscriber leaves its
      // subscription in place.
      JMSUtils.closeIt(cons);
    }
  }

  private final DorbevelConnection m_conn;
  private final Destination        m_dest;
  private final String             m_name;
  private final String             m_selector;
  private final ServerSessionPool  m_pool;
  private final int                m_msgs;
  private final Thread             m_thr;
  /**
   * Running total across all batches, republished to state after each batch.
   */
  private       int                m_totMsgs = 0;
}
