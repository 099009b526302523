/*
 * Implements a JMS Connection that talks to an in-process server found through JMSServer. When
 * none is found, or the useSockets knob is on, it talks to a remote server over a TCP socket
 * wrapped in JMSRemoteServer. Every server call goes through getServer(), which for a local server
 * first records this connection's client ID and ID as thread state and re-verifies the server.
 * Registration with the server is deferred until the connection is first touched, which reaches
 * dirtyFunc, so a client ID can only be set before that point. An optional exception listener is
 * served by a daemon thread that pings the server periodically, and queue and topic lookups are
 * answered from two name maps refreshed from the server on each lookup.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class DorbevelConnection
    extends JMSObject
    implements Connection, JMSDomain
{

  /**
   * Convenience form with no client ID, not XA, and domain value 2.
   */
  DorbevelConnection(InetAddress addr, int port, String user, String pass)
      throws JMSException {
    this(addr, port, user, pass, null, false, 2);
  }

  /**
   * m_preset becomes true exactly when a client ID is supplied here; setClientID later refuses to
   * replace such an ID.
   */
  DorbevelConnection(InetAddress addr, int port, String user, String pass,
                     String clientID, boolean isXA, int domain)
      throws JMSException {
    // package-scope
    super("Connection", null);

    m_user = user;
    m_isXA = isXA;
    m_domain = domain;

    m_clientID = clientID;
    m_preset = !JMSUtils.isNull(m_clientID);

    try {
      JMSUtils.gc();

      // With the knob off, an in-process server matching this address, port and credentials is
      // tried first; a null result falls through to the socket branch below.
      if (!USE_SOCKETS)
        m_svr = JMSServer.getJMSServer(addr, port, user, pass);

      // m_isLocal is set only when the in-process lookup succeeded; getServer relies on it to
      // decide whether thread state must be refreshed before each server call.
      if (m_svr == null) {
        m_svr = new JMSRemoteServer(new SocketNetworkConnection(makeSocket(
            addr, port)), user, pass);
      }
      else
        m_isLocal.set(true);
    }
    catch (Throwable ex) {
      // Any failure, including socket and login errors, is reported as a JMSException naming the
      // address, port and user.
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONNECTION_ERROR,
          addr, new Integer(port), user), ex);
    }

    // a bit screwy: if we use clientID as approach #1, notice that this
    // triggers validation of the clientID,
    // which calls getServer().registerConnection(), which calls getServer(),
    // which calls
    // JMSUtils.setState(). So we have to be sure our own state (user, isXA,
    // etc) was set before
    // doing this, or the server will be missing our initial state values.
    if (m_preset)
      touch();

    // now we can safely set our state -- notice that anyone dumping our state
    // will trigger server
    // contact
    state("user", JMSUtils.fold(m_user));
    state("domain", JMSUtils.pp(m_domain));
    state("isLocal", "" + m_isLocal.test());
    state("isXA", "" + m_isXA);
    // Address, host and port are recorded only for socket connections, since a local server has no
    // network endpoint.
    if (!m_isLocal.test()) {
      state("address", "" + addr);
      state("host", "" + JMSUtils.normalize(addr));
      state("port", port);
    }
  }

  public String toString() {
    // The prefix comes from JMSUtils.pp on the XA flag and domain, followed by "Connection[" plus
    // the ID.
    return JMSUtils.pp(m_isXA, m_domain) + "Connection["+getID()+"]";
  }
  public final synchronized ConnectionConsumer createConnectionConsumer(
      Destination dest, String selector, ServerSessionPool pool,
      int maxMessages) throws JMSException {
    // Each public operation runs between lock and unlock with its own name; unlock sits in finally
    // so a throwing body still releases the lock.
    lock("createConnectionConsumer");
    try {
      JMSUtils.assertNotContainer(this, "createConnectionConsumer");
      // maxMessages must be at least 1; zero or negative values are rejected before any consumer
      // thread is created.
      checkMaxMessages(maxMessages);
      return new DorbevelConnectionConsumer(this, dest, null, selector, pool,
          maxMessages);
    }
    finally {
      unlock();
    }
  }
  public final synchronized ConnectionConsumer createDurableConnectionConsumer(
      Topic t, String name, String selector, ServerSessionPool pool,
      int maxMessages) throws JMSException {
    lock("createDurableConnectionConsumer");
    try {
      JMSUtils.assertNotContainer(this, "createDurableConnectionConsumer");
      checkMaxMessages(maxMessages);
      // Durable consumers must pass the domain check with value 1, and need a name that
      // JMSUtils.isNull does not treat as empty.
      JMSUtils.assertDomain(this, 1, m_domain);
      if (JMSUtils.isNull(name))
        JMSUtils.toJMSException(ErrorCodes.getMessage(
            ErrorCodes.INVALID_CONSUMER_NAME, this));
      return new DorbevelConnectionConsumer(this, t, name, selector, pool,
                                            maxMessages);
    }
    finally {
      unlock();
    }
  }
  public final synchronized Session createSession(boolean transacted,
      int ackMode) throws JMSException {
    lock("createSession");
    try {
      // assertSession may forbid a second session inside a container; XA connections ignore
      // transacted and ackMode and always build a DorbevelXASession.
      assertSession();
      return isXA() ?
          (Session)(new DorbevelXASession(this, 2)) : (Session)(
          new DorbevelSession(this, transacted, ackMode, false, 2));
    }
    finally {
      unlock();
    }
  }
  public final synchronized String getClientID()
      throws JMSException {
    lock("getClientID");
    try {
      return m_clientID;
    }
    finally {
      unlock();
    }
  }
  public final synchronized ExceptionListener getExceptionListener()
      throws JMSException {
    lock("getExceptionListener");
    try {
      JMSUtils.assertNotContainer(this, "getExceptionListener");
      return m_exListener;
    }
    finally {
      unlock();
    }
  }
  public final synchronized ConnectionMetaData getMetaData()
      throws JMSException {
    lock("getMetaData");
    try {
      return new DorbevelConnectionMetaData();
    }
    finally {
      unlock();
    }
  }
  public final synchronized void setClientID(String clientID)
      throws JMSException {
    lock("setClientID", false);
    try {
      JMSUtils.assertNotContainer(this, "setClientID");
      // An ID given at construction can never be replaced, and once the connection has been marked
      // dirty the ID is fixed as well.
      if (m_preset)
        throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(
            ErrorCodes.PRESET_CLIENT_ID_ERROR, this, clientID, m_clientID));
      if (isDirty())
        throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(
            ErrorCodes.SET_CLIENT_ID_ERROR, this, clientID));
      JMSUtils.checkNull("setClientID", "clientID", clientID);
      m_clientID = clientID;
      // touch comes after the assignment so that the registration it triggers sends the new ID to
      // the server.
      touch();
      state("clientID", JMSUtils.fold(m_clientID));
    }
    finally {
      unlock();
    }
  }
  public final synchronized void setExceptionListener(ExceptionListener listener)
      throws JMSException {
    lock("setExceptionListener");
    try {
      JMSUtils.assertNotContainer(this, "setExceptionListener");
      // Replacing the listener retires any earlier polling thread, because that thread exits as
      // soon as m_thr no longer refers to it.
      doListener(listener);
      state("exceptionListener", "" + listener);
    }
    finally {
      unlock();
    }
  }
  public final synchronized void start()
      throws JMSException {
    lock("start");
    try {
      startAll();
    }
    finally {
      unlock();
    }
  }
  public final synchronized void stop()
      throws JMSException {
    lock("stop");
    try {
      JMSUtils.assertNotContainer(this, "stop");
      // Rejected with a blocking-listener error when called on a thread registered through
      // JMSUtils.addDaemon, like the listener thread below, before stopWait is reached.
      if (JMSUtils.isDaemon())
        JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.BLOCKING_LISTENER,
            this, "stop"));
      stopWait();
    }
    finally {
      unlock();
    }
  }
  public final synchronized List getDefinedQueueNames() {
    // failures are only logged; the last known names are returned
    try {
      getDestinations(false);
    } catch (Throwable t) {
      JMSUtils.warn("getDefinedQueueNames", t);
    }
    // A copy is returned so callers cannot alter the cached map; its order follows HashMap
    // iteration.
    return new ArrayList(m_qs.keySet());
  }
  public final synchronized List getDefinedTopicNames() {
    // failures are only logged; the last known names are returned
    try {
      getDestinations(false);
    } catch (Throwable t) {
      JMSUtils.warn("getDefinedTopicNames", t);
    }
    return new ArrayList(m_ts.keySet());
  }
  public final synchronized String knobs()
     throws JMSException {

    lock("knobs");
    try {
      return getServer().getKnobs();
    }
    finally {
      unlock();
    }
  }
  public final synchronized String stats() throws JMSException {
    lock("stats");
    try {
      return getServer().getStats();
    }
    finally {
      unlock();
    }
  }
  /**
   * Unlike getDefinedQueueNames, this returns the server's list directly and lets failures
   * propagate.
   */
  public final synchronized List listDestinations() throws JMSException {
    lock("listDestinations");
    try {
      return getServer().getDestinations(false);
    }
    finally {
      unlock();
    }
  }
  public final synchronized List listDurables() throws JMSException {
    lock("listDurables");
    try {
      return getServer().getDurables();
    }
    finally {
      unlock();
    }
  }
  public final boolean isXA() {
    return m_isXA;
  }
  public final int getDomain() {
    return m_domain;
  }
  /**
   * The listener is cleared first so the polling thread ends, then this connection's temporary
   * destinations are dropped, and only then is the server told to close.
   */
  protected void localClose() throws JMSException {
    doListener(null);

    clearTemporaries();

    if (getServer() != null)
      getServer().closeConnection();
  }

  /**
   * Runs when the connection first becomes dirty; in this class it is the only caller of
   * registerConnection.
   */
  protected final void dirtyFunc()
      throws JMSException {
    registerConnection();
  }
  /**
   * For a local server, the thread state is set to this connection's client ID and ID, and the
   * server is verified before it is handed out; a remote server is returned unchanged.
   */
  JMSCommands getServer()
      throws JMSException {
    if (m_isLocal.test()) {
      JMSUtils.setState(m_clientID, getID(), true);
      JMSServer.verifyServer(m_svr);
    }
    return m_svr;
  }
  final String clientID() {
    // package-scope
    return m_clientID;
  }
  final String getUser() {
    // package-scope
    return m_user;
  }
  /**
   * Both maps are refreshed from the server before the lookup; an unknown name yields null rather
   * than an exception.
   */
  final synchronized Queue createQueue(String qName) throws JMSException {
    getDestinations(true);
    return (Queue)m_qs.get(qName);
  }
  synchronized Topic createTopic(String tName) throws JMSException {
    getDestinations(true);
    return (Topic)m_ts.get(tName);
  }
  protected final void assertSession()
     throws JMSException {

    // The one-session rule applies only when J2EE14 is set and the caller is inside a container;
    // then any existing child object makes session creation fail.
    if (!JMSServer.J2EE14) return;
    if (!JMSServer.inContainer()) return;
    JMSObject c = anyChild();
    if (c != null)
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.MULTI_SESSION_ERROR,
          this, c));
  }
  private static Socket makeSocket(final InetAddress addr, final int port)
     throws IOException {
    Socket ret = null;
    try {
      // The socket is opened inside doPrivileged so the connect is checked against this code's
      // permissions, and the wrapped IOException is rethrown in its original type.
      ret = (Socket)AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws IOException {
          return new Socket(addr, port);
        }
      }
      );
    } catch (PrivilegedActionException ex) {
      throw (IOException)ex.getException();
    }
    // Nagle's algorithm is disabled so small request frames are sent without delay.
    ret.setTcpNoDelay(true);
    return ret;
  }
  private void registerConnection() throws JMSException {
    // Registration is one-shot: if m_regDone was already set, a second attempt is rejected with
    // CONNECTION_REGISTERED.
    if (m_regDone.testAndSet(true))
      JMSUtils.toJMSException(ErrorCodes.getMessage(ErrorCodes.CONNECTION_REGISTERED,
          this));
    getServer().registerConnection(m_clientID, getID(), m_user);
  }
  private void checkMaxMessages(int maxMessages) throws JMSException {
    if (maxMessages <= 0)
      JMSUtils.toJMSException(ErrorCodes.getMessage(
          ErrorCodes.INVALID_MAX_MESSAGES, this, new Integer(maxMessages)));
  }
  /**
   * A null ping result means the server is healthy; if the ping itself throws, as happens when the
   * connection dies, that failure becomes the exception to report.
   */
  private JMSException getException()
     {

    JMSException ret = null;
    try {
      ret = getServer().ping();
    }
    catch (Throwable ex) {
      ret = JMSUtils.makeJMSException("ping", ex);
      // This occurs upon connection death
    }
    return ret;
  }
  private void doListener(ExceptionListener exListener)
     throws JMSException {
    // m_thr is cleared before a new thread is started so any running poller sees it is no longer
    // current and exits.
    m_exListener = exListener;
    m_thr = null;
    if (m_exListener != null)
      startListener();
  }
  private void startListener() {
    // background thread that periodically pings the server and reports
    // failures to the exception listener
    final DorbevelConnection me = this;
    // Each cycle sleeps POLL_INTERVAL and then, holding the connection monitor, pings only while
    // the connection is open, a listener is set, and this thread is still m_thr; otherwise it
    // unregisters as a daemon and ends, so only the newest thread keeps reporting.
    m_thr = new Thread(new Runnable() {
      public void run() {
        JMSUtils.addDaemon();

        for (;;) {
          JMSUtils.sleep(POLL_INTERVAL);
          synchronized (me) {
            if (me.isOpen() && me.m_exListener != null
                && me.m_thr == Thread.currentThread()) {
              try {
                me.doExceptionListener();
              }
              catch (Throwable ex) {
                JMSUtils.warn("onException", ex);
              }
              continue;
            }
          }
          // this happens whenever a previous listener has expired -- one
          // will be started for
          // each setExceptionListener invocation
          JMSUtils.removeDaemon();
          return;
        }
      }
    }
    );
    // A daemon thread, so it does not keep the JVM alive after the application finishes.
    m_thr.setDaemon(true);
    m_thr.setName("ExceptionListener["+getID()+"]");
    m_thr.start();
  }
  private void doExceptionListener()
     throws JMSException {

    lock("onException");
    try {
      JMSException ex = getException();
      if (ex != null) {
        // never, never, never allow a bad user application to jirk us
        try {
          m_exListener.onException(ex);
        }
        catch (Throwable lex) {
          JMSUtils.warn("onException", lex);
        }
      }
    }
    finally {
      unlock();
    }
  }
  private void getDestinations(boolean forAPI)
      throws JMSException {
    lock("getDestinations");
    try {
      // Both maps are emptied before the fetch, so if getServer or the fetch throws they stay
      // empty, and getDefinedQueueNames then returns an empty list.
      m_qs.clear();
      m_ts.clear();
      List dest = getServer().getDestinations(forAPI);
      Iterator iter = dest.iterator();
      while (iter.hasNext()) {
        Destination d = (Destination)iter.next();
        // Destinations that are neither queue nor topic by JMSUtils are left out of both maps.
        if (JMSUtils.isQ(d))
          m_qs.put(JMSUtils.getName(d), d);
        else if (JMSUtils.isT(d))
          m_ts.put(JMSUtils.getName(d), d);
      }
    }
    finally {
      unlock();
    }
  }
  private void clearTemporaries() {
    // remove any temporary destinations associated with this connection
    DorbevelTemporaryDestination.purgeConnection(getID());
  }

  private final Tset m_regDone = new Tset(false);
  private ExceptionListener m_exListener = null;
  private Thread m_thr = null;
  private final String m_user;
  private final boolean m_isXA;
  private final int m_domain;
  private String m_clientID = null;
  private final boolean m_preset;
  /**
   * Name-to-destination caches for queues and topics, rebuilt entirely by every getDestinations
   * call.
   */
  private final Map   m_qs = new HashMap();
  private final Map   m_ts = new HashMap();
  private JMSCommands m_svr = null;
  private final Tset  m_isLocal = new Tset(false);

  /**
   * Both knobs are read once when the class loads; later changes have no effect on existing code
   * paths.
   */
  private final static boolean USE_SOCKETS =
     ((Boolean)Knobs.getKnob("oc4j.jms.useSockets")).booleanValue();


  private final static long   POLL_INTERVAL  =
     ((Long)Knobs.getKnob("oc4j.jms.serverPoll")).longValue();
}
